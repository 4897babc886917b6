/*
 * Builds Swing actions whose single name string also carries the mnemonic, the Ctrl accelerator
 * and the descriptions, and whose handlers run under a wait cursor. wrap turns a handler into an
 * ActionListener. It creates an ActionInfo from the event, starts the wait cursor, runs the
 * handler and ends the cursor in a finally block. ActionInfo finds the source component and its
 * window to pick the wait-cursor manager.
 */
package results.nativebuffered.mv;

import java.awt.Component;
import java.awt.Event;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.WaitCursorMgr;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiUtil;

class MVAction extends guiAction {
   private static final long serialVersionUID = -2051484101440560179L;

   /**
    * Uppercase character code of the '&'-marked letter, or -1 when the name has none.
    */
   private int d_mnemonicKey = -1;

   public MVAction(String name, Icon icon, Consumer<ActionInfo> actionHandler) {
      super(name, icon, wrap(actionHandler));
      initFromName(name);
   }

   private static ActionListener wrap(final Consumer<ActionInfo> actionHandler) {
      return ev -> {
         final ActionInfo ai = new ActionInfo(ev);
         ai.beginWaitCursor();
         try {
            actionHandler.accept(ai); // let it throw
         } finally {
            // Runs even when the handler throws, so the cursor is restored while the exception
            // still propagates.
            ai.endWaitCursor();
         }
      };
   }

   private void initFromName(String name) {
      // Name format is:
      // name {, accel {, description { , fullDescription }}}
      //  Name is required, accel, description, and fullDescription are optional
      //  'accel' string is just the accelerator char (assumes ctrl modifier)
      //  description is the short description
      //  fulldescription is the long description
      //
      // '-' for accel, description or fullDescription is same as missing field.
      // '&' in name designates mnemonic to use.
      final String[] segs = name.split(",");
      for (int i = 0; i < segs.length; i++) {
         segs[i] = segs[i].trim();
      }
      String actionName = segs[0];
      final int mnemonicPos = actionName.indexOf('&');
      if (mnemonicPos >= 0) {
         final char mnemonicChar = actionName.charAt(mnemonicPos + 1);
         // The '&' must be followed by a character. For "&Fill View" the mnemonic is 'F' and the
         // displayed name is "Fill View".
         actionName = actionName.replaceFirst("&", "");
         d_mnemonicKey = Character.toUpperCase(mnemonicChar);
      }
      putValue(NAME, actionName);
      if (segs.length >= 2 && !segs[1].equals("-")) {
         // Only the first character of the segment is used, uppercased and combined with Ctrl: "R"
         // gives Ctrl+R.
         final KeyStroke ks = KeyStroke.getKeyStroke(Character.toUpperCase(segs[1].charAt(0)),
                                                     Event.CTRL_MASK);
         putValue(Action.ACCELERATOR_KEY, ks);
      }
      if (segs.length >= 3 && !segs[2].equals("-")) {
         // The short description also fills the long one, which a fourth segment then replaces.
         putValue(Action.SHORT_DESCRIPTION, segs[2]);
         putValue(Action.LONG_DESCRIPTION, segs[2]);
      }
      if (segs.length >= 4 && !segs[3].equals("-")) {
         putValue(Action.LONG_DESCRIPTION, segs[3]);
      }
   }

   public static class ActionInfo {
      public final WaitCursorMgr waitCursor;
      public final ActionEvent event;
      public final Window parentWindow;
      public final Component srcComp;

      public ActionInfo(ActionEvent event) {
         this.event = event;
         if (event.getSource() instanceof Component) {
            srcComp = (Component)event.getSource();
            // A source that is itself a window is used directly rather than looking up its
            // ancestor.
            parentWindow = srcComp instanceof Window ? (Window)srcComp : SwingUtilities.getWindowAncestor(srcComp);
            waitCursor = guiUtil.getWaitMgr(parentWindow);
         } else {
            // Not from gui event...
            waitCursor = new WaitCursorMgr();
            srcComp = parentWindow = null;
         }
      }

      public void beginWaitCursor() {
         waitCursor.beginWaitCursor(true);
      }
      public void endWaitCursor() {
         waitCursor.endWaitCursor();
      }
   }
}
