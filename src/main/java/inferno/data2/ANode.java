package inferno.data2;

import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.elevator.ITimeEstimate;
import inferno.geom.ConnectedMesh;
import inferno.geom.EmptyDensityField;
import inferno.geom.IDensityField;
import inferno.geom.NodeUtil;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.geom.VectorFld;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.DoorQueueEstimate;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.TriInterpolator3d;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;
import inferno.geom.ConnectedMesh$Tri;
import inferno.geom.ConnectedMesh$Vertex;
import inferno.geom.NodeUtil$TriangulateResult;

public class ANode implements IAnimSrc, Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Seconds of sim time between refreshes of the active door set in getDoorDistMap.
	 */
	private static final double DT_DIST_MAP = 1;
	/** how long a door remains active for computing near door distance map after agents have left it */
	private static final double T_DOOR_ACTIVE_MEMORY = 15;

	private static final double ACTIVE_DOOR_DIST = 1;//doors to compute distance map to must be within X meters of one occupant

	public final String name;
	public final String annotatedName;
	public StairData stairData = null; //if not null, this ANode is both a physical room and stairway
	//times the first and last occupants entered; MAX_VALUE until someone enters
	private double d_tForFirstPersonEntering;
	private double d_tForLastPersonEntering;
	//time the last occupant exited
	private double d_tForLastPersonExiting;
	//square meters
	private double d_area;
	//num occ, updated from the per time step enter and exit counts
	private int d_numOccupants;
	//num occ of corresponding occupants
	private int d_correspondingNumOccupants;
	//the max number of occupants within this ANode during the current run
	private int d_peakOccupants;
	/**
	 * The max number of occupants that can be inside of this ANode at any time step
	 * defaults to Integer.MAX_VALUE
	 */
	private int d_maxOccupants;
	/** the last person who exited, null if none */
	private transient OccAgent d_lastPersonExiting;
	/** True if max occupant number was defined by the user 
	 * This attribute is used when we limit the occupants in a room
	 */
	private boolean d_maxOccupantsDefinedByUser;
	//the number of occupants who exited via this node (only counted for exit doors)
	private int d_numExitedVia;
	//# of people who have entered this node during the current time step but haven't exited
	private int d_tsEntered;
	//corresponding count of people who have entered this node during the current time step but haven't exited
	private int d_tsCorrespondingEntered;
	/**
	 * # of people who WILL enter this node during the near future timesteps
	 */
	private int d_enteringCount;
	/**
	 * These are the agents who are about to enter
	 */
	private transient HashSet<OccAgent> d_enteringAgents = new HashSet<>();
	//estimate of when this door reopens, null if open
	private ITimeEstimate d_closedFor;
	private DoorDir d_doorDir; // the dir this door is open
	// door direction regulations for handling exceeded room capacities
	// sometimes more than one dir to handle scheduled closures
	private Set<DoorDir> d_doorDirOverride;
	public transient DoorQueue doorQueue; //not null if this ANode is a door
	private transient List<Tri> d_mesh;
	private transient List<ANode> d_adjNodes;
	//set of all the edges in the navigation mesh which are part of this door
	private transient List<WingedEdge> d_doorEdges;
	// if this is a door, a set of just this node
	// otherwise the doors of this room (no duplicate / null members)
	private transient Set<ANode> d_doors = Collections.emptySet();
	private transient DoorGeom d_doorGeom;
	//occupants who exited this node, with their exit time
	private transient Map<Occupant, Double> d_totalUsage;
	//occupants currently in this ANode
	private transient Set<OccAgent> d_currentUsage;
	//occupant density
	private transient IDensityField d_densityField;
	//bounds of all geometry within this ANode
	private transient AABox d_geometryBounds;
	//doors of this room that are not internal
	private transient Set<ANode> d_doorsOutOfRoom;

	//animation
	private int d_animationId;
	private Vector3d d_animOffset;
	private Quat4d d_animRot;

	private ElevatorLevel d_elevatorLevel;
	private Double d_occRadMod;
	private List<Tag> d_occTags; // tags applied to occupants in this node upon entry.

	//sub mesh used for the door distance fields
	private transient Object d_subMeshLock = new Object();
	private transient SubMesh d_subMesh;

	/**
	 * The set of attractors in this room
	 */
	private LinkedIdentityHashSet<AttractorSim> d_attractors = new LinkedIdentityHashSet<>();

	/**
	 * Speed modifier affects speed agents travel in room
	 */
	private SpeedModifier d_speedModifier = SpeedModifier.IDENTITY;

	/** which doors were used as destinations in the current distance map */
	private Set<ANode> d_activeDistMapDoors;

	private transient Object d_distMapLock = new Object();

	/** time of next distance map update */
	private double d_tDistMapUpdate;
	/** give a unique id to this door or set of doors (this distance map will be valid with this id) */
	private Map<Set<ANode>, Integer> d_distMapIds;
	//distance map to the active doors
	private transient SoftReference<DistFldInfo> d_distMap;
	/**
	 * Keyed by door set, including singletons for single door fields. Values may be cleared by the
	 * garbage collector.
	 */
	private transient Map<Set<ANode>, SoftReference<DistFldInfo>> d_doorsDistFlds;

	/** tris precomputed for faster retrieval during field computation */
	private transient TriInterpolator3d[] d_subMeshTriInfo;
	/** map of doors to time last active */
	private Map<ANode, Double> d_doorTLastObservedActive;
	/**
	 * List of OccSource associated with this node
	 */
	private List<OccSource> d_occSources;
	/**
	 * For each elevator reachable through the doors of this node, the doors through which it is entered;
	 * null if this node is an elevator level or no door connects to an elevator
	 */
	private Map<Elevator, Set<ANode>> d_elevatorRestrictions;
	//decides capacity of node in people
	private Capacity d_capacity;
	private boolean d_maxCapacityReached;
	//needs to be updated
	private boolean d_updateMaxCapacity = false;

	private Material d_material = null;

	private Color d_color = null;
	private long d_resultsID = -1;

	public ANode(String name, String annotatedName) {
		this.name = name;
		this.annotatedName = annotatedName;
		d_tForFirstPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonExiting = 0;
		d_area = Double.NaN;
		d_numOccupants = 0;
		d_correspondingNumOccupants = 0;
		d_maxOccupants = Integer.MAX_VALUE;
		d_numExitedVia = 0;
		d_tsEntered = 0;
		d_tsCorrespondingEntered = 0;
		d_enteringCount = 0;
		d_lastPersonExiting = null;
		d_closedFor = null; // not closed yet
		d_doorDir = null; // not closed yet or not matter anymore
		// Holds at most the two door directions. Insertion order decides getOnewayDir.
		d_doorDirOverride = new LinkedHashSet(2); // not closed yet
		d_maxCapacityReached = false;
		d_mesh = new Vector<>();
		d_adjNodes = new ArrayList<>();
		d_doorEdges = new ArrayList<>();
		d_totalUsage = new IdentityHashMap<>();
		d_currentUsage = new IdentityHashSet<>();
		d_densityField = EmptyDensityField.INSTANCE;
		d_distMapIds = new HashMap<>();
		d_doorsDistFlds = new HashMap<>();
		d_doorTLastObservedActive = new IdentityHashMap<>();
		d_animationId = -1;
		d_animOffset = new Vector3d(0, 0, 0);
		d_animRot = new Quat4d();
		d_occTags = Collections.emptyList();
		d_occRadMod = null;
		d_tDistMapUpdate = 0;
	}

	public void writeSelfRefData(ObjectOutputStream s)
			throws IOException {
		s.writeObject(doorQueue);
		s.writeObject(d_mesh);
		s.writeObject(d_adjNodes);
		s.writeObject(d_doorEdges);
		s.writeObject(d_totalUsage);
		s.writeObject(d_densityField);
		s.writeObject(d_currentUsage);
		s.writeObject(d_enteringAgents);
		s.writeObject(d_lastPersonExiting);
		s.writeObject(d_doors);
	}

	/**
	 * Must read in exactly the order writeSelfRefData writes.
	 */
	public void readSelfRefData(ObjectInputStream s)
			throws IOException, ClassNotFoundException {
		doorQueue = (DoorQueue) s.readObject();
		d_mesh = (List<Tri>) s.readObject();
		d_adjNodes = (List<ANode>) s.readObject();
		d_doorEdges = (List<WingedEdge>) s.readObject();
		d_totalUsage = (Map<Occupant, Double>) s.readObject();
		d_densityField = (IDensityField) s.readObject();
		d_currentUsage = (Set<OccAgent>) s.readObject();
		d_enteringAgents = (HashSet<OccAgent>) s.readObject();
		d_lastPersonExiting = (OccAgent) s.readObject();
		d_doors = (Set<ANode>) s.readObject();
		// The door geometry is transient and derived from the door edges, so it is rebuilt after
		// those are read.
		finalizeDoorGeom();
	}

	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// The locks and the soft reference cache are transient and must be recreated. The cache
		// starts empty and refills on demand.
		in.defaultReadObject();
		d_distMapLock = new Object();
		d_subMeshLock = new Object();
		d_doorsDistFlds = new HashMap<>();
		// These fields may be absent from the stream and left null.
		if (d_doorTLastObservedActive == null) {
			d_doorTLastObservedActive = new IdentityHashMap<>();
		}
		if (d_distMapIds == null) {
			d_distMapIds = new HashMap<>();
		}
	}

	/**
	 * Cached on first call. Calling before finalizeDoors would cache an empty set.
	 */
	public synchronized Set<ANode> getDoorsOutOfRoom() {
		if (isDoor()) {
			return Collections.emptySet();
		}
		if (d_doorsOutOfRoom == null) {
			Set<ANode> doors = getDoors();
			d_doorsOutOfRoom = new LinkedIdentityHashSet<>();
			d_doorsOutOfRoom.addAll(
					theUtil.filter(doors, e -> !e.doorQueue.isInternal()));
		}
		return d_doorsOutOfRoom;
	}

	public void addAttractor(AttractorSim attractor) {
		if (d_attractors.isEmpty()) {
			d_attractors = new LinkedIdentityHashSet<>();
		}
		d_attractors.add(attractor);
	}

	public void removeAttractor(AttractorSim attractor) {
		d_attractors.remove(attractor);
	}

	public Collection<AttractorSim> getAttractors() {
		return d_attractors;
	}

	public void setRadiusModifier(Double occRadMod) {
		d_occRadMod = occRadMod;
	}

	public Double getRadiusModifier() {
		return d_occRadMod;
	}

	public void setElevatorLevel(ElevatorLevel elevatorLevel) {
		d_elevatorLevel = elevatorLevel;
	}

	public ElevatorLevel getElevatorLevel() {
		return d_elevatorLevel;
	}

	public void setOccTags(List<Tag> occTags) {
		d_occTags = occTags;
	}
	
	public List<Tag> getOccTags() {
		return d_occTags;
	}

	public void setColor(Color color) {
		this.d_color = color;
	}

	public Color getColor() {
		return d_color;
	}

	public void setMaterial(Material material) {
		this.d_material = material;
	}

	public Material getMaterial() {
		return d_material;
	}

	public void setResultsID(long id) {
		this.d_resultsID = id;
	}

	public long getResultsID() {
		return d_resultsID;
	}

	/**
	 * A vertex is on the boundary if any edge touching it in any of its triangles has a non-zero
	 * edge type. Edge data is indexed per triangle, e.g. triangle 4, edge 2 -> index 14.
	 */
	private static boolean calcIsBoundaryPosition(NodeUtil$TriangulateResult result, ConnectedMesh$Vertex vert) {
		for (ConnectedMesh$Tri tri : vert.tris) {
			for (int ei = 0; ei < 3; ++ei) {
				ConnectedMesh$Vertex pv = tri.verts[ei];
				ConnectedMesh$Vertex nv = tri.verts[Util.PLUS1MOD3[ei]];
				if (pv != vert && nv != vert) {
					continue;
				}
				EdgeData de = result.triEdgeData[tri.id * 3 + ei];
				if (de.type != 0) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasDoorDistMap() {
		return d_distMap != null;
	}

	public boolean hasAllDoorDistMap(KB kb) {
		synchronized (d_distMapLock) {
			return getDoorDistancesUncached(
					new IdentityHashSet<>(getValidIngressDoors(getSubMesh(kb), kb))) != null;
		}
	}

	private DistFldInfo getDoorDistancesUncached(Set<ANode> doors) {
		return get(d_doorsDistFlds.get(doors));
	}

	/* tolerance passed to the max distance direction field computation */
	private static final double NEAR_DOOR_MIN_DIFF = 0.25;

	private DistFldInfo getDoorDistances(KB kb, Set<ANode> doors) {
		DistFldInfo info = getDoorDistancesUncached(doors);
		if (info != null) {
			return info;
		}
		final SubMesh subMesh = getSubMesh(kb);
		final double minDiff = NEAR_DOOR_MIN_DIFF;
		// Ids come from the map size at first insertion, and entries are never removed. So every
		// distinct door set, single or combined, keeps a unique, stable id (0, 1, 2, ...) even
		// after its soft referenced field has been collected and is recomputed.
		final Function<Set<ANode>, Integer> idOf = (d) -> d_distMapIds.computeIfAbsent(d, k -> d_distMapIds.size());
		// Each door's own field is cached under its singleton set. Later combined sets that
		// include the door reuse it instead of recomputing.
		final Function<ANode, DistFldInfo> infoOf = (door) -> {
			Set<ANode> set = Collections.singleton(door);
			DistFldInfo ginfo = get(d_doorsDistFlds.get(set));
			if (ginfo != null) {
				return ginfo;
			}
			int id = idOf.apply(set);
			TriInterpolator3d[] triInfo = getSubMeshTriInfo(subMesh);
			ValueFld doorTriDists = NodeUtil.getNodeDoorDistances(id, subMesh.mesh, triInfo,
					subMesh.doorVerts.getOrDefault(door, Collections.emptyList()));
			VectorFld maxDistDirs = NodeUtil.calcMaxDistVectorFld(subMesh.mesh, triInfo,
					doorTriDists, minDiff);
			DistFldInfo ret = new DistFldInfo(doorTriDists, maxDistDirs);
			SoftReference<DistFldInfo> ref = new SoftReference<>(ret);
			d_doorsDistFlds.put(set, ref);
			return ret;
		};
		List<DistFldInfo> infos = doors.stream().map(infoOf).collect(Collectors.toList());
		int id = idOf.apply(doors);
		ValueFld minVertDists = NodeUtil.getMinValues(id, theUtil.map(infos, i -> i.dists));
		VectorFld maxDistDirs;
		// If getMinValues yields no field, a zero valued field is used, and the directions point
		// to the nearest sink.
		if (minVertDists == null) {
			minVertDists = new ValueFld(id, subMesh.mesh, getSubMeshTriInfo(subMesh),
					new ConstantVertVals(0), new double[]{0, 0});
			//get the default max dist dirs, which point towards nearest sink
			maxDistDirs = NodeUtil.calcSinkVectorFld(subMesh.mesh, getSubMeshTriInfo(subMesh),
					Collections.emptyList());
		} else {
			// With a single door the minimum equals that door's own field, so its direction field
			// is reused. Several doors need directions from the combined minimum.
			if (infos.size() == 1) {
				maxDistDirs = infos.get(0).maxDistDirs;
			} else {
				maxDistDirs = NodeUtil.calcMaxDistVectorFld(subMesh.mesh, getSubMeshTriInfo(subMesh),
						minVertDists, minDiff);
			}
		}
		DistFldInfo ret = new DistFldInfo(minVertDists, maxDistDirs);
		SoftReference<DistFldInfo> ref = new SoftReference<>(ret);
		// Soft references let the garbage collector drop fields under memory pressure. Callers
		// must tolerate a recompute on any call.
		d_doorsDistFlds.put(doors, ref);
		return ret;
	}

	/** doors of this node through which occupants can enter: non-exit doors, and exit doors
	 * with a flowing occupant source; doors without vertices in the sub mesh are skipped.
	 */
	private Collection<ANode> getValidIngressDoors(SubMesh mesh, KB kb) {
		final Function<ANode, Boolean> isIngress = (door) -> {
			if (!door.isExitDoor()) {
				return false;
			}
			if (door.getOccSources() == null) {
				return false;
			}
			for (OccSource s : door.getOccSources()) {
				if (s.getComponent() != door) {
					continue;
				}
				if (s.isFlowing()) {
					return true;
				}
			}
			return false;
		};
		Collection<ANode> doors = getDoors();
		// Exit doors are kept only if one of their own sources is flowing. Doors without vertices
		// in the sub mesh are dropped, since no field can be seeded there.
		return theUtil.filter(doors, door -> {
			if (door.isExitDoor() && !isIngress.apply(door)) {
				return false;
			}
			if (mesh.doorVerts.getOrDefault(door, Collections.emptyList()).isEmpty()) {
				return false;
			}
			return true;
		});
	}

	/**
	 * Gets the distance map for all entrance doors to this node
	 * @return a non-null distance map
	 */
	public DistFldInfo getAllDoorsDistMap(KB kb) {
		synchronized (d_distMapLock) {
			return getDoorDistances(kb,
					new IdentityHashSet<>(getValidIngressDoors(getSubMesh(kb), kb)));
		}
	}

	/**
	 * Gets the distance map for doors having agents nearby
	 * @return a non-null distance map
	 */
	public DistFldInfo getDoorDistMap(KB kb) {
		synchronized (d_distMapLock) {
			// The active door set is rebuilt at most once per DT_DIST_MAP of sim time, or when it
			// was never built. Between refreshes the cached map is returned even if agents have
			// moved.
			if (d_activeDistMapDoors == null || kb.getCurrentSimTime() >= d_tDistMapUpdate) {
				SubMesh mesh = getSubMesh(kb);
				final Set<ANode> closestDoors = new LinkedIdentityHashSet<>();
				for (ANode door : getValidIngressDoors(mesh, kb)) {
					// Exit doors reaching this loop are ingress doors with a flowing source, so
					// they are stamped active on every refresh.
					if (door.isExitDoor()) {
						d_doorTLastObservedActive.put(door, kb.getCurrentSimTime());
					} else {
						DoorQueueEstimate est = kb.getPathEstimates().getQueue(door);
						if (est == null) {
							continue;
						}
						// A door counts as active when the head of its queue toward this room is
						// close enough. Example: enclosing radius 0.25 and comfort distance 0.3
						// give 0.25 + max(0.6, 1) = 1.25 m.
						DoorQueueEstimate.OccQueue queue = est.getQueue(door.doorQueue.getDir(this));
						if (queue.size() != 0) {
							DoorQueueEstimate.OccDist occDist = queue.get(0);
							/*
							 * Dist of a door is the pt on door closest to agent.
							 */
							double activeRad = occDist.occ.getOcc().bodyShape.getEnclosingRadius()
									+ Math.max(occDist.occ.getComfortDist(kb) * 2, ACTIVE_DOOR_DIST);
							boolean active = occDist.dist <= activeRad;
							if (active) {
								d_doorTLastObservedActive.put(door, kb.getCurrentSimTime());
							}
						}
					}
					// A door stays in the set for T_DOOR_ACTIVE_MEMORY seconds after it was last
					// seen active or used by an entering agent (enter() stamps it too). Once older
					// than that, its stamp is dropped and it leaves the set.
					Double t = d_doorTLastObservedActive.get(door);
					if (t == null) {
						continue;
					}
					if (kb.getCurrentSimTime() - t > T_DOOR_ACTIVE_MEMORY) {
						d_doorTLastObservedActive.remove(door);
						continue;
					}
					closestDoors.add(door);
				}
				// The cached map is cleared only when the set of doors changes. A clear soft
				// reference is rebuilt below from the per door set cache.
				if (!closestDoors.equals(d_activeDistMapDoors)) {
					d_distMap = null;
					d_activeDistMapDoors = closestDoors;
				}
				d_tDistMapUpdate = kb.getCurrentSimTime() + DT_DIST_MAP;
			}
			DistFldInfo map = get(d_distMap);
			if (map != null) {
				return map;
			}
			map = getDoorDistances(kb, d_activeDistMapDoors);
			d_distMap = new SoftReference<>(map);
			return map;
		}
	}

	private static <T> T get(SoftReference<T> ref) {
		return ref == null ? null : ref.get();
	}

	/**
	 * Gets the sub mesh of this node, triangulating it on first use.
	 */
	public SubMesh getSubMesh(KB kb) {
		synchronized (d_subMeshLock) {
			if (d_subMesh == null) {
				NodeUtil$TriangulateResult result = NodeUtil.triangulate(this, kb.getMinOccArea());
				RTree<ConnectedMesh$Vertex> searchTree = new RTree<>();
				final VertData[] positionData = new VertData[result.mesh.verts.length];
				// The vertices are processed in parallel. Each task writes only its own
				// positionData slot, indexed by vertex id, so the array needs no lock. The RTree
				// insertion is shared, so it is serialized on the tree.
				Stream.of(result.mesh.verts).parallel().forEach(vertex -> {
					Tri tri = kb.getMesh().getTri(vertex.p);
					boolean isBoundary = calcIsBoundaryPosition(result, vertex);
					positionData[vertex.id] = new VertData(tri, isBoundary);
					AABox bounds = new AABox(vertex.p);
					synchronized (searchTree) {
						searchTree.insert(bounds, vertex);
					}
				});
				// Published only after positionData and the search tree are fully filled.
				d_subMesh = new SubMesh(result, searchTree, positionData);
			}
		}
		return d_subMesh;
	}

	public boolean hasSubMesh() {
		return d_subMesh != null;
	}

	private TriInterpolator3d[] getSubMeshTriInfo(SubMesh subMesh) {
		// Computed once and reused for every later sub mesh passed in. The callers shown here run
		// under d_distMapLock.
		if (d_subMeshTriInfo == null) {
			d_subMeshTriInfo = ValueFld.calcTriInfo(subMesh.mesh);
		}
		return d_subMeshTriInfo;
	}

	/**
	 * Get the bounds of all geometry within this ANode.
	 * @return A non-null AABox
	 */
	public synchronized AABox getGeometryBounds() {
		if (d_geometryBounds == null) {
			AABox aabb = new AABox();
			for (Tri t : d_mesh) {
				for (Vertex v : t.v) {
					aabb.add(v.p);
				}
			}
			d_geometryBounds = aabb;
		}
		return d_geometryBounds;
	}

	public void setDoorDir(DoorDir doorDir) {
		this.d_doorDir = doorDir;
	}

	public DoorDir getSetDoorDir() {
		return d_doorDir;
	}

	/** the one way direction of the door: the first override if there is one, else the set door dir
	 * (overrides are added e.g. when a room is at capacity and must be removed when it is not)
	 * */
	public synchronized DoorDir getOnewayDir() {
		// The override set keeps insertion order, so the earliest added override takes precedence
		// over the set direction.
		return d_doorDirOverride.isEmpty() ? d_doorDir : d_doorDirOverride.iterator().next();
	}

	/** see getOnewayDir */
	public synchronized boolean addDoorDirOverride(DoorDir doorDir) {
		return d_doorDirOverride.add(doorDir);
	}

	/** see getOnewayDir */
	public synchronized boolean removeDoorDirOverride(DoorDir doorDir) {
		return d_doorDirOverride.remove(doorDir);
	}

	/** mark the door as closed with an estimate of when it reopens (null for open) */
	public void setClosed(ITimeEstimate closed) {
		d_closedFor = closed;
	}

	/** Is this door currently closed */
	public boolean isClosed(KB kb, OccAgent occ) {
		return !getDoorStatus(kb, occ, true).open;
	}

	/** returns whether the door is closed, either because of capacity or by its closing estimate */
	public boolean isPhysicallyClosed() {
		if (isCapacityClosed()) {
			return true;
		}
		if (d_closedFor == null) {
			return false;
		}
		return d_closedFor.isPhysicallyClosed();
	}

	/** returns whether the door has been closed because it has reached its designated capacity */
	public boolean isCapacityClosed() {
		// Capacity closure means no direction is left open. Either both directions are overridden,
		// or the first override is opposite to the set one way direction.
		return  d_doorDirOverride.size() == 2
				|| (!d_doorDirOverride.isEmpty() && d_doorDir != null
				&& d_doorDirOverride.iterator().next().opposite() == d_doorDir);
	}

	/** Gets the time the door next opens; the current time if the door is not closed */
	public double getNextOpenTime(KB kb, OccAgent agent, DoubleSupplier maxTReturn) {
		if (d_closedFor == null) {
			return kb.getCurrentSimTime();
		}
		return d_closedFor.getTime(kb, agent, maxTReturn);
	}

	public DoorStatus getDoorStatus(KB kb, OccAgent occ, boolean isEnter) {
		assert isDoor();
		// Capacity closure blocks only entering. Leaving through a capacity closed door reports
		// its closing estimate.
		if (isEnter && isCapacityClosed()) {
			return DoorStatus.CLOSED_UNKNOWN;
		}
		if (d_closedFor == null) {
			return DoorStatus.OPEN;
		}
		switch (d_closedFor.getStatus(kb, occ)) {
			case FUTURE_KNOWN:
				return DoorStatus.CLOSED_KNOWN;
			case FUTURE_UNKNOWN:
				return DoorStatus.CLOSED_UNKNOWN;
			// PAST means the closing estimate has elapsed, so the door is open again.
			case PAST:
				return DoorStatus.OPEN;
		}
		assert false;
		return DoorStatus.OPEN;
	}

	public ITimeEstimate getNextOpenTimeEst() {
		return d_closedFor;
	}

	/**
	 * Sets the closing estimate of all doors of this node
	 * @param closedFor estimate of when the doors reopen
	 */
	public void setDoorsClosed(ITimeEstimate closedFor) {
		Set<ANode> doors = getDoors();
		for (ANode door : doors) {
			door.setClosed(closedFor);
		}
	}

	/**
	 * Builds the density field from the agents currently in this node
	 * @param kb
	 */
	public void updateDensityField(KB kb) {
		if (isDoor()) {
			// doors do not have density fields, only ANodes
			return;
		}
		AABox bounds = new AABox(this.getGeometryBounds());
		// only if the bounds are valid to make a box
		if (!bounds.isValid() || bounds.getWidth() == 0 || bounds.getDepth() == 0) {
			return;
		}
		// the outside edges of the mesh are the obstacles
		Set<LineSeg> obstacles = new LinkedHashSet<>();
		for (Tri t : this.getMesh()) {
			for (int i = 0; i < 3; i++) {
				WingedEdge e = t.eu[i].wedge;
				// External and boundary edges are the walls that cut the Voronoi cells.
				if (!e.isInternal() || e.isBoundary()) {
					// add the obstacle from the org to the dest vertex
					obstacles.add(new LineSeg(e.p1(), e.p2()));
				}
			}
		}
		//a box around the scaled bounds keeps the voronoi vertices from being produced
		//infinitely at the boundary
		final double scaleFactor = 10.0;
		AABox externalBounds = bounds.scale(scaleFactor);
		Set<LineSeg> boundingBoxObstacles = new LinkedHashSet<>();
		// The box lies at the minimum Z of the scaled bounds. Only x and y are used for agents.
		final Point3d UL = new Point3d(externalBounds.getMinX(), externalBounds.getMaxY(), externalBounds.getMinZ());
		final Point3d UR = new Point3d(externalBounds.getMaxX(), externalBounds.getMaxY(), externalBounds.getMinZ());
		final Point3d LR = new Point3d(externalBounds.getMaxX(), externalBounds.getMinY(), externalBounds.getMinZ());
		final Point3d LL = new Point3d(externalBounds.getMinX(), externalBounds.getMinY(), externalBounds.getMinZ());
		boundingBoxObstacles.add(new LineSeg(UL, UR));
		boundingBoxObstacles.add(new LineSeg(UR, LR));
		boundingBoxObstacles.add(new LineSeg(LR, LL));
		boundingBoxObstacles.add(new LineSeg(LL, UL));
		// add the agent points
		VorDensityField.Builder builder = new VorDensityField.Builder(boundingBoxObstacles);
		for (OccAgent a : kb.getActiveAgents()) {
			// verify the agent is in this ANode
			if (a.getOcc().curNode != this) {
				continue;
			}
			double weight = 1; // mass of 1 agent
			Point3d p = a.getOcc().loc;
			builder.add(new Point2d(p.x, p.y), weight, a);
		}
		VorDensityField newDensityField = builder.build(obstacles);
		// On failure the previous field is kept, so readers always see a field.
		if (newDensityField != null) {
			d_densityField = newDensityField;
		} else {
			System.err.printf("Could not build density field for node %s at time %g%n", this.name, kb.getCurrentSimTime());
		}
	}

	public IDensityField getDensityField() {
		return d_densityField;
	}

	public boolean isStairs() {
		return stairData != null;
	}

	public void createStairData(KB kb, double theta1, double theta2) {
		this.stairData = new StairData(theta1, theta2);
		kb.registerStair(this);
	}

	/**
	 * @param kb for registering this door
	 * @param params
	 * @param R1 one side of door, can be null for exit door
	 * @param R2 other side of door, can be null for exit door
	 * @param flowrate
	 * @param w width of door
	 */
	public void createDoorQueueData(KB kb, Param params, ANode R1, ANode R2,
			IDoorFlowrate flowrate, double w, IDistributedVal<UnitDouble> speedFactor) {
		// Adjacency is made symmetric between the door and each room it joins.
		this.doorQueue = new DoorQueue(params, this, R1, R2, flowrate, w, speedFactor);
		if (R1 != null) {
			R1.addAdjacentNode(this);
			this.addAdjacentNode(R1);
		}
		if (R2 != null) {
			R2.addAdjacentNode(this);
			this.addAdjacentNode(R2);
		}
		kb.registerDoor(this);
	}

	private void addAdjacentNode(ANode neighbor) {
		// Null sides, as with exit doors, and self links are ignored. The contains check keeps the
		// list free of duplicates.
		if (neighbor == null || neighbor == this) {
			return; // never adj to itself
		}
		if (!d_adjNodes.contains(neighbor)) {
			d_adjNodes.add(neighbor);
		}
	}

	public Collection<ANode> getAdjacentNodes() {
		return Collections.unmodifiableCollection(d_adjNodes);
	}

	public boolean isAdjacent(ANode other) {
		return d_adjNodes.contains(other);
	}

	public void addDoorEdge(WingedEdge edge) {
		if (edge != null) {
			if (!d_doorEdges.contains(edge)) {
				d_doorEdges.add(edge);
			}
		}
	}

	public void finalizeDoors() {
		finalizeDoorGeom();
		// Empty and single door results use the compact immutable sets. A door's set is just
		// itself.
		d_doors = ((Supplier<Set<ANode>>) () -> {
			if (this.isDoor()) {
				return Collections.singleton(this);
			}
			Set<ANode> doors = new LinkedIdentityHashSet<>();
			for (WingedEdge e : getDoorEdges()) {
				// Several door edges share one door node. The identity set keeps each door once.
				doors.add(e.getDoorQueue().getNode());
			}
			if (doors.isEmpty()) {
				return Collections.emptySet();
			}
			if (doors.size() == 1) {
				return Collections.singleton(doors.iterator().next());
			}
			return doors;
		}).get();
	}

	private void finalizeDoorGeom() {
		// Nodes that are not doors, and doors without edges, keep a null door geometry.
		// getNearestLocOnDoor then returns null.
		if (!isDoor() || d_doorEdges.isEmpty()) {
			return; // no door geom
		}
		d_doorGeom = new DoorGeom(d_doorEdges);
	}

	public List<WingedEdge> getDoorEdges() {
		return d_doorEdges;
	}

	/** may be null */
	public DoorGeom getDoorGeom() {
		return d_doorGeom;
	}

	/** optional may be empty */
	public Optional<DoorGeom> getOptionalDoorGeom() {
		return Optional.ofNullable(d_doorGeom);
	}

	/**
	 * @return if this is a door, a set of just this node; otherwise the doors of this room.
	 */
	public Set<ANode> getDoors() {
		return d_doors;
	}

	@Override
	public void setAnimationId(int id) {
		d_animationId = id;
	}

	@Override
	public int getAnimationId() {
		return d_animationId;
	}

	@Override
	public void setAnimationXform(Vector3d offset, Quat4d rot) {
		d_animOffset = offset;
		d_animRot = rot;
	}

	@Override
	public Vector3d getAnimOffset() {
		return d_animOffset;
	}

	@Override
	public Quat4d getAnimRot() {
		return d_animRot;
	}

	//translation followed by rotation; identity if animation has never been set
	@Override
	public Matrix4d getAnimXform() {
		Matrix4d translation = new Matrix4d();
		translation.setIdentity();
		translation.setTranslation(d_animOffset);
		Matrix4d rotation = new Matrix4d();
		rotation.setIdentity();
		rotation.setRotation(d_animRot);
		// The product translation·rotation rotates a point first and then offsets it. With the
		// defaults it is the identity.
		translation.mul(rotation);
		return translation;
	}

	/**
	 * @return sq meters of space
	 */
	public double getArea() {
		return d_area;
	}

	/**
	 * @param area sq. meters
	 */
	public void setArea(double area) {
		this.d_area = area;
	}

	/**
	 * Set the max occ density in the ANode
	 *
	 * @param density : Occup/Meters^2.
	 */
	public void setMaxOccDensity(double density, boolean userCreated) {
		int maxOccupants = Density.calcMaxOccupants(density, d_area);
		setMaxOccupants(maxOccupants, userCreated);
	}

	/**
	 * Set the max occupants of the room. To remove the max occupant limit, set this to Integer.MAX_VALUE.
	 *
	 * @param maxOccupants
	 * @param userCreated true if defined by users
	 */
	public void setMaxOccupants(int maxOccupants, boolean userCreated) {
		// Integer.MAX_VALUE means no limit; see hasOccLimit.
		assert 0 <= maxOccupants;
		d_maxOccupants = maxOccupants;
		// once user created, the limit stays user created
		d_maxOccupantsDefinedByUser |= userCreated;
	}

	/**
	 * returns whether has a max occ limit.
	 */
	public boolean hasOccLimit() {
		return d_maxOccupants < Integer.MAX_VALUE;
	}

	/**
	 * The max number of occupants who can be in this ANode at any given time step
	 * @return Max number of occupants. Defaults to Integer.MAX_VALUE
	 */
	public int getMaxOccupants() {
		return d_maxOccupants;
	}

	public boolean hasRoomForOneMore(KB kb) {
		if (!hasOccLimit()) {
			return true;
		}
		// Example: limit 10, corresponding count 7, 2 entering -> 10 - 7 - 2 = 1 > 0, room. A
		// limit of exactly 9 gives 0, no room.
		int corrspondingTotal = getCorrespondingNumOccupants() + d_enteringCount;
		int numRoom = getMaxOccupants() - corrspondingTotal;
		return numRoom > 0;
	}

	/**
	 * determines whether this node has room for an occ and its formation (if any).
	 *
	 * @param occ
	 * @param kb
	 */
	public boolean hasRoomFor(OccAgent occ, KB kb) {
		if (!hasOccLimit()) {
			return true;
		}
		// An agent already registered as entering has its space reserved and is always admitted.
		if (d_enteringAgents.contains(occ)) {
			return true;
		}
		boolean reactiveSteering = kb.getParams().reactive_steering;
		// Corresponding counts are used with a user limit, on elevator levels, or with reactive
		// steering. Otherwise formation sizes are used.
		boolean countBasedCapacity = d_maxOccupantsDefinedByUser && this.getMaxOccupants() != Integer.MAX_VALUE
				|| getElevatorLevel() != null;
		boolean useFormationCorrespondingCount = reactiveSteering || countBasedCapacity;
		int curCount = getCorrespondingTotalNumOccupants(useFormationCorrespondingCount);
		int occNeeded = useFormationCorrespondingCount
				? occ.getFormationCorrespondingOccCount()
				: occ.getFormationSize();
		// Example: limit 10, 8 present, formation of 3 -> 10 - 8 - 3 = -1, no room. A formation of
		// 2 gives 0, room.
		int numRoom = getMaxOccupants() - curCount - occNeeded;
		return numRoom >= 0;
	}

	/**
	 * get the total number of entering and present occupants, counting whole formations once.
	 * @param useCommunicationCount whether to sum the corresponding counts instead of counting agents.
	 */
	private int getCorrespondingTotalNumOccupants(boolean useCommunicationCount) {
		Set<OccAgent> uniqueAgents = new HashSet<>();
		Set<OccAgent> enteringOcc = new HashSet<>();
		// add the entering agents and the currently inside agents
		enteringOcc.addAll(getEnteringAgents());
		enteringOcc.addAll(getCurrentUsage());
		// A formation is counted in full even if only one member is entering or present.
		for (OccAgent occ : enteringOcc) {
			if (occ.getOcc().formationLeader != null) {
				// add the entire formation; the set eliminates duplicates
				uniqueAgents.addAll(occ.getOcc().formationLeader.getFormation());
			} else {
				uniqueAgents.add(occ);
			}
		}
		if (!useCommunicationCount) {
			return uniqueAgents.size();
		}
		// sum the corresponding counts of the unique agents
		int curTotalUniqueOccupants = 0;
		for (OccAgent occ : uniqueAgents) {
			curTotalUniqueOccupants += occ.getCorrespondingOccCount();
		}
		return curTotalUniqueOccupants;
	}

	public void updateOccupantCounts(KB kb) {
		// after updating, reset the tsEnter and tsExit counters
		d_numOccupants = d_numOccupants + d_tsEntered;
		d_correspondingNumOccupants = d_correspondingNumOccupants + d_tsCorrespondingEntered;
		d_tsEntered = 0;
		d_tsCorrespondingEntered = 0;
		// update the peak occupants if necessary
		d_peakOccupants = Math.max(d_peakOccupants, d_numOccupants);
		// reset the entering count to the agents still entering
		d_enteringCount = 0;
		for (OccAgent occ : d_enteringAgents) {
			d_enteringCount += occ.getCorrespondingOccCount();
		}
		//the door dirs are modified only once per time step, after the counts are updated
		if (d_updateMaxCapacity) {
			d_updateMaxCapacity = false;
			this.updateMaxCapacityReached(kb);
		}
	}

	public void willEnter(OccAgent occ) {
		// The set rejects duplicates, so calling twice for one agent does not count it twice.
		if (d_enteringAgents.add(occ)) {
			d_enteringCount += occ.getCorrespondingOccCount();
		}
	}

	public void willExit(OccAgent occ) {
		if (d_enteringAgents.remove(occ)) {
			d_enteringCount -= occ.getCorrespondingOccCount();
		}
	}

	/**
	 * The total number of occupants who have completely entered the room
	 */
	public int getNumOccupants() {
		return d_numOccupants;
	}

	/**
	 * The sum of the corresponding occupant counts of the occupants in the room
	 */
	public int getCorrespondingNumOccupants() {
		return d_correspondingNumOccupants;
	}

	/**
	 * @return : The sum of the corresponding counts of the occupants who are about to enter this room
	 */
	public int getEnteringCount() {
		return d_enteringCount;
	}

	/**
	 * The occupants who are about to enter this room
	 */
	public HashSet<OccAgent> getEnteringAgents() {
		return d_enteringAgents;
	}

	public int getPeakNumberOfOccupants() {
		return d_peakOccupants;
	}

	/**
	 * Get the Set of occupants who passed through this ANode
	 *
	 * @return the set of all persons who exited this ANode
	 */
	public Set<Occupant> getTotalUsageSet() {
		return d_totalUsage.keySet();
	}

	public double getExitedTime(Occupant occ) {
		return d_totalUsage.getOrDefault(occ, Double.NaN);
	}

	public int getTotalUsage() {
		return d_totalUsage.size();
	}

	/**
	 * Get the time in which the first agent entered the ANode
	 *
	 * @return seconds
	 */
	public double getTimeFirstPersonEntered() {
		// Returns 0 when no one has entered yet.
		if (d_tForFirstPersonEntering == Double.MAX_VALUE) {
			return 0;
		}
		return d_tForFirstPersonEntering;
	}

	/**
	 * Get the time in which the last agent entered the ANode
	 *
	 * @return seconds
	 */
	public double getTimeLastPersonEntered() {
		if (d_tForLastPersonEntering == Double.MAX_VALUE) {
			return 0;
		}
		return d_tForLastPersonEntering;
	}

	public double getTimeLastPersonExited() {
		return d_tForLastPersonExiting;
	}

	/**
	 * @return the name of the last person to exit, null if no one has exited yet
	 */
	public String getNameLastPersonExited() {
		return d_lastPersonExiting != null ? d_lastPersonExiting.getName() : null;
	}

	/**
	 * Accounts for an occ moving into this ANode and tracks the first and last entering times
	 *
	 * @param kb
	 * @param occ occupant
	 * @param doorQueue
	 */
	public synchronized void enter(KB kb, OccAgent occ, DoorQueue doorQueue, double t) {
		// increment the number of occupants in this room
		d_tsEntered++;
		d_tsCorrespondingEntered += occ.getCorrespondingOccCount();
		// Entering completes any pending entry registration for this agent.
		d_enteringAgents.remove(occ);
		// record the occ's usage. adds occ it to the set if they are not already present
		d_currentUsage.add(occ);
		// The door just used is stamped active for this room, keeping it in the near door distance
		// map for T_DOOR_ACTIVE_MEMORY seconds.
		if (doorQueue != null && !this.isDoor()) {
			synchronized (d_distMapLock) {
				d_doorTLastObservedActive.put(doorQueue.getNode(), t);
			}
		}
		d_updateMaxCapacity = true;
		// MAX_VALUE is the "no one yet" sentinel, so the first entry always sets it.
		if (t < this.d_tForFirstPersonEntering) {
			// update the time in which the first person entered this node
			this.d_tForFirstPersonEntering = t;
		}
		// update the time the last person entered this node
		d_tForLastPersonEntering = t;
		// The node's squeeze factor applies while inside. exit() restores it to 1.
		if (d_occRadMod != null) {
			occ.getOcc().nodeSqueezeFactor = d_occRadMod.floatValue();
		}
	}

	/**
	 * Acts only on rooms with a user defined limit. The present count includes entering agents and
	 * whole formations.
	 */
	private synchronized void updateMaxCapacityReached(KB kb) {
		if (!d_maxOccupantsDefinedByUser || isDoor() || !this.hasOccLimit()) {
			return;
		}
		boolean overrideModified = false;
		//when the room is full, the doors are made one way so that the room can only be exited
		int agentsPresent = getCorrespondingTotalNumOccupants(true);
		boolean noSpaceLeft = (this.getMaxOccupants() - agentsPresent) <= 0;
		// Overrides change only when the full/not-full state flips, so they are not re-added every
		// step.
		if (!d_maxCapacityReached && noSpaceLeft) {
			// there are no more available spaces
			for (ANode adjR : getDoors()) {
				DoorDir adjDir = adjR.doorQueue.getDir(adjR.doorQueue.getAdjNode(this));
				boolean shouldAdd = adjR.getOnewayDir() != adjDir;
				boolean susccess = adjR.addDoorDirOverride(adjDir);
				// The mesh is marked dirty only if a door's effective direction changed, not
				// merely because the override set changed.
				overrideModified |= shouldAdd && susccess;
			}
			d_maxCapacityReached = true;
		} else if (d_maxCapacityReached && !noSpaceLeft) {
			// previously no space but now there are available spaces
			//enable the dirs again
			for (ANode adjR : getDoors()) {
				DoorDir adjDir = adjR.doorQueue.getDir(adjR.doorQueue.getAdjNode(this));
				// On release, a removal counts as a change only if the door had some one way
				// direction in effect.
				boolean shouldRemove = adjR.getOnewayDir() != null;
				boolean susccess = adjR.removeDoorDirOverride(adjDir);
				overrideModified |= shouldRemove && susccess;
			}
			d_maxCapacityReached = false;
		}
		if (overrideModified) {
			kb.markMeshDirty();
		}
	}

	/**
	 * Indicates occupant has passed through this Node: enters and exits at once
	 *
	 * @param kb
	 * @param occ occupant
	 * @param doorQueue
	 */
	public synchronized void passThrough(KB kb, OccAgent occ, DoorQueue doorQueue, double t) {
		// enter must come before exit, so the agent is first added to the current usage and then
		// removed, with its exit time recorded.
		enter(kb, occ, doorQueue, t);
		exit(kb, occ, doorQueue, t);
	}

	public int getExitedVia() {
		return d_numExitedVia;
	}

	public synchronized void incrementExitCount() {
		d_numExitedVia++;
	}

	/**
	 * Indicates an occ has exited this room; tracks the most recent occ to exit through this ANode
	 *
	 * @param occ occupant
	 */
	public synchronized void exit(KB kb, OccAgent occ, DoorQueue doorQueue, double t) {
		// decrement the number of occupants in this room
		d_tsEntered--;
		d_tsCorrespondingEntered -= occ.getCorrespondingOccCount();
		// store the occ's exit time in this node
		d_totalUsage.put(occ.getOcc(), t);
		// update the current usage list
		d_currentUsage.remove(occ);
		// makes sure to remove any entering count for occ who were co-traveling in formation
		if (occ.getOcc().formationLeader != null) {
			for (OccAgent fMember : occ.getOcc().formationLeader.getFormation()) {
				willExit(fMember);
			}
		}
		d_updateMaxCapacity = true;
		// track the occ who exited the room last
		if (d_lastPersonExiting == null || t > d_tForLastPersonExiting) {
			this.d_lastPersonExiting = occ;
			this.d_tForLastPersonExiting = t;
		} else if (t == d_tForLastPersonExiting && theUtil.gt(occ.getPriority(kb), d_lastPersonExiting.getPriority(kb), 1E-6)) {
			// on a tie, keep the Agent who has the highest priority
			this.d_lastPersonExiting = occ;
			this.d_tForLastPersonExiting = t;
		}
		// unrestrict radius when exiting
		if (d_occRadMod != null) {
			occ.getOcc().nodeSqueezeFactor = 1;
		}
		//count the people exiting via this exit door
		if (doorQueue != null && doorQueue.isExitDoor()) {
			this.incrementExitCount();
		}
	}

	public void addMeshElem(Tri tri) {
		assert !d_mesh.contains(tri);
		d_mesh.add(tri);
	}

	public List<Tri> getMesh() {
		// prevent insertion directly (use addMeshElem() )
		return Collections.unmodifiableList(d_mesh);
	}

	@Override
	public String toString() {
		return annotatedName;
	}

	public boolean isDoor() {
		return this.doorQueue != null;
	}

	public boolean isInternalDoor() {
		// An internal door has the same room on both sides.
		return this.doorQueue != null && this.doorQueue.getR1() == this.doorQueue.getR2();
	}

	public boolean isExitDoor() {
		// An exit door has a missing room on one side.
		return this.doorQueue != null && (this.doorQueue.getR1() == null || this.doorQueue.getR2() == null);
	}

	public boolean isElevatorDoor() {
		if (!isDoor()) {
			return false;
		}
		return this.doorQueue.isElevatorDoor();
	}

	public ANode getElevatorExitRoom() {
		if (!isDoor()) {
			return null;
		}

		if (this.doorQueue.getR1().getElevatorLevel() != null) {
			return this.doorQueue.getR2();
		} else if (this.doorQueue.getR2().getElevatorLevel() != null) {
			return this.doorQueue.getR1();
		}
		return null;
	}

	public boolean isTransportDoor() {
		if (this.isElevatorDoor()) {
			return true;
		}

		return false;

	}

	public DoorDir getExitDir() {
		assert isExitDoor();
		return DoorDir.getExitDir(this);
	}

	public ANode getDestNode(DoorDir dir) {
		assert isDoor();
		return doorQueue.dest(dir);
	}

	/**
	 * Get the current set of agents who are in the room
	 *
	 * @return Set of agents
	 */
	public Set<OccAgent> getCurrentUsage() {
		return d_currentUsage;
	}

	/**
	 * @return ANode density in persons/m^2
	 */
	public double getDensity() {
		// Integer over double division. The default NaN area gives NaN, and zero area gives
		// Infinity or NaN.
		return d_numOccupants / d_area;
	}

	/**
	 * Changes the number of people counted as in the room, used for groups in communication radius.
	 *
	 * @param kb
	 * @param occ
	 * @param diff the number of people to add
	 */
	public synchronized void changeCorrespondingOccCount(KB kb, OccAgent occ, int diff) {
		d_correspondingNumOccupants = d_correspondingNumOccupants + diff;
		d_updateMaxCapacity = true;
	}

	/**
	 * Accessing this method is not thread safe; it is not synchronized.
	 */
	public Set<ANode> getActiveDistanceMapDoors() {
		return d_activeDistMapDoors;
	}

	public void addOccSource(OccSource source) {
		if (d_occSources == null) {
			d_occSources = new ArrayList<>();
		}
		d_occSources.add(source);
	}

	public List<OccSource> getOccSources() {
		return d_occSources;
	}

	public Optional<ElevatorLevel> getConnectedElevatorLevel() {
		assert isDoor();
		if (this.doorQueue.getR1() != null && this.doorQueue.getR1().getElevatorLevel() != null) {
			return Optional.of(this.doorQueue.getR1().getElevatorLevel());
		}
		if (this.doorQueue.getR2() != null && this.doorQueue.getR2().getElevatorLevel() != null) {
			return Optional.of(this.doorQueue.getR2().getElevatorLevel());
		}
		return Optional.empty();
	}

	/**
	 * Calculates, if this node is a holding room for some elevator, which doors lead to each elevator
	 * @param elevatorModel
	 */
	public void calcElevatorRestrictions(ElevatorModel elevatorModel) {
		Map<Elevator, Set<ANode>> map = null;
		// only restrict if holding room
		if (getElevatorLevel() == null) {
			for (ANode door : getDoors()) {
				Optional<ElevatorLevel> elevatorLevelOptional = door.getConnectedElevatorLevel();
				if (!elevatorLevelOptional.isPresent()) {
					continue;
				}
				if (map == null) {
					map = new LinkedIdentityHashMap<>();
				}
				map.compute(elevatorLevelOptional.get().getElevator(), (e, v) -> {
					Set<ANode> ret = v;
					if (v == null) {
						ret = new LinkedHashSet<>();
					}
					ret.add(door);
					return ret;
				});
			}
		}
		// Stays null when no door connects to an elevator level.
		d_elevatorRestrictions = map != null ? Collections.unmodifiableMap(map) : null;
	}

	public Map<Elevator, Set<ANode>> getElevatorRestrictions() {
		return d_elevatorRestrictions;
	}

	public boolean isTransportNode() {
		if (getElevatorLevel() != null) {
			return true;
		}
		return false;
	}
	/**
	 * Whether this node is an elevator discharge level
	 */
	public boolean shouldExitTransport() {
		ElevatorLevel e = this.getElevatorLevel();
		if (e != null) {
			return e.isDischargeLevel;
		}
		return false;
	}

	/**
	 * Set the speed modifier. Must be immutable instance of SpeedModifier
	 * @param c
	 * @param updateTris
	 */
	public void setSpeedModifier(KB kb, SpeedModifier c, boolean updateTris) {
		// Equal modifiers are a no-op, so triangles are not updated needlessly.
		if (c.equals(d_speedModifier)) {
			return;
		}
		d_speedModifier = c;
		if (updateTris) {
			updateTriSpeedModifier(kb);
		}
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	public void updateTriSpeedModifier(KB kb) {
		for (Tri t : d_mesh) {
			t.updateSpeedModifier(kb);
		}
	}

	/**
	 * @param capacity
	 */
	public void setCapacity(Capacity capacity) {
		d_capacity = capacity;
	}

	public Capacity getCapacity() {
		return d_capacity;
	}

	/** query capacity to get the max number of occupants in this room and update the maximum occupant limit
	 * (always if forced, else only if it lowers the limit). */
	public void updateMaxOccCount(boolean userCreated) {
		if (d_capacity == null) {
			return;
		}
		int maxOccCount = d_capacity.getMaxOccCount();
		// The limit is set unconditionally when forced. Otherwise it is set only if it lowers or
		// keeps the current limit. Either way it is marked user defined, which enables the
		// capacity door overrides.
		if (userCreated || theUtil.le(maxOccCount, this.getMaxOccupants(), 0.0)) {
			this.setMaxOccupants(maxOccCount, true);
		}
	}

	public Tri.Terrain getTerrain() {
		if (d_mesh.isEmpty()) {
			return null;
		}
		return d_mesh.get(0).terrain;
	}

	/**
	 * Use this to get nearest point of the door. Returns null if this node has no door geometry.
	 *
	 * @param p
	 * @return location
	 */
	public Point3d getNearestLocOnDoor(Point3d p) {
		if (d_doorGeom == null) {
			return null;
		}
		//the second value of the pair is the nearest point on the door
		Pair<WingedEdge, Point3d> result = d_doorGeom.getNearestInfoOnDoor(p);
		if (result == null) {
			return null;
		}
		return result.v2;
	}

	public interface Capacity {

		int getMaxOccCount();

	}

	public static final class Count implements Capacity, Serializable {

		static final long serialVersionUID = 1;

		private final int count;

		public Count(int count) {
			this.count = count;
		}

		@Override
		public int getMaxOccCount() {
			return count;
		}

	}

	public static final class Density implements Capacity, Serializable {

		static final long serialVersionUID = 1;

		private final double density;
		private final ANode node;

		public Density(double density, ANode node) {
			this.density = density;
			this.node = node;
		}

		@Override
		public int getMaxOccCount() {
			return calcMaxOccupants(density, node.getArea());
		}

		public double getDensity() {
			return density;
		}

		static int calcMaxOccupants(double density, double area) {
			if (Double.isInfinite(density)) {
				return Integer.MAX_VALUE;
			}
			// Any finite density admits at least one occupant, even for a tiny area. Infinite
			// density means no limit.
			return Math.max(1, KnownFuncs.maxPersons(area, density));
		}

	}

	public static class DistFldInfo implements Serializable {

		static final long serialVersionUID = 1;

		public final ValueFld dists;
		public final VectorFld maxDistDirs;

		public DistFldInfo(ValueFld dists, VectorFld maxDistDirs) {
			this.dists = dists;
			this.maxDistDirs = maxDistDirs;
		}

	}

	public enum DoorStatus {

		/** The door is currently closed and when it reopens is unknown. */
		CLOSED_UNKNOWN(false),
		/** The door is currently closed and when it reopens is known. */
		CLOSED_KNOWN(false),
		/** The door is currently open. */
		OPEN(true);

		public final boolean open;

		DoorStatus(boolean open) {
			this.open = open;
		}

	}

	static class ConstantVertVals implements Serializable, IntToDoubleFunction {

		private static final long serialVersionUID = 1L;

		public final double val;

		public ConstantVertVals(double val) {
			this.val = val;
		}

		@Override
		public double applyAsDouble(int value) {
			return val;
		}

	}

	/**
	 * The triangulated sub mesh of an ANode, with a search tree and data per vertex.
	 */
	public static class SubMesh implements Serializable {

		static final long serialVersionUID = 1;

		public final ConnectedMesh mesh;
		public final Map<ANode, List<ConnectedMesh$Vertex>> doorVerts;
		public final EdgeData[] triEdgeData;
		public final RTree<ConnectedMesh$Vertex> positionSearch;
		public final VertData[] positionData;

		public SubMesh(NodeUtil$TriangulateResult triResult, RTree<ConnectedMesh$Vertex> positionSearch, VertData[] posData) {
			mesh = triResult.mesh;
			doorVerts = triResult.doorVerts;
			triEdgeData = triResult.triEdgeData;
			this.positionSearch = positionSearch;
			positionData = posData;
		}

		public boolean isBoundaryPosition(int vertId) {
			return positionData[vertId].isBoundary;
		}

		public Tri getPositionTri(int vertId) {
			return positionData[vertId].tri;
		}

	}

	public static class VertData implements Serializable {

		static final long serialVersionUID = 1;

		public final Tri tri;
		public final boolean isBoundary;

		public VertData(Tri tri, boolean isBoundary) {
			this.tri = tri;
			this.isBoundary = isBoundary;
		}

	}
}
