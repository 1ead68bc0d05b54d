import DorlaLio.DataRow.DorlaLioDataRow;
import DorneRel.DorneRel;

import java.io.File;

// The host's part: fills example/letter.odt, then has LibreOffice make a PDF of it, open it and print it.
// The only argument is LibreOffice's installation folder (the one holding program/soffice).
public class Example
{
  public static void main(String[] args)
  {
    // The constructor binds the converter, processor and config fields, so the component is usable
    // right away.
    DorneRel component = new DorneRel();

    DorlaLioDataRow data = new DorlaLioDataRow();
    data.addColumn("NAME", "Erika Mustermann");
    data.addColumn("PHONE", "");

    for (String item : new String[] { "Paper", "Ink" })
    {
      DorlaLioDataRow row = new DorlaLioDataRow();
      row.addColumn("ITEM", item);
      data.addDataRow("ITEMS", row);
    }

    // This must come before the fill on the next line, because the template is filled from the
    // rows bound here.
    component.converter_setTemplateEngineDataRow(data);

    File document = component.converter_createDocumentFromTemplate(new File("example/letter.odt"));
    System.out.println("Filled: " + document);

    // Without an argument this falls back to Debian's path. It must be set before the PDF, open
    // and print jobs below.
    component.config_setOpenOfficePath(args.length > 0 ? args[0] : "/usr/lib/libreoffice");
    System.out.println("PDF: " + component.processor_documentPDF(document));
    component.processor_documentOpen(document);
    component.processor_documentPrint(document);
  }
}
