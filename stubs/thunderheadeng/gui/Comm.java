// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.util.Observable;

/**
 * A channel by which parts of an editor tell each other that something was edited.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements ItemListener, DocumentListener {
   public Comm() {
   }

   /** Tells the observers, with what changed. */
   public void touch(Object what) {
      setChanged();
      notifyObservers(what);
   }

   /** Tells the observers. */
   public void touch() {
      touch(null);
   }

   @Override
   public void insertUpdate(DocumentEvent e) {
      touch(e);
   }

   @Override
   public void removeUpdate(DocumentEvent e) {
      touch(e);
   }

   @Override
   public void changedUpdate(DocumentEvent e) {
      touch(e);
   }

   /** Tells the observers about a selection change of a control, with the event. */
   @Override
   public void itemStateChanged(ItemEvent e) {
      touch(e);
   }
}
