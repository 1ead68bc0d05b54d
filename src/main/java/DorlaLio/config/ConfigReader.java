/*
 * Read-only access to the office installation path and the printer name.
 */
package DorlaLio.config;

public interface ConfigReader
{
  String getOpenOfficePath();
  String getPrinterName();
}
