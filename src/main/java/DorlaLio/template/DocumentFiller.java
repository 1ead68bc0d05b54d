package DorlaLio.template;

import java.io.File;

/**
 * Fills a template with data.
 * 
 * 
 */
public interface DocumentFiller {	
	/**
	 * Fills the given template and returns the resulting {@link File}
	 * 
	 */
	public File fillTemplate(File templateFile);
}
