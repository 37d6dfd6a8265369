package oracle.forms.webutil.file;

import javax.swing.JFileChooser;

/**
 * The file chooser of the open, save and directory dialogs.
 */
public class FFileChooser extends JFileChooser
{
   public FFileChooser(String currentDirectoryPath)
   {
      // A null path opens in the user's default directory.
      super(currentDirectoryPath);
   }
}
