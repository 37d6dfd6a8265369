package oracle.forms.webutil.file;

import java.io.File;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
 * A chooser filter from a label and a mask such as "*.txt": it shows directories and the names
 * that match the mask.
 */
public class WebUtilFileFilter extends FileFilter
{
   private String m_mask;
   private String m_label;

   public WebUtilFileFilter(String mask, String label)
   {
      m_mask = mask;
      m_label = label;
   }

   public String getMask()
   {
      return m_mask;
   }

   public String getDescription()
   {
      return m_label;
   }

   public boolean accept(File f)
   {
      // Directories always pass, so the user can move through them whatever the mask.
      return f.isDirectory() || matches(m_mask, f.getName());
   }

   /**
    * Whether the name matches the mask, ignoring case: '*' stands for any run of characters, '?'
    * for one, and "*.*" for every name.
    */
   static boolean matches(String mask, String name)
   {
      // Checked first because, as a pattern, "*.*" would need a dot. Names with no extension, such
      // as "README", would then be hidden.
      if (mask.equals("*.*"))
         return true;
      StringBuffer regex = new StringBuffer();
      for (char c : mask.toCharArray())
         regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
      return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
   }
}
