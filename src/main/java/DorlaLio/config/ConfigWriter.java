/*
 * Setters for the same two settings; each reports whether the value was accepted.
 */
package DorlaLio.config;

public interface ConfigWriter
{
  boolean setOpenOfficePath(String openOfficePath);
  boolean setPrinterName(String printerName);
}
