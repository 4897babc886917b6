// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A geometry node together with the props of its primitives: what a display draws. */
public class DisplayGeom implements Serializable {
	private static final long serialVersionUID = 1L;

	/** No geometry. */
	public static final DisplayGeom EMPTY = new DisplayGeom(GeomNodeUtil.EMPTY_NODE, new UniformProps(IPrimProps.DEF));

	public final IGeomNode node;
	public final IPropsSrc props;

	public DisplayGeom(IGeomNode node, IPropsSrc props) {
		this.node = node;
		this.props = props;
	}

	/** props must be a props source (as given by {@link PropsBuilder#finalizeProps()}). */
	public DisplayGeom(IGeomNode node, IDisplayProps props) {
		this(node, (IPropsSrc) props);
	}

	public DisplayGeom(IGeom geom, IPropsSrc props) {
		this(GeomNodeUtil.newNode(geom), props);
	}

	/** The same geometry moved by xform, with the same props. */
	public DisplayGeom transform(TransformInfo xform) {
		return new DisplayGeom(node.transform(xform), props);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof DisplayGeom)) return false;
		DisplayGeom d = (DisplayGeom) o;
		return Objects.equals(node, d.node) && Objects.equals(props, d.props);
	}

	@Override
	public int hashCode() {
		return Objects.hash(node, props);
	}
}
