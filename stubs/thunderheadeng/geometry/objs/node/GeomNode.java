// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

/** Plain geometry node. */
public class GeomNode extends AGeomNode
{
	private static final long serialVersionUID = 1L;

	private final List<IGeomNode> d_children;

	public GeomNode(ITransform localTransform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		super(localTransform, geom, elements);
		d_children = Collections.unmodifiableList(new ArrayList<>(children));
	}

	@Override
	public Collection<? extends IGeomNode> getChildren()
	{
		return d_children;
	}

	@Override
	public IGeomNode newNode(ITransform localTransform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		return new GeomNode(localTransform, geom, elements, children);
	}
}
