/*
 * A data row that holds its own column values and, under string keys, lists of child rows, which
 * the template filler reads through DataRowGroup.
 */
package DorlaLio.DataRow;

import DorneRel.DorneRel;

import iSit.iDocumentFactories.ISITTemplateEngineDataRow;

import java.util.HashMap;
import java.util.Vector;

public class DorlaLioDataRow extends DorneRel implements DataRowGroup,ISITTemplateEngineDataRow{
	HashMap rowsByKey = new HashMap();
	HashMap columns = new HashMap();
	/**
	 * Appends to the key's list and creates the list on first use, so child rows keep the order in
	 * which they were added.
	 */
	public void addDataRow(String key,ISITTemplateEngineDataRow dataRow) {
		try{
			Vector rows = null;
			if(rowsByKey.containsKey(key))
				rows=(Vector)rowsByKey.get(key);
			else
				rows=new Vector();
			rows.add(dataRow);
			rowsByKey.put(key,rows);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void addColumn(String key, String columnValue) {
		columns.put(key,columnValue);
	}
	public HashMap getAllDataRows() {
		return rowsByKey;
	}
	/**
	 * An unknown key gives an empty array rather than null, so callers can loop over the result
	 * without a check.
	 */
	public DorlaLioDataRow[] findRows(String key) {
		try{
			if(rowsByKey.containsKey(key)){
				Vector rows = (Vector) rowsByKey.get(key);
				DorlaLioDataRow[] array = new DorlaLioDataRow[rows.size()];
				rows.toArray(array);
				return array;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return new DorlaLioDataRow[0];
	}

	@Override
	public HashMap getColumns() {
		return this.columns;
	}

	@Override
	public DataRowGroup[] getDataRows(String key) {
		return findRows(key);
	}
}
