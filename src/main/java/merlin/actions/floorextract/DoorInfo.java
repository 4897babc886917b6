package merlin.actions.floorextract;

/**
 * Immutable record for one door opening. All fields are set once in the constructor.
 */
class DoorInfo {
	/** ID of the edge representing this opening in the NMT */
	public final int edgeId;
	
	/** Whether faces were found to extract geometry for this door. */
	public final boolean facesFound;
	
	
	/** When classifying doors by looking for intersecting faces in the Elevator (to decide if the door is vertical
	 * or horizontal, and whether it connects to stairs, etc...) we look for faces (prisms) representing walls, creating
	 * prisms from the door opening lines if needed. But for actually making the door geometry (either for simulation, or
	 * to create an actual door object) we only use faces so we can easily get the surface normal, and derive the opening
	 * rectangle. However, sometimes the faces we have don't work for this (probably due to overlapping faces, triangulation,
	 * or something else). This flag indicates when that is the case, so we'll know to avoid making 3D geometry/agent paths
	 * to/from the door to use for measuring distances. We can still at least use the 2D distances (imagining the door is already
	 * open) in this case. */
	public final boolean geomFromOpening;
	
	/**
	 * The constructor does not check facesFound and geomFromOpening against each other, so any
	 * combination can be stored.
	 */
	public DoorInfo(final int edgeId, final boolean facesFound, final boolean geomFromOpening) {
		this.edgeId = edgeId;
		this.facesFound = facesFound;
		this.geomFromOpening = geomFromOpening;
	}
}
