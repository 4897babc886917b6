package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;

/**
Represents a blockage of a room in the egress model.
*/
public class EgressBlockage extends NamedMerlinObj implements Serializable{
	/**
	 * The stream identifier must stay 1 so that blockages in existing files still deserialize into
	 * this class.
	 */
	static final long serialVersionUID = 1;

	// Member vars
	/**
	The ID of the face we use for our blockage.
	*/
	public int d_faceId;
	
	/** Legacy speed factor;
	<b>DO NOT ACCESS DIRECTLY;</b>
	use {@link #d_speedModifier} instead.
	@deprecated Only used for deserializing old data
	*/
	@Deprecated
	private double d_speedFactor;
	
	/** Legacy state flag;
	<b>DO NOT ACCESS DIRECTLY;</b>
	use {@link #d_speedModifier} instead.
	@deprecated Only used for deserializing old data
	*/
	@Deprecated
	private IVariant<Boolean> d_state;
	
	/**
	The alternate egress speeds in this room.
	This is only kept around to allow us to deserialize old files.
	@deprecated The {@link #d_speedModifier} is always used instead
	*/
	@Deprecated
	private IVariant<Double> d_speedFactors;
	
	/**
	The texture that we use to draw this blockage.
	*/
	public Material d_texture;
	
	/**
	The speed modifier of this blockage.
	*/
	public SpeedModifier d_speedModifier;
	
	/**
	Called by the java serialization system when we read from an ObjectInputStream.
	*/
	private void readObject(final ObjectInputStream in)
			throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		// The state-flag format wins over the factor-variant format when a stream holds both. A
		// modifier that was stored directly is never overwritten.
		if(d_state!=null&&d_speedModifier==null){
			d_speedModifier=convertLegacyFactor(d_speedFactor,d_state);
			//clear out the legacy data
			d_state=null;
			d_speedFactor=Double.NaN;
		}else if(d_speedFactors!=null&&d_speedModifier==null){
			//transform speed factors variant to a modifier variant
			final List<DiscreteVariant.Entry<Double>> speedFactorsList=VariantUtil.getDiscreteValues(d_speedFactors,true);
			final List<DiscreteVariant.Entry<UnitDouble>> modifierList=new ArrayList<>(speedFactorsList.size());
			for(final DiscreteVariant.Entry<Double> entry:speedFactorsList){
				// Each legacy factor keeps its time key and becomes a dimensionless value, e.g.
				// factor 0.5 at time t becomes 0.5 with Unit.ONE at time t.
				modifierList.add(new DiscreteVariant.Entry<>(entry.t,
						new UnitDouble(entry.val.doubleValue(),Unit.ONE)));
			}
			d_speedModifier=new SpeedModifier(SpeedModifier.Type.FACTOR,VariantUtil.newVariant(modifierList));
			d_speedFactors=null;
		}
	}
	
	/**
	Turns a legacy state variant and default speed factor into a speed modifier.
	@param defSpeedFactor
		the default speed factor as a dimensionless number
	@param state
		true if the blockage is taken, false if it isn't
	@return
		a SpeedModifier that indicates the same speed changes
	*/
	public static SpeedModifier convertLegacyFactor(final double defSpeedFactor,
			final IVariant<Boolean> state){
		final List<DiscreteVariant.Entry<UnitDouble>> modifierList=new ArrayList<>();
		for(final DiscreteVariant.Entry<Boolean> entry:VariantUtil.getDiscreteValues(state,true)){
			// Times where the blockage is taken get the default factor, and the others get 1,
			// meaning no change. E.g. with factor 0.3 and a state of true then false, the result
			// is 0.3 then 1.
			modifierList.add(new DiscreteVariant.Entry<>(entry.t,
					new UnitDouble(entry.val.booleanValue()?defSpeedFactor:1,Unit.ONE)));
		}
		// An empty state variant yields the current class's default modifier rather than a
		// modifier with no entries.
		return modifierList.isEmpty()?merlin.data.egress.blockages.EgressBlockage.DEFAULT_SPEED_MOD
				:new SpeedModifier(SpeedModifier.Type.FACTOR,VariantUtil.newVariant(modifierList));
	}

	/**
	Reads the stored topology object from the stream and ignores it.
	*/
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException{
		// The object must still be read so the stream stays positioned for whatever follows it.
		in.readObject();//ignore it
	}

	/**
	Converts this legacy blockage into a current blockage.
	@param room
		the legacy room this blockage belongs to
	@return
		the converted blockage
	*/
	public merlin.data.egress.blockages.EgressBlockage fromLegacy(final EgressRoom room){
		final merlin.data.egress.blockages.EgressBlockage block=new merlin.data.egress.blockages.EgressBlockage(getName());
		block.setProp(merlin.data.egress.blockages.EgressBlockage.DISPLAY_TYPE,
					merlin.data.egress.blockages.EgressBlockage.DisplayType.SIMPLE);
		block.setProp(MerlinData.MATERIAL,new IMaterial[]{d_texture});
		block.setSpeedModifier(d_speedModifier);
		block.setResultsId(getResultsId());
		
		//figure out our exterior edges
		final Collection<Face> faces=room.d_geometry.getFaces(d_faceId);
		final List<EdgeUse> edges=new ArrayList<>();
		for(final Face f:faces){
			for(final FaceLoop loop:f.edgeLoops){
				for(final EdgeUse use:loop.edges){
					if(!f.isInternalEdge(use.edge)){
						edges.add(use);
					}
				}
			}
		}
		
		//convert to a search geometry by raising the faces and extruding them downwards
		final double blockHeight=.5;
		// The faces are raised by half the height and then extruded downward by the full height.
		// This gives a slab centred on the original plane, e.g. z from +0.25 to -0.25 for a height
		// of .5.
		final TransformInfo xformInfo=TransformUtil.translate(0,0,blockHeight/2).getInfo();//to account for our zero height
		final List<ExtrudedPoly> polys=new ArrayList<>(faces.size());
		final Vector3d normal=new Vector3d(0,0,-blockHeight);
		for(final Face face:faces){
			final IFace tposed=face.toGeomFace().transform(xformInfo,1);
			// Faces that do not become polygons are dropped, so the search geometry can hold fewer
			// pieces than the face group.
			if(!(tposed instanceof IPolygon)){
				continue;
			}
			polys.add(new ExtrudedPoly((IPolygon)tposed,normal));
		}
		block.setSearchGeom(GeomNodeUtil.newNode(GeomUtil.group(polys)));
		
		return block;
	}
}
