// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.animate;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.Timer;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.util.IBindable;

/**
 * Shows the state of an animation session in panes of a status bar: the state, the time, the
 * time range and the end time.
 */
public class StatusView implements IAnimView, IBindable {
   /** A status bar and the indices of the panes the view writes to. */
   public static class BarInfo {
      public final guiStatusBar bar;
      public final int[] panes;

      public BarInfo(guiStatusBar bar, int... panes) {
         this.bar = bar;
         this.panes = panes;
      }
   }

   private final Object d_source;
   private final IAnimSession d_session;
   private final BarInfo d_bar;
   private final Timer d_timer = new Timer(250, e -> sync());

   /** With a status bar of its own, of four panes. */
   public StatusView(Object source, IAnimSession session) {
      this(source, session, newBar());
   }

   public StatusView(Object source, IAnimSession session, BarInfo bar) {
      d_source = source;
      d_session = session;
      d_bar = bar;
      sync();
   }

   private static BarInfo newBar() {
      final guiStatusBar b = new guiStatusBar();
      final int[] panes = new int[4];
      for (int i = 0; i < panes.length; i++)
         panes[i] = b.addPane(new JLabel(), 0);
      return new BarInfo(b, panes);
   }

   public Object getSource() {
      return d_source;
   }

   public BarInfo getBarInfo() {
      return d_bar;
   }

   public Component getViewUI() {
      return d_bar.bar;
   }

   private void setPane(int i, String text) {
      if (i >= d_bar.panes.length)
         return;
      final Component c = d_bar.bar.getPane(d_bar.panes[i]);
      if (c instanceof JLabel)
         ((JLabel)c).setText(text);
   }

   /** Shows the session's state and times. */
   public void sync() {
      final double[] r = d_session.get(IAnimSession.TIME_RANGE);
      final Double t = d_session.get(IAnimSession.TIME);
      final IAnimSession.State s = d_session.get(IAnimSession.STATE);
      setPane(0, s == null ? "" : s == IAnimSession.State.PLAYING ? "Playing" : "Paused");
      setPane(1, t == null ? "" : String.format("Time: %.2f s", t));
      setPane(2, r == null || r.length < 2 ? "" : String.format("Start: %.2f s", r[0]));
      setPane(3, r == null || r.length < 2 ? "" : String.format("End: %.2f s", r[1]));
   }

   @Override
   public void connect() {
      sync();
      d_timer.start();
   }

   @Override
   public void disconnect() {
      d_timer.stop();
   }
}
