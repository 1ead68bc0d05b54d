package DorlaLio.converter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Name filter used by OdtConverter when it lists the output root for cleanup.
 */
class DirectoryFilter implements FilenameFilter
{
  final OdtConverter converter;
  
  DirectoryFilter(OdtConverter converter)
  {
      this.converter = converter;
  }
      
  // accepts the entry whenever the listed parent is a directory
  @Override
  public boolean accept(File dir, String name) 
  {
    if (dir.isDirectory()) 
      return true;

    return false;
  }
  
}
