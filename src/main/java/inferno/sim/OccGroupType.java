/*
 * Collects agents that ask to join a group of this type and places them in groups in two stages.
 * On each update, pending agents first fill existing groups that are not yet ready, and the rest
 * are clustered with a size-constrained k-means, each cluster becoming a new OccGroup registered
 * with the KB. Pending agents wait in newDynamicMembers between updates; update and
 * joinDynamically are synchronized because both touch that list. With restrictRoom set, agents and
 * open groups are partitioned by the node their occupant is currently on. OpenGroups holds groups
 * that are not yet ready and drops ready ones at the start of each pass.
 */
package inferno.sim;

import inferno.data2.ANode;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.jscience.physics.units.Unit;

import thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import thunderheadeng.util.stat.ICurve;

public class OccGroupType implements IOccGroup, Serializable
{
 static final long serialVersionUID=1L;
 private final int groupTypeID;
 public final String groupTypeName;
 public BehaviorSim behavior;
 public final double maxDistance;
 public final double slowdownTime;
 private Random rnd;
 public final Map<OccProfileSim,GroupCreationData> profileMap;
 private final boolean useProfileDist;
 public final OccProfileSim leaderProfile;
 private Integer       oldMembersHash=null;
 /**
  * Whether or not newly created groups must have a leader. Existing groups may still not have a leader (check {@link OccGroup#isReady()})
  */
 public final boolean requiresLeader;
 /**
  * Whether or not newly created groups require social distancing.
  */
 public final boolean respectSocialDist;
 public final ICurve minNumberOfMembers;
 public final ICurve prefNumberOfMembers;
 /**
  * Whether groups may be created with their minimum instead of their preferred number of members.
  */
 public final boolean allowSmallerGroups;
 public final boolean useExactDistCalc; 
 public final double heightMultiplier;
 /**
  * Whether or not to restrict groups to 1 room.
  */
 public final boolean restrictRoom;
 
 private List<OccAgent> newDynamicMembers=new ArrayList<>();
 private OpenGroups openGroups;
 
 private Color color;
 public final boolean isNoGroupType;
 
 public OccGroupType(int id, String name, double maxDist, double slowdownTime, boolean reqLeader, ICurve min, ICurve pref, boolean allowSmaller, boolean useExactDistCalc, double heightMult, boolean useProfileDist, Map<OccProfileSim,GroupCreationData> profileMap, OccProfileSim leaderProfile, boolean restrictRoom, Color color, boolean isNoGroupType, boolean respectSocialDist)
 {
  groupTypeID=id; groupTypeName=name; maxDistance=maxDist; this.slowdownTime=slowdownTime; requiresLeader=reqLeader; this.minNumberOfMembers=min; this.prefNumberOfMembers=pref; this.allowSmallerGroups=allowSmaller; this.useExactDistCalc=useExactDistCalc; this.heightMultiplier=heightMult;
  this.useProfileDist=useProfileDist; this.profileMap=profileMap; this.leaderProfile=leaderProfile; this.restrictRoom=restrictRoom;
  openGroups=new OpenGroups(restrictRoom);
  rnd=new Random();
  // The fixed seed makes group colors and the clustering's random choices repeat from run to run
  // for the same inputs.
  rnd.setSeed(1);
  this.color=color; this.isNoGroupType=isNoGroupType;
  this.respectSocialDist=respectSocialDist;
 }
 
 @Override
 public synchronized void update(KB kb)
 {
  if(isNoGroupType) return;
  cluster(kb);
 }
 
 @Override
 public synchronized void joinDynamically(OccAgent agent)
 {
  newDynamicMembers.add(agent);
 }
 
 private void cluster(KB kb)
 {
  // Orders pending agents by ascending occupant priority; signum before the int cast keeps
  // fractional differences such as 0.3 from truncating to 0 and comparing as equal.
  newDynamicMembers.sort((a,b)->((int)Math.signum(a.getOcc().priority-b.getOcc().priority)));
  LinkedList<OccAgent> membersCopy=new LinkedList<>(newDynamicMembers);
  openGroups.update();
  Map<ANode,LinkedList<OccAgent>> roomMap=new LinkedHashMap<>();
  if(restrictRoom)
   membersCopy.forEach((a)->roomMap.compute(a.getOcc().curNode, (r,list)->{list=(list==null)?new LinkedList<>():list; list.add(a); return list;}));
  // A null room makes OpenGroups.getIterator return the flat set used when rooms are not
  // restricted.
  if(!restrictRoom) assignToOpenGroups(kb,membersCopy,null);
  else
  {
   for(ANode node: roomMap.keySet())
   {
    assignToOpenGroups(kb,roomMap.get(node),node);
   }
  }
  // assignToOpenGroups polls joined agents out of membersCopy, so retaining only membersCopy drops
  // the agents that just joined an open group.
  if(!restrictRoom) newDynamicMembers.retainAll(membersCopy);
  //re-cluster only when the pending members changed since the last pass
  int membersHash=membersCopy.hashCode();
  // When the hash is unchanged, the leftover agents simply stay pending in newDynamicMembers. When
  // it changes, the list is cleared and clusterKMeans puts back only the agents it could not
  // cluster.
  if(oldMembersHash==null || oldMembersHash.intValue()!=membersHash)
  {
   oldMembersHash=membersHash;
   newDynamicMembers.clear();
   if(!restrictRoom) clusterKMeans(kb,membersCopy);
   else for(ANode room: roomMap.keySet()) clusterKMeans(kb,roomMap.get(room));
  }
 }
 
 private void assignToOpenGroups(KB kb, LinkedList<OccAgent> newMembers, ANode room)
 {
  Iterator<OccGroup> groupIter=openGroups.getIterator(room);
  // A room with no entry in the open-group map yields null, so none of its agents are placed in an
  // existing group.
  if(groupIter==null) return;
  while(groupIter.hasNext())
  {
   OccGroup g=groupIter.next();
   List<OccAgent> notJoined=new ArrayList<>();
   // Each polled agent is tried once against this group. Rejected agents are appended back after
   // the loop, so the next open group sees them; the group stops taking agents as soon as it is
   // ready.
   while(!g.isReady() && !newMembers.isEmpty())
   {
    OccAgent a=newMembers.poll();
    if(g.canJoin(a))
    {
     a.getOcc().occupantGroup=g;
     g.joinInstantly(kb,a);
     // The first joining agent whose profile matches the group's leader profile becomes leader if
     // the group has none yet.
     if(g.leaderProfile!=null && !g.hasLeader() && g.leaderProfile==a.getOcc().parentProfile)
     {
      a.getOcc().isGroupLeader=true;
      g.setLeader(a);
     }
    }
    else
     notJoined.add(a);
   }
   newMembers.addAll(notJoined);
  }
 }
 
 private void clusterKMeans(KB kb, List<OccAgent> newMembers)
 {
  if(newMembers.isEmpty()) return;
  SizeConstrainedKMeans kMeans=new SizeConstrainedKMeans(kb,newMembers,minNumberOfMembers,prefNumberOfMembers,allowSmallerGroups,useExactDistCalc,heightMultiplier,rnd,useProfileDist,profileMap);
  SizeConstrainedKMeans.ClusteringResult result=kMeans.cluster();
  Set<SizeConstrainedKMeans.Cluster> clusters=result.clusters;
  // Agents the k-means could not place are queued again for the next update.
  newDynamicMembers.addAll(result.unClusteredOccs);
  Set<OccGroup> newGroups=new LinkedHashSet<>();
  // New group ids continue from the KB's current group count; with 5 groups already present, three
  // clusters get ids 5, 6 and 7.
  int gid=kb.getOccupantGroups().size();
  for(SizeConstrainedKMeans.Cluster cluster: clusters)
  {
   OccGroup newGroup=createGroup(cluster,kb,gid++);
   // Groups that are not ready yet stay open so later joiners can fill them through
   // assignToOpenGroups.
   if(!newGroup.isReady()) openGroups.add(newGroup);
   newGroups.add(newGroup);
  }
  kb.addOccupantGroups(newGroups);
 }
 
 private OccGroup createGroup(SizeConstrainedKMeans.Cluster cluster, KB kb, int gid)
 {
  List<OccAgent> members=cluster.getMembers();
  //create group
  Map<OccProfileSim,Integer> minSizeMap=null;
  Map<OccProfileSim,Integer> prefSizeMap=null;
  Integer prefSize=null;
  // Without profile distribution, the group gets a single target size: the cluster's minimum if
  // smaller groups are allowed, otherwise its preferred size. With it, each profile gets its own
  // minimum, chosen the same way from that profile's flag, and its own preferred count.
  if(!useProfileDist)
   prefSize=(allowSmallerGroups)?cluster.getMinSize():cluster.getPrefSize();
  else
  {
   minSizeMap=new LinkedHashMap<>();
   prefSizeMap=new LinkedHashMap<>();
   for(OccProfileSim profile: cluster.profileMap.keySet())
   {
    SizeConstrainedKMeans.ClusterProfileData data=cluster.profileMap.get(profile);
    minSizeMap.put(profile,(data.allowSmallerGroups)?data.minNumberOfMembers:data.prefNumberOfMembers);
    prefSizeMap.put(profile,data.prefNumberOfMembers);
   }
  }
  Color groupColor=new Color(rnd.nextInt(256),rnd.nextInt(256),rnd.nextInt(256));
  OccGroup newGroup=new OccGroup(gid,"",maxDistance,slowdownTime,requiresLeader,respectSocialDist,prefSize,minSizeMap,prefSizeMap,leaderProfile,groupColor,this.color);
  newGroup.type=this;
  // If no member qualifies as leader, the group is still created, just without a leader.
  if(requiresLeader)
  {
   OccAgent leader=findLeader(members,kb);
   if(leader!=null)
   {
    leader.getOcc().isGroupLeader=true;
    newGroup.setLeader(leader);
   }
  }
  for(OccAgent a: members)
  {
   a.getOcc().occupantGroup=newGroup;
   newGroup.joinDynamically(a);
  }
  newGroup.update(kb);
  return newGroup;
 }
 
 /**
  * Builds a memberless group whose size comes from sampling the size curves with rnd, and
  * registers it with the KB immediately. In profile mode each profile's preferred count is
  * rounded, and profiles rounding to 0 or less are left out. For example, samples of 2.4 and 0.4
  * give one entry of 2 and a total size of 2. The same map is passed as both minimum and preferred
  * sizes.
  */
 public OccGroup createEmptyGroup(KB kb)
 {
  OccGroup newGroup;
  Color groupColor=new Color(rnd.nextInt(256),rnd.nextInt(256),rnd.nextInt(256));
  if(useProfileDist)
  {
   int size=0;
   Map<OccProfileSim,Integer> prefSizeMap=new LinkedIdentityHashMap();
   for(OccProfileSim profile: profileMap.keySet())
   {
    int pref=(int)Math.round(profileMap.get(profile).prefNumberOfMembers.getValue(rnd).getValue(Unit.ONE));
    if(pref>0)
    {
     size+=pref;
     prefSizeMap.put(profile,pref);
    }
   }
   newGroup=new OccGroup(kb.getOccupantGroups().size(),"",maxDistance,slowdownTime,requiresLeader,respectSocialDist,size,prefSizeMap,prefSizeMap,leaderProfile,groupColor,this.color);
  }
  else
  {
   int pref=(int)Math.round(prefNumberOfMembers.getValue(rnd).getValue(Unit.ONE));
   newGroup=new OccGroup(kb.getOccupantGroups().size(),"",maxDistance,slowdownTime,requiresLeader,respectSocialDist,groupColor,this.color);
   //use the preferred size as the minimum size
   newGroup.setMinSize(pref);
  }
  newGroup.type=this;
  kb.addOccupantGroups(Collections.singleton(newGroup));
  return newGroup;
 }
 
 //the eligible member with the highest priority becomes the leader
 private OccAgent findLeader(List<OccAgent> members, KB kb)
 {
  // Starting at -Double.MAX_VALUE lets any finite priority win. The strict comparison keeps the
  // first member among ties, and the method returns null when no member has the required leader
  // profile.
  OccAgent leader=null;
  double maxP=-Double.MAX_VALUE;
  for(OccAgent a: members)
   if(a.getPriority(kb)>maxP && (leaderProfile==null || a.getOcc().parentProfile==leaderProfile))
   {
    leader=a;
    maxP=a.getPriority(kb);
   }
  return leader;
 }
 
 @Override public int getID() {return groupTypeID;}
 @Override public boolean requiresLeader() {return requiresLeader;}
 @Override public boolean respectSocialDist() {return respectSocialDist;}
 @Override public BehaviorSim getBehavior() {return behavior;}
 @Override public double getMaxDistance() {return maxDistance;}
 /**
  * The current maximum distance is always the fixed maxDistance for a group type.
  */
 @Override public double getCurrentMaxDist() {return maxDistance;}
 @Override public double getSlowdownTime() {return slowdownTime;}
 @Override public Color getColor() {return color;}
 
 /**
  * Per-profile size settings. createEmptyGroup samples prefNumberOfMembers from it, and the whole
  * map is handed to SizeConstrainedKMeans.
  */
 public static class GroupCreationData implements Serializable
 {
  static final long serialVersionUID=1L;
  public final ICurve prefNumberOfMembers;
  public final boolean allowSmallerGroups;
  public final ICurve minNumberOfMembers;
  
  public GroupCreationData(ICurve pref, boolean allowSmaller, ICurve min)
  {
   prefNumberOfMembers=pref; allowSmallerGroups=allowSmaller; minNumberOfMembers=min;
  }
 }
 
 public static class OpenGroups implements Serializable
 {
  static final long serialVersionUID=1L;
  /**
   * Used when {@code restrictRoom==false} to hold all currently open groups.
   */
  public final Set<OccGroup> openGroups;
  /**
   * Used when {@code restrictRoom==true} to hold currently open groups by room.
   */
  public final LinkedHashMap<ANode,Set<OccGroup>> openGroupsMap;
  private final boolean restrictRoom;
  
  public OpenGroups(boolean restrictRoom)
  {
   this.restrictRoom=restrictRoom;
   // Exactly one of the two collections is non-null, depending on restrictRoom.
   if(!restrictRoom) {openGroups=new LinkedHashSet<>(); openGroupsMap=null;}
   else {openGroups=null; openGroupsMap=new LinkedHashMap<>();}
  }
  
  public void add(OccGroup g)
  {
   if(!restrictRoom)
    openGroups.add(g);
   else
   {
    // A group's room is the current node of its first member at the moment it is added, so the
    // group must already have at least one member.
    ANode r=g.getMembers().iterator().next().getOcc().curNode;
    openGroupsMap.compute(r,(rr,list)->{list=(list!=null)?list:new LinkedHashSet<>(); list.add(g); return list;});
   }
  }
  
  final void update()
  {
   // Ready groups are collected first and removed afterwards, so the set is not modified while it
   // is being iterated. Room entries whose sets become empty stay in the map.
   Consumer<Set<OccGroup>> remover=(prevMembers)->
   {
    List<OccGroup> readyGroups=new ArrayList<>();
    for(OccGroup g: prevMembers) if(g.isReady()) readyGroups.add(g);
    prevMembers.removeAll(readyGroups);
   };
   if(!restrictRoom) remover.accept(openGroups);
   else for(ANode room: openGroupsMap.keySet()) remover.accept(openGroupsMap.get(room));
  }
  
  public Iterator<OccGroup> getIterator(ANode targetRoom)
  {
   // Callers pass null only in non-room mode; for an unknown room the method returns null rather
   // than an empty iterator.
   if(targetRoom==null) return openGroups.iterator();
   else if(openGroupsMap.containsKey(targetRoom)) return openGroupsMap.get(targetRoom).iterator();
   else return null;
  }
 }
}
