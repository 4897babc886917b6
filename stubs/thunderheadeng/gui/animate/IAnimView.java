// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.animate;

/**
 * A view of an animation session; connected while the animation runs.
 */
public interface IAnimView {
   /** Starts following the session. */
   void connect();

   /** Stops following the session. */
   void disconnect();
}
