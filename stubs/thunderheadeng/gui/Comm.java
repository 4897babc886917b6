// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;

/**
 * A channel by which parts of an editor tell each other that something was edited.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements ItemListener {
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

   /** Tells the observers about a selection change of a control, with the event. */
   @Override
   public void itemStateChanged(ItemEvent e) {
      touch(e);
   }
}
