// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/** Base of geometry nodes: local transform, geometry, elements and (by default no) children. */
public abstract class AGeomNode implements IGeomNode
{
	private static final long serialVersionUID = 1L;

	protected final ITransform d_localTransform;
	protected final IGeom d_geom;
	protected final IPropertySet d_elements;

	protected AGeomNode(ITransform localTransform, IGeom geom, IPropertySet elements)
	{
		d_localTransform = localTransform;
		d_geom = geom;
		d_elements = elements;
	}

	@Override
	public ITransform getLocalTransform()
	{
		return d_localTransform;
	}

	@Override
	public IGeom getLocalGeom()
	{
		return d_geom;
	}

	@Override
	public IPropertySet getLocalElements()
	{
		return d_elements;
	}

	@Override
	public Collection<? extends IGeomNode> getChildren()
	{
		return Collections.emptyList();
	}

	@Override
	public String toString()
	{
		List<Object> kids = new ArrayList<>(getChildren());
		return getClass().getSimpleName() + "[" + d_geom + ", " + kids + "]";
	}
}
