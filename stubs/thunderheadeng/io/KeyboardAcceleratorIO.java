// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.util.Collection;
import java.util.Map;

import javax.swing.KeyStroke;

/** Keyboard shortcuts that the user customizes, kept in a file. */
public final class KeyboardAcceleratorIO
{
	private KeyboardAcceleratorIO()
	{
	}

	/** What the application tells about its shortcuts. */
	public interface IKeyboardAcceleratorHelper
	{
		/** The file the custom shortcuts are kept in. */
		String getDefaultFileLocation();

		/** Sets the shortcuts: actions not in the map get their default. */
		void updateActionMap(Map<String, KeyStroke> mapCustomKeyStrokes);

		/** The keys of all actions, sorted. */
		Collection<String> getSortedActionList();

		KeyStroke getKeyStrokeForActionKey(String actionKey);
	}
}
