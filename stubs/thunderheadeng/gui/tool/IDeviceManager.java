// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.tool;

import java.awt.Component;

/**
 * The input devices the tools of a view listen to: the mouse and keyboard of one component.
 */
public interface IDeviceManager {
   /** The component whose mouse and keyboard input the tools receive. */
   Component getInputComponent();
}
