/*
 * Read access to a row's column values and its child rows grouped by key.
 */
package DorlaLio.DataRow;

import java.util.HashMap;

public interface DataRowGroup {
	public HashMap getColumns();
	public DataRowGroup[] getDataRows(String key);
}
