// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.cad.in;

import java.util.List;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.IPropertySet;

/** The reading of a geometry file into a tree of nodes. */
public interface IGeomImportSession
{
	/** The length unit of the model the geometry is read into. */
	IPropertySet.Prop<Unit> DST_LENGTH_UNIT = new IPropertySet.Prop<>("IGeomImportSession.DST_LENGTH_UNIT", null);

	/** The building-model properties of a node; files without them give the defaults (nothing known). */
	class NodeProps
	{
		/** The object type as the file names it. */
		public String nodeType = "";
		public double doorWidth = Double.NaN;
		public double doorHeight = Double.NaN;
		/** The id of the node that cuts the door's opening, or -1. */
		public long doorOpening = -1;
		public boolean doorIsAccessible = true;
		public double doorFlowrate = Double.NaN;
		public int spaceOccupancyNumber = -1;
		public double spaceAreaPerOccupant = -1;
		public int spaceOccupancyNumberPeak = -1;
		public String buildingPreEvacuationTime = "-1";
		public String buildingOccProfilesList = "-1";

		private BIMType d_bimType = BIMType.UNKNOWN;
		private BIMCoveringType d_coveringType = BIMCoveringType.UNKNOWN;
		private BIMTransportType d_transportType = BIMTransportType.UNKNOWN;
		private final Vector3d d_doorDir = new Vector3d();

		public BIMType getBIMType()
		{
			return d_bimType;
		}

		public BIMCoveringType getBIMCoveringType()
		{
			return d_coveringType;
		}

		public BIMTransportType getBIMTransportType()
		{
			return d_transportType;
		}

		/** The direction a door opens to (zero when unknown). */
		public Vector3d getDoorDir()
		{
			return new Vector3d(d_doorDir);
		}
	}

	/** A node of the tree read: its geometry, placed by its transform within its parent, and its children. */
	class Node
	{
		public final long id;
		public final String name;
		public final ITransform transform;
		public final DisplayGeom dg;
		public final NodeProps props;
		public final List<Node> children;

		public Node(final long id, final String name, final ITransform transform, final DisplayGeom dg, final NodeProps props, final List<Node> children)
		{
			this.id = id;
			this.name = name;
			this.transform = transform;
			this.dg = dg;
			this.props = props;
			this.children = children;
		}
	}
}
