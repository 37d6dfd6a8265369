package oracle.forms.webutil.file;

import java.io.File;
import java.io.FileFilter;

/**
 * A directory listing's filter: the entries whose names match the mask, as WebUtilFileFilter
 * matches them.
 */
public class WebUtilFileListFilter implements FileFilter
{
   private String m_mask;

   public WebUtilFileListFilter(String mask)
   {
      m_mask = mask;
   }

   public boolean accept(File f)
   {
      // Unlike WebUtilFileFilter, directories pass only when their own names match the mask.
      return WebUtilFileFilter.matches(m_mask, f.getName());
   }
}
