/*
 * Wires the template filler, LibreOffice handler, ODT converter and office configuration together
 * and exposes them through the prefixed facade methods. Registration creates the objects, hands
 * the converter to the filler and the configuration to the handler, then uses reflection to assign
 * the filler, handler and configuration to this object's public interface-typed fields. Each
 * facade method then delegates to one of those fields or to the filler.
 */
package DorneRel;

import DorlaLio.DataRow.DataRowGroup;
import DorlaLio.config.ConfigReader;
import DorlaLio.config.ConfigWriter;
import DorlaLio.config.OpenOfficeConfig;
import DorlaLio.converter.DocumentConverter;
import DorlaLio.converter.OdtConverter;
import DorlaLio.office.DocumentHandler;
import DorlaLio.office.LibreOfficeHandler;
import DorlaLio.template.DocumentFiller;
import DorlaLio.template.OdtTemplateFiller;

import iSit.iDocumentFactories.ISITTemplateEngineDataRow;

import java.io.File;
import java.lang.reflect.Field;

public class DorneRel implements ISITTemplateEngineComponent
{
  
  public DocumentFiller converter;
  public DocumentHandler processor;
  public ConfigWriter config;
  
  private OdtTemplateFiller templateFiller;

  public DorneRel()
  {
    // OdtConverter extends this class, so creating one during registration runs this constructor
    // again; the name check confines registration to a plain DorneRel and avoids endless
    // recursion, leaving these fields null in subclass instances.
    if (this.getClass().getSimpleName().equals(DorneRel.class.getSimpleName()))
    {
      this.registerImplementations();
    }
  }

  private void registerImplementations()
  {
    this.templateFiller = new OdtTemplateFiller();

    LibreOfficeHandler processor = new LibreOfficeHandler();

    OdtConverter converter = new OdtConverter();

    OpenOfficeConfig config = new OpenOfficeConfig();

    templateFiller.bindImplementation(DocumentConverter.class.getSimpleName(), converter);

    processor.bindImplementation(ConfigReader.class.getSimpleName(), config);

    this.bindImplementation(DocumentFiller.class.getSimpleName(), templateFiller);

    this.bindImplementation(DocumentHandler.class.getSimpleName(), processor);

    this.bindImplementation(ConfigWriter.class.getSimpleName(), config);
  }

  // assigns implObject to every public interface field whose simple type name is interfaceName
  protected void bindImplementation(String interfaceName, Object implObject)
  {
    // getInterfaces lists only interfaces the class declares itself, so an implementation that
    // inherits the interface from a superclass is not bound.
    Class[] interfacesImpl = implObject.getClass().getInterfaces();
    int interfacesImplSize = interfacesImpl.length;

    Class myClass = this.getClass();
    // getFields covers only public fields, inherited ones included, which is why the private
    // templateFiller is assigned directly instead.
    Field[] fields = myClass.getFields();

    for (Field f : fields)
    {
      Class t = f.getType();

      if (t.isInterface())
      {
        String[] splitted = f.getType().getName().split("\\.");

        String fieldClassName = "";

        try
        {
          // The last dot-separated part of the full type name is its simple name, e.g.
          // DorlaLio.config.ConfigWriter gives ConfigWriter.
          fieldClassName = splitted[splitted.length - 1];
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        if (fieldClassName.equals(interfaceName))
        {
          for (int j = 0; j < interfacesImplSize; j++)
          {
            if (f.getType().equals(interfacesImpl[j]))
            {
              try
              {
                f.set(this, implObject);
                
                System.out.println("Implementation bound - Interface: " + interfaceName + " Impl: " + implObject.getClass().getName());
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              
              // Stops after the first matching interface so the field is set only once.
              break;
            }
          }
        }
      }
    }
  }

  @Override
  public File converter_createDocumentFromTemplate(File file)
  {
    return converter.fillTemplate(file);
  }

  @Override
  public void converter_setTemplateEngineDataRow(ISITTemplateEngineDataRow rows)
  {
    // Requires registration to have run, since templateFiller is assigned only there.
    templateFiller.bindImplementation(DataRowGroup.class.getSimpleName(), rows);
  }

  @Override
  public void processor_documentOpen(File file)
  {
    processor.open(file);
  }

  @Override
  public File processor_documentPDF(File file)
  {
    return processor.convertToPdf(file);
  }

  @Override
  public void processor_documentPrint(File file)
  {
    processor.print(file);
  }

  @Override
  public void config_setOpenOfficePath(String openOfficePath)
  {
    config.setOpenOfficePath(openOfficePath);
  }

  @Override
  public void config_setPrinter(String printerName)
  {
    config.setPrinterName(printerName);
  }

}
