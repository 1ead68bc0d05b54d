/*
 * These tests cover the filling job: they build small ODT zips with content.xml and styles.xml in
 * a temp folder, fill them with a fresh DorneRel, and read content.xml back from the document that
 * comes out. The assertions cover column placeholders and escaping, bracket segments that drop out
 * when their column is empty, START/END blocks repeated once per data row, and a sub-template
 * pulled in by [LETTER_1] with the rows stored under "1". They also cover images placed by
 * [IMAGE,width,column], a formula variable, the dated output folder, notices for unreadable images
 * and a null result for a template without content.
 */
package DorneRel;

import static org.junit.jupiter.api.Assertions.*;

import DorlaLio.DataRow.DorlaLioDataRow;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The filling job as a host drives it: new DorneRel(), a data row, a template; runs under xvfb-run (replaceImages asks the screen)
class TemplateFillingTest
{
  /**
   * JUnit gives each test a new folder; every template, image and sub-template is written here.
   */
  @TempDir
  File dir;

  @Test
  void fillsColumnsSegmentsRowBlocksSubTemplateRowsAndAnImage() throws Exception
  {
    File template = odt("letter.odt", "", p("Dear [NAME]") + p("[Phone: |PHONE]") + p("[FAX| (fax)]")
        + p("[[START_ITEMS]]") + p("Item [ITEM]") + p("[[END_ITEMS]]") + p("[LETTER_1]") + p("[IMAGE,4,PHOTO]"));
    // The sub-template is found next to the main template by its name; its style P2 must come out
    // renamed with a PP prefix, and its font-face named after the file shows that its declarations
    // were carried over.
    odt("letter_1.odt", "<style:style style:name=\"P2\" style:family=\"paragraph\"><style:text-properties fo:font-weight=\"bold\"/></style:style>",
        p("[[START]]") + "<text:p text:style-name=\"P2\">Position [POS] &lt;</text:p>" + p("[IMAGE,2,PIC]") + p("[[END]]"));
    File photo = image("photo.png", 40);
    // pictures of the same name from two folders, one for each row
    File one = image("one/p.png", 10), two = image("two/p.png", 30);

    // The markup characters in NAME test escaping, and the empty FAX must remove its whole bracket
    // segment.
    DorlaLioDataRow data = row("NAME", "Erika <Co> & \"E\"", "PHONE", "123", "FAX", "", "PHOTO", photo.getPath());
    data.addDataRow("ITEMS", row("ITEM", "Paper"));
    data.addDataRow("ITEMS", row("ITEM", "Ink"));
    // Rows stored under "1" feed the sub-template that [LETTER_1] brings in, one copy per row.
    data.addDataRow("1", row("POS", "one", "PIC", one.getPath()));
    data.addDataRow("1", row("POS", "two", "PIC", two.getPath()));

    File document = fill(data, template);
    String content = entry(document, "content.xml");

    // the templates' files are closed again
    assertFalse(isOpen(template) || isOpen(new File(dir, "letter_1.odt")));

    Calendar now = Calendar.getInstance();
    // The folder name has no zero padding: month 3, day 5 gives YEAR-3-5, with the month shifted
    // from Calendar's 0-based value.
    assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE), document.getParentFile().getName());
    assertEquals("jtemplate_documents", document.getParentFile().getParentFile().getName());
    // No bracket left means every placeholder and block marker was replaced.
    assertFalse(content.contains("["), content);
    assertTrue(content.contains(">Dear Erika &lt;Co&gt; &amp; &quot;E&quot;<") && content.contains(">Phone: 123<") && !content.contains("fax"), content);
    assertTrue(content.indexOf(">Item Paper<") < content.indexOf(">Item Ink<") && content.contains(">Item Paper<"), content);
    assertTrue(content.indexOf(">Position one &lt;<") < content.indexOf(">Position two &lt;<") && content.contains(">Position one &lt;<"), content);
    assertTrue(content.contains("<style:style style:name=\"PP") && !content.contains("text:style-name=\"P2\""), content);
    assertTrue(content.contains("<style:font-face style:name=\"letter_1.odt\"/>"), content);
    // The 4 in [IMAGE,4,PHOTO] becomes 4cm; the photo is numbered 3 after the two sub-template
    // pictures, which are numbered 1 and 2.
    assertTrue(content.contains("svg:width=\"4cm\"") && content.contains("xlink:href=\"Pictures/image_3_photo.png\""), content);
    assertTrue(content.indexOf("Pictures/image_1_p.png") < content.indexOf("Pictures/image_2_p.png") && content.contains("Pictures/image_1_p.png"), content);
    try (ZipFile zip = new ZipFile(document))
    {
      assertNotNull(zip.getEntry("Pictures/image_3_photo.png"));
      assertEquals(10, ImageIO.read(zip.getInputStream(zip.getEntry("Pictures/image_1_p.png"))).getWidth());
      assertEquals(30, ImageIO.read(zip.getInputStream(zip.getEntry("Pictures/image_2_p.png"))).getWidth());
    }
  }

  @Test
  void imagesThatCannotBeReadLeaveANotice() throws Exception
  {
    File text = new File(dir, "notes.png");
    Files.writeString(text.toPath(), "not an image");
    // a column named in small letters too
    File template = odt("images.odt", "", p("[IMAGE,4,missing]") + p("[IMAGE,4,TEXT]"));

    // The preemptive 30-second limit fails the test instead of letting it hang on files that
    // cannot be read.
    File document = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> fill(row("missing", new File(dir, "none.png").getPath(), "TEXT", text.getPath()), template));
    String content = entry(document, "content.xml");

    assertTrue(content.contains(">IMAGE NOT FOUND<"), content);
    assertTrue(content.contains(">NO VALID IMAGE FILE GIVEN<"), content);
  }

  @Test
  void numericValueFillsItsFormulaVariable() throws Exception
  {
    // The variable's formula names PRICE, so the filled column must also set office:value.
    File template = odt("sum.odt", "", p("[PRICE] <text:variable-set text:name=\"Sum\" text:formula=\"ooow:(PRICE)\" office:value-type=\"float\" office:value=\"0\">0,00</text:variable-set>"));

    String content = entry(fill(row("PRICE", "1.234,50"), template), "content.xml");

    // The displayed text keeps 1.234,50 while office:value gets 1234.50 with the thousands dot
    // removed and a decimal point.
    assertTrue(content.contains("office:value-type=\"float\" office:value=\"1234.50\">1.234,50</text:variable-set>"), content);
  }

  @Test
  void templateWithoutContentGivesNull() throws Exception
  {
    // The zip has styles.xml but no content.xml.
    File template = zip(new File(dir, "empty.odt"), "styles.xml", "<office:document-styles/>");

    assertNull(fill(row("NAME", "Erika"), template));
  }

  private File fill(DorlaLioDataRow data, File template)
  {
    // Each fill uses a new component, so no data row carries over from an earlier call.
    DorneRel component = new DorneRel();
    component.converter_setTemplateEngineDataRow(data);
    return component.converter_createDocumentFromTemplate(template);
  }

  /**
   * The arguments alternate between column name and value.
   */
  private static DorlaLioDataRow row(String... columnsAndValues)
  {
    DorlaLioDataRow row = new DorlaLioDataRow();
    for (int i = 0; i < columnsAndValues.length; i += 2)
      row.addColumn(columnsAndValues[i], columnsAndValues[i + 1]);
    return row;
  }

  private File image(String name, int width) throws Exception
  {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    // Only the width varies; the picture is 20 pixels high.
    ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  // whether this process still holds the file open
  private static boolean isOpen(File file) throws Exception
  {
    // On Linux each entry links to a file this process holds open; getCanonicalPath follows the
    // link so it can be compared with the template's path.
    for (File descriptor : new File("/proc/self/fd").listFiles())
    {
      if (descriptor.getCanonicalPath().equals(file.getCanonicalPath()))
        return true;
    }
    return false;
  }

  private static String p(String text)
  {
    return "<text:p text:style-name=\"P1\">" + text + "</text:p>";
  }

  private File odt(String name, String automaticStyles, String body) throws Exception
  {
    // The font-face is named after the file, so the assertions can tell which file's declarations
    // ended up in the output.
    String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><office:document-content><office:font-face-decls><style:font-face style:name=\"" + name + "\"/></office:font-face-decls>"
        + "<office:automatic-styles>" + automaticStyles + "</office:automatic-styles><office:body><office:text>" + body + "</office:text></office:body></office:document-content>";
    return zip(new File(dir, name), "content.xml", content, "styles.xml", "<office:document-styles/>");
  }

  private static File zip(File file, String... namesAndTexts) throws Exception
  {
    // The zip is complete only once the stream closes at the end of the try block.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
    {
      for (int i = 0; i < namesAndTexts.length; i += 2)
      {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  private static String entry(File document, String name) throws Exception
  {
    try (ZipFile zip = new ZipFile(document))
    {
      return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
