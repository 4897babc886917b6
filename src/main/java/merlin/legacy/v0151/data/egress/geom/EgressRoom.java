package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.SpeedModifier;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

/**
An Egress model room geom object. This class represents a sub-room in the egress room. This class
is what you add to an egress model to represent a space the agents can walk through.
*/
public class EgressRoom extends AEgressComp implements Serializable{
	/**
	 * The stream identifier must stay 1 so that rooms in existing files still deserialize.
	 */
	static final long serialVersionUID = 1;

	// Member vars
	/**
	The geometry for the room. The id of the base face should be used to access the floor poly,
	every other group represents a blockage (which each have their own sep. face id).
	*/
	public Model d_geometry;
	
	/**
	The blockage for this room. The key is the geom group.
	*/
	public Map<Integer,EgressBlockage> d_blockages;
	
	/**
	The speed modifier for this room.
	*/
	public SpeedModifier d_speedModifier;
	
	/**
	With which tags agents can be added into this room.
	*/
	public Set<String> d_tags;

	/**
	The max density of this room if it's enabled.
	*/
	public IOccCount d_capacity = new ConstOccCount(50);

	/**
	Whether this room enforces its density restriction.
	*/
	public boolean d_capacityEnabled = false;

	/**
	The material that we use to draw this.
	*/
	public IMaterial d_material;

	
	
	/**
	The MerlinOIS that we're currently reading a file from (or null if not).
	*/
	private transient MerlinOIS d_readStream;
	

	/**
	Only used for deserialization.
	*/
	protected EgressRoom(){
		// dummy name
		super("");
	}

	/**
	This function is called by the JRE serialization system when we read from an ByteInputStream.
	We use this to get a handle on the MerlinOIS and to fill in defaults.
	*/
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		// defaults for files that lack these fields
		d_capacity=new ConstOccCount(50);
		// These defaults are set before defaultReadObject so that streams lacking the fields keep
		// them, while streams that carry the fields overwrite them.
		d_capacityEnabled=false;

		// read in normal data
		in.defaultReadObject();

		// default to no blockages
		if(d_blockages==null){
			// readResolve calls isEmpty and containsKey on this map without a null check.
			d_blockages=new LinkedHashMap<>();
		}

		// set default speed modifier
		if(d_speedModifier==null){
			d_speedModifier=SpeedModifier.DEFAULT;
		}
		
		// make sure tags is non-null
		if(d_tags==null){
			// The empty set is immutable, so anything needing to add tags must replace it.
			d_tags=Collections.emptySet();
		}

		// remember the stream
		if(in instanceof MerlinOIS){
			// Registration in readResolve only happens for MerlinOIS streams. With other streams
			// this stays null and no record is made.
			d_readStream=(MerlinOIS)in;
		}
	}
	
	/**
	Initializes the converted result of this room to the non-geom part of this room. Anything that's
	a direct copy from the spec goes here.
	@param dest
		The destination to initialize.
	*/
	protected void initData(final merlin.data.egress.geom.EgressRoom dest){
		//set data
		dest.setCapacity(d_capacity);
		dest.setCapacityEnabled(d_capacityEnabled);
		dest.setColor(getColor());
		dest.setOpacity(getOpacity());
		dest.setEnabled(isEnabled());
		dest.setMaterial(d_material);
		dest.setResultsId(getResultsId());
		dest.setSpeedModifier(d_speedModifier);
		dest.setPredefinedOccTags(d_tags);
		dest.setVisible(isVisible());
	}
	
	/**
	This function is called by the java serialization system after readObject(). It replaces this
	legacy room with the current room type, stripping the blockage groups from the geometry.
	*/
	private Object readResolve() throws ObjectStreamException{
		final merlin.data.egress.geom.EgressRoom newRoom=new merlin.data.egress.geom.EgressRoom(getName());
		initData(newRoom);
		
		//handle geometry
		Model geom=d_geometry;
		
		//check for groups that need to be removed
		final boolean removed;
		if(!d_blockages.isEmpty()){
			final Model orig=geom;
			// The model is cloned so that the legacy d_geometry keeps its blockage groups.
			// EgressBlockage.fromLegacy later looks up those faces through room.d_geometry.
			geom=orig.clone();
			boolean anyRemoved=false;
			for(final Face f : geom.getFaces()){
				//remove all blockage groups
				anyRemoved|=f.removeGroupsIf(d_blockages::containsKey);
			}
			if(!anyRemoved){
				// When no face had a blockage group, the clone is discarded and the original model
				// is used.
				geom=orig;
			}
			removed=anyRemoved;
		}else{
			removed=false;
		}
		newRoom.setModel(geom);
		
		// remember this for later
		if(d_readStream!=null){
			// The removed flag records whether the new room's model differs from the legacy
			// geometry.
			d_readStream.addPre152Room(this,newRoom,removed);
		}
		
		return newRoom;
	}

	// Unused Overrides
	@Override
	public void getConnectors(final Collection<? super IEgressConnector> list){
		// unused
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// unused
		return null;
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// unused
		return null;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// unused
		return false;
	}

	@Override
	public void disconnectFrom(IEgressObj target) {
		// unused
	}

	@Override
	public void connectTo(IEgressObj target){
		// unused
	}

	@Override
	public void writeTopology(ObjectOutputStream out) throws IOException{
		// unused
	}
	
	@Override
	public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException{
		// unused
	}

	@Override
	public boolean updateTopo(){
		// unused
		return false;
	}

	@Override
	public Point3d astarGetTestPoint(){
		// unused
		return null;
	}

	@Override
	public Point3d astarProject(IEgressObj tgt,Point3d test){
		// unused
		return null;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj tgt){
		// unused
		return null;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props){
		// unused
		return null;
	}

	@Override
	public void setGeom(IGeomNode geom){
		// unused
	}

	@Override
	public IGeomNode getGeom(){
		// unused
		return null;
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> toFill,IMerlinDispProps props){
		// unused
	}

	@Override
	public Set<String> getOccTags(){
		// unused
		return Collections.emptySet();
	}
}
