/*
 * Reads a template's named entry as text and builds documents from styles, content and pictures.
 */
package DorlaLio.converter;

import java.io.File;
import java.util.HashMap;

public interface DocumentConverter
{
  public abstract String readEntry(File file, String name);
  public abstract File createDocument(String styles, String content, File template, HashMap pictures);
}
