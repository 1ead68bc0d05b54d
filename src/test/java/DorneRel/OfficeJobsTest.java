/*
 * These tests drive a real LibreOffice through DorneRel to set the office path, make a PDF of a
 * filled template, print it, and open it in a window. Each test builds its component through
 * component(), which points it at OFFICE, and gets a fresh document from filled(). Printing and
 * opening can only be seen from outside, so waitFor polls for the result: printed() looks for an
 * output file and xdotool() looks for a window.
 */
package DorneRel;

import static org.junit.jupiter.api.Assertions.*;

import DorlaLio.DataRow.DorlaLioDataRow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The office jobs through Debian's LibreOffice; needs cupsd with the cups-pdf printer as default and an X display (.ci/run)
class OfficeJobsTest
{
  /**
   * Installation folder that every test uses; its share/basic/Tools holds the macro files checked
   * below.
   */
  private static final String OFFICE = "/usr/lib/libreoffice";

  @Test
  void officePathIsTakenOnlyWhereTheOfficeIsAndGetsPDFExport(@TempDir File notAnOffice) throws Exception
  {
    // The macro file is deleted first, so the assertion after setOpenOfficePath proves that the
    // call writes it rather than finding an old copy.
    File tools = new File(OFFICE + "/share/basic/Tools");
    new File(tools, "PDFExport.xba").delete();
    DorneRel component = new DorneRel();

    // An empty temp folder holds no office, so the path is refused.
    assertFalse(component.config.setOpenOfficePath(notAnOffice.getPath()));
    assertTrue(component.config.setOpenOfficePath(OFFICE));
    assertTrue(new File(tools, "PDFExport.xba").isFile());
    // Besides the file itself, the library must be listed in script.xlb.
    assertTrue(Files.readString(new File(tools, "script.xlb").toPath()).contains("library:name=\"PDFExport\""));
  }

  @Test
  void pdfOfAFilledDocument() throws Exception
  {
    DorneRel component = component();

    // the first starts LibreOffice, the next ones go to the running office
    for (int i = 0; i < 3; i++)
    {
      // Each pass fills the template again, so every PDF comes from a new document.
      File pdf = component.processor_documentPDF(filled(component));
      long length = pdf.length();

      // whole when the call returns: from %PDF to %%EOF
      String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
      // ISO_8859_1 turns each byte into one char, so text.length() equals the bytes read; matching
      // the length taken before the read shows the file did not grow after the call returned.
      assertTrue(text.startsWith("%PDF") && text.trim().endsWith("%%EOF") && text.length() == length, pdf + ": " + length + " bytes");
    }
  }

  @Test
  void printsOnTheDefaultPrinterAndOnTheOneSet() throws Exception
  {
    // The print output is looked for in this folder under the home directory.
    File output = new File(System.getProperty("user.home"), "PDF");
    DorneRel component = component();

    File document = filled(component);
    component.processor_documentPrint(document);
    // 90 seconds means up to 180 checks at half-second steps.
    assertNotNull(waitFor(() -> printed(output, document), 90));

    component.config_setPrinter("PDF");
    File another = filled(component);
    component.processor_documentPrint(another);
    assertNotNull(waitFor(() -> printed(output, another), 90));
  }

  @Test
  void openStartsLibreOfficeOnTheDocument() throws Exception
  {
    DorneRel component = component();
    File document = filled(component);

    component.processor_documentOpen(document);

    // With several matches, xdotool prints one window id per line, so only the first id is used
    // below.
    String window = waitFor(() -> xdotool("search", "--onlyvisible", "--name", document.getName()), 90);
    assertNotNull(window);
    xdotool("windowfocus", window.split("\n")[0], "key", "ctrl+q");
    // The result is not asserted; the wait only gives the office up to 30 seconds to close its
    // window.
    waitFor(() -> xdotool("search", "--name", document.getName()) == null ? "closed" : null, 30);
  }

  private static DorneRel component()
  {
    DorneRel component = new DorneRel();
    component.config_setOpenOfficePath(OFFICE);
    return component;
  }

  private static File filled(DorneRel component)
  {
    DorlaLioDataRow data = new DorlaLioDataRow();
    data.addColumn("NAME", "Erika Mustermann");
    component.converter_setTemplateEngineDataRow(data);
    return component.converter_createDocumentFromTemplate(new File("example/letter.odt"));
  }

  // the file cups-pdf names after the printed document
  private static File printed(File output, File document)
  {
    // listFiles gives null while the folder does not exist, which counts as nothing printed yet.
    File[] files = output.listFiles();
    for (File file : files == null ? new File[0] : files)
    {
      // A file that is still empty is skipped until it has content.
      if (file.getName().startsWith(document.getName()) && file.length() > 0)
        return file;
    }
    return null;
  }

  /**
   * Returns the first non-null result of check, or null after seconds * 2 tries spaced 500 ms
   * apart.
   */
  private static <T> T waitFor(Supplier<T> check, int seconds) throws InterruptedException
  {
    for (int i = 0; i < seconds * 2; i++)
    {
      T result = check.get();
      if (result != null)
        return result;
      Thread.sleep(500);
    }
    return null;
  }

  private static String xdotool(String... arguments)
  {
    try
    {
      String[] command = new String[arguments.length + 1];
      command[0] = "xdotool";
      System.arraycopy(arguments, 0, command, 1, arguments.length);
      // xdotool search prints nothing when no window matches, so empty output becomes null and
      // waitFor keeps polling.
      String out = new String(new ProcessBuilder(command).start().getInputStream().readAllBytes()).trim();
      return out.isEmpty() ? null : out;
    }
    catch (Exception e)
    {
      // Checked exceptions are wrapped because a Supplier cannot throw them.
      throw new RuntimeException(e);
    }
  }
}
