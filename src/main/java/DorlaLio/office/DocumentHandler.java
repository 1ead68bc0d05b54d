package DorlaLio.office;

import java.io.File;

/**
 * Prints, opens and converts document files to PDF.
 */
public interface DocumentHandler {
	/**
	 * Prints the given file.
	 */
	public void print(File file);
	
	/**
	 * Opens the given file.
	 */
	public void open(File file);
	
	
	/**
	 * Converts the given file to PDF and returns the PDF file.
	 */
	public File convertToPdf(File file);
}
