/*
 * Holds the office installation path and the printer name. Setting the path normalizes and
 * validates it, then copies two script files bundled on the classpath into the installation's
 * Tools library. The printer name falls back to the system default print service while it is
 * unset; the path stays an empty string until a valid one is set.
 */
package DorlaLio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class OpenOfficeConfig implements ConfigReader, ConfigWriter
{
  private String openOfficePath = "";
  private String printerName = "";
  
  /**
   * Returns an empty string when the lookup fails, including when no default printer exists and
   * the service is null.
   */
  private String fetchDefaultPrinterName()
  { 
    try {
      PrintService service = PrintServiceLookup.lookupDefaultPrintService();
      
      return service.getName();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return "";
  }

  private void installScripts(String path)
  {
    try
    {
      // LibreOffice 4 and later keep share/ right in the installation folder
      String basis = new File(path + "/Basis").isDirectory() ? "/Basis" : "";
      
      // Without an existing Tools library folder there is nowhere to install the scripts, so
      // nothing is copied.
      if (!(new File(path + basis + "/share/basic/Tools/").isDirectory())) 
        return;
      
      File file = new File(path + basis + "/share/basic/Tools/PDFExport.xba");
      
      // Only PDFExport.xba is checked; when it already exists, script.xlb is not rewritten either.
      if (!file.exists())
      {
        OutputStream os = new FileOutputStream(file.getAbsolutePath());        
        InputStream is = ClassLoader.getSystemResourceAsStream("oo_script/PDFExport.xba");     
        
        OpenOfficeConfig.copyStream(is, os);
        os.close();
        is.close();

        os = new FileOutputStream(path + basis + "/share/basic/Tools/script.xlb");
        is = ClassLoader.getSystemResourceAsStream("oo_script/script.xlb");     
        
        OpenOfficeConfig.copyStream(is, os);
        os.close();
        is.close();
      }
      
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }
  
  public static void copyFile(String src, String dest)
  {
    FileInputStream fis  = null;
    FileOutputStream fos = null;

    try
    {
      fis = new FileInputStream(src);
      fos = new FileOutputStream(dest);
      OpenOfficeConfig.copyStream(fis, fos);
    }
    catch (IOException e) 
    {
      e.printStackTrace();
    } 
    finally 
    {
      if ( fis != null )
      {
        try 
        {
          fis.close();
        }
        catch (IOException e)
        {
        }
      }
      
      if ( fos != null )
      {
        try 
        {
          fos.close();
        }
        catch (IOException e)
        {
        }
      }
    }
    
  }

  private static void copyStream(InputStream inStream, OutputStream outStream) throws IOException
  {
    // Copies in chunks of up to 65535 bytes until read returns -1; neither stream is closed here.
    byte[] buf = new byte[0xFFFF];
    int len;
    
    while( (len = inStream.read(buf)) != -1)
    {
      outStream.write(buf, 0, len);
    }
  }
  
  @Override
  public String getOpenOfficePath()
  {
    return this.openOfficePath;
  }

  @Override
  public String getPrinterName()
  {
    // Empty means unset, so the default printer is looked up and cached; an empty lookup result is
    // tried again on the next call.
    if (this.printerName.equals(""))
    {
      this.printerName = this.fetchDefaultPrinterName();
    }
    
    return this.printerName;
  }


  @Override
  public boolean setOpenOfficePath(String path)
  {
    // C:\Office\ and C:/Office both become C:/Office/.
    path = path.replace("\\", "/");
    
    if (!path.endsWith("/"))
    {
      path += "/";
    }
    
    File directory = new File(path);
    
    if (!directory.isDirectory()) 
    {
      System.out.println("OpenOffice not found: " + path);
      
      return false;
    }
    
    // Either soffice.exe or soffice under program/ counts as a valid installation.
    File executable = new File(path + "/program/soffice.exe");
    
    if (!executable.exists() && !new File(path + "/program/soffice").exists())
      return false;
    
    // A failed script copy is only logged and does not reject the path.
    installScripts(path);
    
    this.openOfficePath = path;
    
    return true;
  }

  @Override
  public boolean setPrinterName(String name)
  {
    this.printerName = name;
    
    return true;
  }

}
