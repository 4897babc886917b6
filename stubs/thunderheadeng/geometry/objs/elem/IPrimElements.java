// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;

/** The element values of one primitive (as handed to pick collectors). */
public interface IPrimElements extends Serializable
{
	/** No element values. */
	IPrimElements NONE = new IPrimElements()
	{
		private static final long serialVersionUID = 1L;

		@Override
		public <T> T get(Elements.ElemProp<T> prop)
		{
			return null;
		}
	};

	/** The value of the given element kind for this primitive, or null. */
	<T> T get(Elements.ElemProp<T> prop);
}
