// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A dialog with a content pane and a row of standard buttons. The buttons are chosen by a bit
 * mask of {@link #OK}, {@link #APPLY}, {@link #RESET}, {@link #CANCEL}, {@link #CLOSE} and
 * {@link #HELP}; {@link #doModal()} returns the id of the button that closed the dialog.
 */
public class guiDialog extends JDialog implements Validateable, Modifiable {
   private static final long serialVersionUID = 1L;

   public static final int OK = 1;
   public static final int APPLY = 2;
   public static final int RESET = 4;
   public static final int CANCEL = 8;
   public static final int CLOSE = 16;
   public static final int HELP = 32;

   /** Id of the button that closed the dialog; 0 while it is open or closed otherwise. */
   public int d_status = 0;

   /** Treats closing the window like the Cancel (or Close) button. */
   protected WindowListener d_cancelListener;

   private final guiPanel d_dialogPane;
   private final guiPanel d_buttonPanel;
   private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
   private final List<DlgListener> d_listeners = new ArrayList<>();
   private final int d_buttonMask;
   private int d_waitDepth = 0;

   public guiDialog(Window owner, String title, int buttons) {
      super(owner, title, ModalityType.MODELESS);
      d_buttonMask = buttons;
      d_dialogPane = new guiPanel();
      d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
      d_buttonPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));

      addButton(OK, "OK");
      addButton(APPLY, "Apply");
      addButton(RESET, "Reset");
      addButton(CANCEL, "Cancel");
      addButton(CLOSE, "Close");
      addButton(HELP, "Help");

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(d_dialogPane, BorderLayout.CENTER);
      getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);

      if (d_buttons.containsKey(OK))
         getRootPane().setDefaultButton(d_buttons.get(OK));

      final int escId = (buttons & CANCEL) != 0 ? CANCEL : CLOSE;
      getRootPane().registerKeyboardAction(e -> buttonPressed(escId),
                                           KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                           JComponent.WHEN_IN_FOCUSED_WINDOW);

      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      d_cancelListener = new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            buttonPressed(escId);
         }
      };
      addWindowListener(d_cancelListener);
   }

   private void addButton(int id, String label) {
      if ((d_buttonMask & id) == 0)
         return;
      final JButton b = new JButton(label);
      b.addActionListener(e -> buttonPressed(id));
      d_buttons.put(id, b);
      d_buttonPanel.add(b);
   }

   /** The panel that holds the dialog's own content. */
   public guiPanel getDialogPane() {
      return d_dialogPane;
   }

   /** The panel that holds the standard buttons. */
   public guiPanel getButtonPanel() {
      return d_buttonPanel;
   }

   /** The standard button with the given id, or null when the dialog has none. */
   public JButton getButton(int id) {
      return d_buttons.get(id);
   }

   /** Shows these buttons, in order, in place of those in the button panel. */
   public void setButtons(JComponent... buttons) {
      d_buttonPanel.removeAll();
      for (JComponent b : buttons)
         d_buttonPanel.add(b);
      d_buttonPanel.revalidate();
      d_buttonPanel.repaint();
   }

   /** Replaces the content of the dialog pane with one component. */
   public void setDialogComponent(Component c) {
      d_dialogPane.removeAll();
      d_dialogPane.setLayout(new BorderLayout());
      d_dialogPane.add(c, BorderLayout.CENTER);
      d_dialogPane.revalidate();
   }

   public void addDlgListener(DlgListener l) {
      if (!d_listeners.contains(l))
         d_listeners.add(l);
   }

   public void removeDlgListener(DlgListener l) {
      d_listeners.remove(l);
   }

   /** Id of the button that closed the dialog. */
   public int getStatus() {
      return d_status;
   }

   /**
    * Handles a press of a standard button. OK and Apply validate first; OK, Cancel and Close
    * then hide the dialog.
    */
   protected void buttonPressed(int id) {
      switch (id) {
      case OK:
         if (!validateData(true, true))
            return;
         d_status = OK;
         fireButtonPressed(OK);
         setVisible(false);
         break;
      case APPLY:
         if (!validateData(true, true))
            return;
         fireButtonPressed(APPLY);
         break;
      case CANCEL:
      case CLOSE:
         d_status = id;
         fireButtonPressed(id);
         setVisible(false);
         break;
      default:
         fireButtonPressed(id);
         break;
      }
   }

   /** Tells the listeners that a button was pressed. */
   public void fireButtonPressed(int id) {
      for (DlgListener l : new ArrayList<>(d_listeners)) {
         switch (id) {
         case OK:
            l.okPressed();
            break;
         case APPLY:
            l.applyPressed();
            break;
         case RESET:
            l.resetPressed();
            break;
         case CANCEL:
            l.cancelPressed();
            break;
         case CLOSE:
            l.closePressed();
            break;
         case HELP:
            l.helpPressed();
            break;
         default:
            break;
         }
      }
   }

   /** A dialog shown before it was ever laid out is packed first and placed over its owner. */
   @Override
   public void setVisible(boolean b) {
      if (b && getWidth() == 0 && getHeight() == 0) {
         pack();
         setLocationRelativeTo(getOwner());
      }
      super.setVisible(b);
   }

   /** Shows the dialog and waits until it is closed; returns the id of the closing button. */
   public int doModal() {
      d_status = 0;
      setModalityType(ModalityType.APPLICATION_MODAL);
      pack();
      setLocationRelativeTo(getOwner());
      setVisible(true);
      return d_status;
   }

   /** Shows the dialog without blocking. */
   public void doModeless() {
      d_status = 0;
      setModalityType(ModalityType.MODELESS);
      pack();
      setLocationRelativeTo(getOwner());
      setVisible(true);
   }

   /** Validates the dialog pane. */
   @Override
   public boolean validateData(boolean showErrors, boolean other) {
      return d_dialogPane.validateData(showErrors, other);
   }

   @Override
   public boolean isModified() {
      return d_dialogPane.isModified();
   }

   @Override
   public void setModified(boolean modified) {
      d_dialogPane.setModified(modified);
   }

   public void beginWaitCursor() {
      if (d_waitDepth++ == 0)
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   }

   public void endWaitCursor() {
      if (d_waitDepth > 0 && --d_waitDepth == 0)
         setCursor(Cursor.getDefaultCursor());
   }

   /** Shows a message over this dialog. */
   public void showMessageBox(String msg) {
      JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
   }

   /** Brings the dialog back to the front with the focus where it was (after a message box). */
   public void requestFocusHack() {
      javax.swing.SwingUtilities.invokeLater(() -> {
         toFront();
         final Component f = getMostRecentFocusOwner();
         if (f != null)
            f.requestFocusInWindow();
      });
   }

   /** Tells the user that an entry is not valid. */
   public static void showInvalidEntryMessage(Component parent, String msg) {
      JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
   }
}
