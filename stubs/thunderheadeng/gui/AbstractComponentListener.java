// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

public abstract class AbstractComponentListener implements java.awt.event.ComponentListener {
}
