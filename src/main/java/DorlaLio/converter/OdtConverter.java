/*
 * Builds ODT documents by treating a template as a ZIP archive. An entry such as content.xml can
 * be read out as a UTF-8 string; a new document copies every other template entry, then appends
 * the supplied content.xml and styles.xml plus picture files under Pictures/. Output goes to a
 * per-day folder under jtemplate_documents in the working directory, which is cleared of other
 * days on each build. Failures are printed and reported as an empty string or null.
 */
package DorlaLio.converter;

import DorneRel.DorneRel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.tools.ant.filters.StringInputStream;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class OdtConverter extends DorneRel implements DocumentConverter
{

  /**
   * Lines are joined without separators, so a stream holding a, newline, b yields ab; any read
   * error discards partial text and returns an empty string.
   */
  private String readStream(InputStream stream)
  {
    String s = "";

    try
    {
      BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF8"));
      String line = "";

      while ( (line = br.readLine()) != null )
        s = s + line;
    }
    catch (Exception e)
    {
      e.printStackTrace();

      s = "";
    }

    return s;
  }
  
  /**
   * Returns the output stream still open so the caller can add the replacement content.xml and
   * styles.xml; null if reading or writing fails.
   */
  private ZipOutputStream copyZipWithoutContent(File input, File output)
  {
    try
    {
      ZipFile ziFile = new ZipFile(input);
      ZipOutputStream zoStream = new ZipOutputStream(new FileOutputStream(output));

      Enumeration<ZipEntry> e = ziFile.getEntries();

      while (e.hasMoreElements())
      {
        ZipEntry entry = e.nextElement();
        
        if (!entry.getName().equals("content.xml") && !entry.getName().equals("styles.xml"))
        {

          zoStream.putNextEntry(new ZipEntry(entry.getName()));

          InputStream is = ziFile.getInputStream(entry);

          byte[] buf = new byte[0x4000];
          int len = is.read(buf);

          while (len > 0)
          {
            zoStream.write(buf, 0, len);
            len = is.read(buf);
          }

          is.close();

          zoStream.closeEntry();
        }
      }

      ziFile.close();

      return zoStream;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return null;
  }

  
  @Override
  public String readEntry(File templateFile, String entryName)
  {
    // The archive is opened with UTF-8 entry-name encoding and closed by try-with-resources; a
    // missing entry or a read failure gives an empty string.
    try (ZipFile zipFile=new ZipFile(templateFile.getAbsolutePath(), "UTF-8"))
    {
      return this.readStream(zipFile.getInputStream(zipFile.getEntry(entryName)));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return "";
  }

  @Override
  public File createDocument(String styles, String xml, File template, HashMap pics)
  {
    try
    {
      String outputDirectory = this.prepareOutputDirectory();
      Calendar dateNow = Calendar.getInstance();
      
      // Prefixing the template name with the current millisecond count, as in 1234_letter.odt,
      // separates outputs made from the same template at different times.
      String fileName = outputDirectory + "/" +dateNow.getTimeInMillis() + "_" + template.getName();
      
      File output = new File(fileName);

      ZipOutputStream zoStream = this.copyZipWithoutContent(template, output);
      
      if (zoStream == null)
        return null;
            
      // write content
      zoStream.putNextEntry(new ZipEntry("content.xml"));
      
      // The XML string is encoded as UTF-8 and streamed in 16 KiB chunks.
      byte[] buf = new byte[0x4000];
      InputStream is = new StringInputStream(xml, "UTF-8");
      int len = is.read(buf);

      while (len > 0)
      {
        zoStream.write(buf, 0, len);
        len = is.read(buf);
      }

      zoStream.closeEntry();

      // write styles
      zoStream.putNextEntry(new ZipEntry("styles.xml"));
      
      buf = new byte[0x4000];
      is = new StringInputStream(styles, "UTF-8");
      len = is.read(buf);

      while (len > 0)
      {
        zoStream.write(buf, 0, len);
        len = is.read(buf);
      }

      zoStream.closeEntry();

      // write pictures
      
      Iterator i=pics.keySet().iterator();
      String key;
      String picFileName;
      
      // Each map key becomes the entry name under Pictures/ and each value is a file path; keys
      // whose path is not a regular file are skipped.
      while (i.hasNext())
      {
        key=(String)i.next();
        picFileName = (String) pics.get(key);
        File ff = new File(picFileName);
        
        if (ff.isFile())
        {
          zoStream.putNextEntry(new ZipEntry("Pictures/" + key));
          
          FileInputStream fis = new FileInputStream(picFileName);
          len = fis.read(buf);

          while (len > 0)
          {
            zoStream.write(buf, 0, len);
            len = fis.read(buf);
          }

          fis.close();

          zoStream.closeEntry();
          
          // Bild löschen
          ff.delete();
        }
      }

      // Closing the stream finishes the archive; until then the output file is incomplete.
      zoStream.close();
            
      return output;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
 
    return null;
  }
  
  // creates today's output directory and removes entries left over from other days
  private String prepareOutputDirectory()
  {
    try
    {
      Calendar dateNow = Calendar.getInstance();
      
      // Calendar months start at 0, hence the +1; the parts are not zero-padded, so the month and
      // day take one or two digits.
      String datePath = dateNow.get(Calendar.YEAR) + "-" + (dateNow.get(Calendar.MONTH) + 1) + "-" + dateNow.get(Calendar.DATE);
            
      String reportPath = "jtemplate_documents";
      
      File root = new File(reportPath);
      
      if (!root.isDirectory())
      {
        root.mkdir();
      }
      
      File todayDir = new File(root.getName() +  "/" + datePath);
      
      if (!todayDir.isDirectory())
      {
        todayDir.mkdir();
      }
      
      // DirectoryFilter receives root as dir, which is a directory, so every entry of root is
      // listed, plain files included.
      String [] files = root.list(new DirectoryFilter(this));
      
      for (String filename : files) 
      {
        // Every entry but today's folder is removed; plain files in root are deleted directly,
        // since they are not directories.
        if (!filename.equals(datePath))
        {
          File oldDir = new File(root.getName() +  "/" + filename);
          // a day's folder holds that day's documents: remove them first
          for (File oldFile : oldDir.isDirectory() ? oldDir.listFiles() : new File[0])
            oldFile.delete();
          oldDir.delete();
        }
      }
      
      return todayDir.getAbsolutePath();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return "";
  }

}
