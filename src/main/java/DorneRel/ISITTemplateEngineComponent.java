/*
 * Facade contract grouping template filling, document opening, PDF export, printing and office
 * configuration behind prefixed method names.
 */
package DorneRel;

import iSit.iDocumentFactories.ISITTemplateEngineDataRow;

import java.io.File;

public interface ISITTemplateEngineComponent
{
  //### CONVERTER
  
  /**
   *
   * @return Erzeugtes Dokument
   */
  public File converter_createDocumentFromTemplate(File file);
  
  public void converter_setTemplateEngineDataRow(ISITTemplateEngineDataRow rows);
  
  //### PROCESSOR
  
  /**
   *
   * @return PDF File oder null bei Fehler
   */
  public File processor_documentPDF(File file);
  
  public void processor_documentOpen(File file);
  
  public void processor_documentPrint(File file);
  
  //### CONFIG
  
  public void config_setOpenOfficePath(String openOfficePath);
  
  /**
   * DorneRel stores the name as given, without checking that such a printer exists.
   */
  public void config_setPrinter(String printerName);


}
