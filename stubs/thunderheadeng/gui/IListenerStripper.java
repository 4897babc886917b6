// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

/**
 * Listeners taken off a component for a while, so that setting its value programmatically does
 * not notify them; {@link #restore()} puts them back.
 */
public interface IListenerStripper extends AutoCloseable {
   /** Puts the listeners back. */
   void restore();

   @Override
   default void close() {
      restore();
   }
}
