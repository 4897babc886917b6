// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.animate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.util.IBindable;

/**
 * The time controls of an animation session: play/pause, a slider over the time range and the
 * time. While connected it follows the session, and moving the slider sets the session's time.
 */
public class TimeView implements IAnimView, IBindable {
   /** Flag: show buttons to jump to the start and the end. */
   public static final int SHOW_ENDS = 1;
   /** Flag: show the current time as text. */
   public static final int SHOW_TIME = 2;

   private static final int STEPS = 1000;

   private final Object d_source;
   private final IAnimSession d_session;
   private final JPanel d_ui = new JPanel(new BorderLayout(4, 0));
   private final JButton d_play = new JButton("\u25b6");
   private final JSlider d_slider = new JSlider(0, STEPS, 0);
   private final JLabel d_time = new JLabel();
   private final Timer d_timer = new Timer(100, e -> sync());
   private boolean d_syncing = false;

   public TimeView(Object source, IAnimSession session, int flags) {
      this(source, session, flags, null);
   }

   /**
    * @param source the object whose session this is (kept for the caller)
    * @param session the session shown and controlled
    * @param flags {@link #SHOW_ENDS}, {@link #SHOW_TIME}
    * @param extra a component shown at the right end (e.g. recording controls), or null
    */
   public TimeView(Object source, IAnimSession session, int flags, Component extra) {
      d_source = source;
      d_session = session;
      final JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
      if ((flags & SHOW_ENDS) != 0) {
         final JButton start = new JButton("\u23ee");
         start.addActionListener(e -> setTime(range()[0]));
         left.add(start);
      }
      d_play.addActionListener(e -> togglePlay());
      left.add(d_play);
      if ((flags & SHOW_ENDS) != 0) {
         final JButton end = new JButton("\u23ed");
         end.addActionListener(e -> setTime(range()[1]));
         left.add(end);
      }
      d_ui.add(left, BorderLayout.WEST);
      d_ui.add(d_slider, BorderLayout.CENTER);
      final JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
      right.add(d_time);
      d_time.setVisible(true);
      if (extra != null)
         right.add(extra);
      d_ui.add(right, BorderLayout.EAST);
      d_slider.addChangeListener(e -> {
         if (d_syncing)
            return;
         final double[] r = range();
         setTime(r[0] + (r[1] - r[0]) * d_slider.getValue() / STEPS);
      });
      sync();
   }

   public Object getSource() {
      return d_source;
   }

   public Component getViewUI() {
      return d_ui;
   }

   private double[] range() {
      final double[] r = d_session.get(IAnimSession.TIME_RANGE);
      return r == null || r.length < 2 ? new double[] { 0, 0 } : r;
   }

   private void setTime(double t) {
      d_session.set(IAnimSession.TIME, t);
      sync();
   }

   private void togglePlay() {
      final boolean playing = d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING;
      d_session.set(IAnimSession.STATE, playing ? IAnimSession.State.PAUSED : IAnimSession.State.PLAYING);
      sync();
   }

   /** Shows the session's time and state. */
   public void sync() {
      d_syncing = true;
      try {
         final double[] r = range();
         final Double t = d_session.get(IAnimSession.TIME);
         final double time = t == null ? r[0] : t;
         final double span = r[1] - r[0];
         d_slider.setValue(span > 0 ? (int)Math.round((time - r[0]) / span * STEPS) : 0);
         d_time.setText(String.format("%.2f s", time));
         d_play.setText(d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING ? "\u23f8" : "\u25b6");
      } finally {
         d_syncing = false;
      }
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
