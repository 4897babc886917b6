// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.Collections;

/** No geometry. */
public final class EmptyGeom extends GeomGroup
{
	private static final long serialVersionUID = 1L;

	public static final EmptyGeom INSTANCE = new EmptyGeom();

	private EmptyGeom()
	{
		super(Collections.<IGeom> emptyList());
	}

	@Override
	public boolean canExplode()
	{
		return false;
	}

	private Object readResolve()
	{
		return INSTANCE;
	}
}
