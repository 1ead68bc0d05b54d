package DorlaLio.office;

import DorlaLio.config.ConfigReader;
import DorneRel.DorneRel;

import java.awt.Desktop;
import java.io.File;
import java.util.Calendar;

/**
 * A document handler for LibreOffice
 * 
 * 
 */
public class LibreOfficeHandler extends DorneRel implements DocumentHandler {
	/**
	 * Supplies the office installation path and the printer name.
	 */
	public ConfigReader officeSettings;

	private void openDocument(File file) {
		try {
			System.out.println("Open Document: " + file.getAbsolutePath());
			Desktop.getDesktop().open(file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private File createPdf(File file) {
		try {
			System.out.println("Create PDF for document " + file.getAbsolutePath());
			String[] command;
			String filename, filename_pdf;

			// Windows requires another path delimiter:
			filename = file.getAbsolutePath().replace("\\", "/");

			// Save file as pdf
			filename_pdf = file.getAbsolutePath().replace(".odt", ".pdf");

			// create pdf File
			File file_pdf = new File(filename_pdf);

			filename_pdf = file_pdf.getAbsolutePath().replace("\\", "/");

			// The office path must end with a separator, because "program/soffice" is appended to
			// it directly.
			command = new String[] { officeSettings.getOpenOfficePath() + "program/soffice", "-invisible", "macro:///" + "Tools.PDFExport.ConvertWordToPDF(" + filename + "," + filename_pdf + ")" };
			Process process = Runtime.getRuntime().exec(command);
			new ConvertProcessWatchdog(this, process).start();
			
			// This wait runs for up to 20 seconds, although the watchdog already destroys soffice
			// after 10.
			Calendar waitTillWhen = Calendar.getInstance();
			waitTillWhen.add(Calendar.SECOND,20);
			
			long length = -1;
			// Keeps waiting while the PDF is empty or its length changed since the last check. A
			// PDF that never appears therefore costs the full 20 seconds.
			while ((file_pdf.length() == 0 || file_pdf.length() != length) && !waitTillWhen.before(Calendar.getInstance())) {
				// wait until the PDF is there and its length has stayed the same for half a second, or 20 seconds have passed
				length = file_pdf.length();
				Thread.sleep(500);
			}
			// Returned even when the wait timed out, so the file may be missing or incomplete.
			// Null comes back only when starting or waiting throws.
			return file_pdf;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void printDocument(File file) {
		try {
			System.out.println("Print document " + file.getAbsolutePath());
			String[] command;
			String filename;

			// Windows requires another path delimiter:
			filename = file.getAbsolutePath().replace("\\", "/");
			// Returns as soon as the process starts, without waiting for printing to finish.
			command = new String[] { officeSettings.getOpenOfficePath() + "program/soffice", "-invisible", "-pt", officeSettings.getPrinterName(), filename };
			Process process = Runtime.getRuntime().exec(command);
			new PrintProcessWatchdog(this, process).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void print(File file) {
		printDocument(file);
	}

	@Override
	public void open(File file) {
		openDocument(file);
	}

	@Override
	public File convertToPdf(File file) {

		return createPdf(file);

	}
}
