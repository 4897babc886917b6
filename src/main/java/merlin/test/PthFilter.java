/*
 * File filter that accepts every path whose text after the last period is not exactly "pth".
 */
package merlin.test;

import java.io.File;
import java.io.FileFilter;

class PthFilter implements FileFilter
{
  @Override
  public boolean accept(final File pathname)
  {
    final String nameStr = pathname.getAbsolutePath();
    // The period is searched in the absolute path, so a name with no extension under a dotted
    // directory is also accepted.
    final int lastPeriod = nameStr.lastIndexOf('.');
    return !(lastPeriod >= 0 && lastPeriod < nameStr.length() - 1
        && nameStr.substring(lastPeriod + 1).equals("pth"));
  }// accept
}// PthFilter
