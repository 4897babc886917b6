// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.manip;

import java.util.function.Consumer;

/** Geometry that offers grips for editing. */
public interface IManipulatable
{
	void generateManipHandles(Consumer<? super IHandle> out);
}
