// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import thunderheadeng.util.TaskProgress;

/**
 * Runs a long task and, when it lasts longer than a delay, shows its progress (message and bar)
 * with a Cancel button that cancels the task's progress. On the event thread the task runs on a
 * worker thread while events keep being handled.
 */
public class guiProgressMonitor {
   /** A task without a result. */
   @FunctionalInterface
   public interface ITask {
      void run() throws Exception;
   }

   private final Window d_owner;
   private final String d_title;
   private final boolean d_cancellable;
   private final TaskProgress d_progress;
   private final boolean d_modal;
   private int d_delay;
   private String d_cancelText = "Cancel";

   private JDialog d_dlg = null;
   private Timer d_showTimer = null;
   private Timer d_pollTimer = null;
   private JProgressBar d_bar;
   private JLabel d_msg;

   public guiProgressMonitor(Window owner, String title, boolean cancellable, TaskProgress progress) {
      this(owner, title, cancellable, progress, 500, true);
   }

   /**
    * @param delayMs how long the task runs before the progress is shown
    * @param modal whether the progress window blocks input to the other windows
    */
   public guiProgressMonitor(Window owner, String title, boolean cancellable, TaskProgress progress, int delayMs,
                             boolean modal) {
      d_owner = owner;
      d_title = title;
      d_cancellable = cancellable;
      d_progress = progress;
      d_delay = delayMs;
      d_modal = modal;
   }

   public void setCancelText(String text) {
      d_cancelText = text;
   }

   public void setPopupDelay(int ms) {
      d_delay = ms;
   }

   /** Runs a task with a result; a failure is wrapped in an {@link ExecutionException}. */
   public <T> T exec(Callable<T> task) throws ExecutionException {
      final Object[] result = new Object[1];
      final Throwable[] error = new Throwable[1];
      final Runnable work = () -> {
         try {
            result[0] = task.call();
         } catch (Throwable t) {
            error[0] = t;
         }
      };
      if (SwingUtilities.isEventDispatchThread()) {
         final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
         begin();
         final Thread th = new Thread(() -> {
            try {
               work.run();
            } finally {
               SwingUtilities.invokeLater(loop::exit);
            }
         }, "Progress: " + d_title);
         th.setDaemon(true);
         th.start();
         loop.enter();
         end();
      } else {
         begin();
         try {
            work.run();
         } finally {
            end();
         }
      }
      if (error[0] instanceof CancellationException)
         throw (CancellationException)error[0];
      if (error[0] != null)
         throw new ExecutionException(error[0]);
      @SuppressWarnings("unchecked")
      final T t = (T)result[0];
      return t;
   }

   /** Runs a task without a result; a failure is wrapped in an {@link ExecutionException}. */
   public void exec(ITask task) throws ExecutionException {
      exec(() -> {
         task.run();
         return null;
      });
   }

   /** Starts showing the progress (after the delay); call {@link #end()} when the work is done. */
   public void begin() {
      SwingUtilities.invokeLater(() -> {
         d_showTimer = new Timer(Math.max(0, d_delay), e -> show());
         d_showTimer.setRepeats(false);
         d_showTimer.start();
      });
   }

   /** Stops showing the progress. */
   public void end() {
      SwingUtilities.invokeLater(() -> {
         if (d_showTimer != null)
            d_showTimer.stop();
         if (d_pollTimer != null)
            d_pollTimer.stop();
         if (d_dlg != null)
            d_dlg.dispose();
         d_dlg = null;
      });
   }

   private void show() {
      if (d_progress != null && d_progress.isFinished())
         return;
      d_dlg = new JDialog(d_owner, d_title, JDialog.ModalityType.MODELESS);
      d_dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      final JPanel p = new JPanel(new BorderLayout(0, 6));
      p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      d_msg = new JLabel(" ");
      d_bar = new JProgressBar(0, 1000);
      d_bar.setPreferredSize(new Dimension(360, d_bar.getPreferredSize().height));
      p.add(d_msg, BorderLayout.NORTH);
      p.add(d_bar, BorderLayout.CENTER);
      if (d_cancellable && d_progress != null) {
         final JButton cancel = new JButton(d_cancelText);
         cancel.addActionListener(e -> {
            d_progress.cancel();
            cancel.setEnabled(false);
         });
         final JPanel b = new JPanel();
         b.add(cancel);
         p.add(b, BorderLayout.SOUTH);
      }
      d_dlg.setContentPane(p);
      d_dlg.pack();
      d_dlg.setLocationRelativeTo(d_owner);
      if (d_modal && d_owner != null)
         d_owner.setEnabled(false);
      d_dlg.addWindowListener(new java.awt.event.WindowAdapter() {
         @Override
         public void windowClosed(java.awt.event.WindowEvent e) {
            if (d_modal && d_owner != null)
               d_owner.setEnabled(true);
         }
      });
      d_dlg.setVisible(true);
      d_pollTimer = new Timer(100, e -> poll());
      d_pollTimer.start();
      poll();
   }

   private void poll() {
      if (d_dlg == null || d_progress == null)
         return;
      final String m = d_progress.getMessage();
      d_msg.setText(m == null || m.isEmpty() ? " " : m);
      d_bar.setIndeterminate(d_progress.isIndeterminate());
      d_bar.setValue((int)Math.round(Math.max(0, Math.min(1, d_progress.getFraction())) * 1000));
   }
}
