package oracle.forms.webutil.common;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows a small dialog with the progress of a download out of its total, while the download goes
 * on; the dialog closes when the total is reached or on dispose.
 */
public class ProgressThread extends Thread
{
   private JDialog m_dialog;
   private JProgressBar m_bar;
   private int m_total;

   public ProgressThread(Frame owner, int total, String title, String subtitle, String message)
   {
      super("ProgressThread");
      m_total = total;
      // With a total of 0 or less, the first setProgress call already closes the dialog.
      m_bar = new JProgressBar(0, total);
      m_bar.setStringPainted(true);
      JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      panel.add(new JLabel(subtitle));
      panel.add(new JLabel(message));
      panel.add(m_bar);
      m_dialog = new JDialog(owner, title);
      m_dialog.add(panel);
      m_dialog.pack();
      m_dialog.setLocationRelativeTo(owner);
   }

   public void run()
   {
      // Only queues the showing on the event thread and ends at once, so the thread itself never
      // touches Swing.
      SwingUtilities.invokeLater(() -> m_dialog.setVisible(true));
   }

   public void setProgress(int count)
   {
      // Queued before the dispose below, and the event thread runs both in order, so the final
      // value is set before the dialog closes.
      SwingUtilities.invokeLater(() -> m_bar.setValue(count));
      if (count >= m_total)
         dispose();
   }

   public void dispose()
   {
      SwingUtilities.invokeLater(() -> m_dialog.dispose());
   }
}
