/*
 * From a java.util.Timer thread, shows a fixed message dialog over the frame after the given
 * number of seconds, and again after each further interval of the same length.
 */
package exe;

import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

class GuiHelper {
  Toolkit toolkit = Toolkit.getDefaultToolkit();
  java.util.Timer timer;
  public Frame jf;
  
  public GuiHelper(int seconds, Frame jf) {
    this.jf = jf;
    timer = new Timer();
    // Both delay and period are in milliseconds, so 60 seconds gives 60000.
    timer.schedule(new GuiMsg(), seconds * 1000,seconds * 1000);
  }
  
  class GuiMsg extends TimerTask {
    public void run() {
      JOptionPane.showMessageDialog(jf, "This program was created using the DEMO version of " +
      		"FrmJARmaker. To get the registered version please visit http://www.vendor.example");
    }
  }
}
