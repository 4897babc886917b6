/*
 * Keeps per-update bookkeeping for occupant agents on top of ObjectTracker. beginUpdate finds
 * added and removed agents, gives each agent that boards or switches a vehicle a fresh proxy id
 * from generateOccId while reporting retired ones, then registers the shapes, groups, profiles,
 * behaviors and animation states the agents use, each under a fixed integer id. endUpdate, called
 * with the removed agents, then clears their per-agent maps. Static helpers derive an agent's
 * tracker shape and animation state.
 */
package inferno.sim;

import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;

import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.util.Pair;

public class OccTracker extends ObjectTracker<OccAgent, OccTracker$Changes> {

  static final long serialVersionUID = 1L;

  private final KB d_kb;

  /**
   * Maps each shared object to its id. An id is the map size at insertion, so ids run 0, 1, 2 in
   * insertion order, and nothing here removes entries, so an id never changes.
   */
  private final Map<OccTracker$ITrackerObj, Integer> d_objs;
  /**
   * Keyed by agent identity: the vehicle shape seen at the last beginUpdate, compared by reference
   * to detect boarding, leaving or switching vehicles.
   */
  private final Map<OccAgent, PolygonShape> d_agentVehicleShapes;
  private final Map<OccAgent, Integer> d_vehicleIds;
  /**
   * Anim value history per agent and inVehicle flag; endUpdate removes entries using newly built
   * pairs, which relies on Pair comparing by contents.
   */
  private final Map<Pair<OccAgent, Boolean>, OccTracker$ValueChanges> d_valueChanges;

  public OccTracker(KB kb) {
    d_kb = kb;

    d_objs = new LinkedHashMap<>();
    d_agentVehicleShapes = new IdentityHashMap<>();
    d_vehicleIds = new IdentityHashMap<>();
    d_valueChanges = new HashMap<>();
  }

  public int generateOccId() {
    return d_kb.generateOccId();
  }

  /**
   * Null when the agent has no vehicle.
   */
  public static VehicleBody getVehicleBody(OccAgent occAgent) {
    PolygonShape vehicleShape = getVehicleShape(occAgent);
    return vehicleShape != null ? vehicleShape.vehicleBody : null;
  }

  public static PolygonShape getVehicleShape(OccAgent occAgent) {
    return occAgent.hasVehicle() ? occAgent.getVehicle().getShape() : null;
  }

  public Integer getVehicleId(OccAgent occ) {
    return d_vehicleIds.get(occ);
  }

  /**
   * Returns -1 for an object never registered by getTrackedObjs.
   */
  public int getObjId(OccTracker$ITrackerObj obj) {
    return d_objs.getOrDefault(obj, -1);
  }

  /**
   * For each agent, offers the four shape variants, group, profile, current behavior, on-foot anim
   * info and, when a vehicle is present, in-vehicle anim info; nulls are skipped. With added true,
   * the handler sees only objects first registered here, once each, and runs inside
   * computeIfAbsent, so it must not touch d_objs. With added false, it sees every non-null object,
   * repeats included.
   */
  public void getTrackedObjs(Collection<? extends OccAgent> occs, boolean added, Consumer<OccTracker$ITrackerObj> objHandler) {
    Consumer<OccTracker$ITrackerObj> addObj = obj -> {
      if (obj == null) {
        return;
      }
      d_objs.computeIfAbsent(obj, o -> {
        // Read before insertion, so the first object gets id 0.
        Integer id = d_objs.size();
        if (added) {
          objHandler.accept(o);
        }
        return id;
      });
      if (!added) {
        objHandler.accept(obj);
      }
    };
    for (OccAgent occ : occs) {
      BiConsumer<Boolean, Boolean> addShape = (inVehicle, realistic) -> {
        Pair<OccTracker$ITrackerShape, Boolean> pair = getTrackerShape(occ, inVehicle, realistic);
        @SuppressWarnings("unchecked")
        Consumer<OccTracker$ITrackerObj> objAdder = (Consumer
            <OccTracker$ITrackerObj>)(Consumer<?>)addObj;
        objAdder.accept(pair.v1);
      };
      addShape.accept(false, false);
      addShape.accept(false, true);
      addShape.accept(true, false);
      addShape.accept(true, true);
      Occupant occ1 = occ.getOcc();
      addObj.accept(occ1.occupantGroup != null ? new OccTracker$TrackedGroup(occ1.occupantGroup) : null);
      addObj.accept(occ1.parentProfile != null ? new OccTracker$TrackedProfile(occ1.parentProfile) : null);
      BehaviorSim behavior = getCurrentBehavior(occ1);
      addObj.accept(behavior != null ? new OccTracker$TrackedBehavior(behavior) : null);
      addObj.accept(getTrackedAnimInfo(occ, false));
      addObj.accept(occ.getVehicle() != null ? getTrackedAnimInfo(occ, true) : null);
    }
  }

  /**
   * Top of the behavior stack if the stack is non-empty, otherwise the occupant's base behavior.
   */
  public static BehaviorSim getCurrentBehavior(Occupant occ) {
    return !occ.behaviorStack.isEmpty() ? occ.behaviorStack.peek().behavior : occ.behavior;
  }

  /**
   * Works from the occupant's own body shape. Non-realistic: a cylinder gives a value-compared
   * CylShape with true, and a polygon gives an identity-compared VehicleBodyShape with false.
   * Realistic: off a vehicle and with an avatar, a human model at the origin, or at the polygon
   * body's avatar offset, with true; otherwise a polygon body's non-empty vehicle avatar at its
   * origin with false, or else null. For example, a cylinder body with inVehicle and realistic
   * both true gives (null, false).
   */
  public static Pair<OccTracker$ITrackerShape, Boolean> getTrackerShape(OccAgent occAgent, boolean inVehicle, boolean realistic) {
    IAgentBodyShape bodyShape = occAgent.getOcc().bodyShape;
    if (!realistic) {
      if (bodyShape instanceof CylinderShape) {
        return new Pair<>(new OccTracker$CylShape((CylinderShape)bodyShape), true);
      } else if (bodyShape instanceof PolygonShape) {
        return new Pair<>(new OccTracker$VehicleBodyShape((PolygonShape)bodyShape), false);
      } else {
        assert false;
        return new Pair<>(null, !inVehicle);
      }
    } else {
      if (!inVehicle && occAgent.getOcc().avatar != null) {
        Point3d offset = GeomConstants.PNT3D_ORIGIN;
        if (bodyShape instanceof PolygonShape) {
          offset = ((PolygonShape)bodyShape).vehicleBody.occAvatarOffset;
        }
        return new Pair<>(new OccTracker$RealisticShape(occAgent.getOcc().avatar, offset, true), true);
      } else {
        if (bodyShape instanceof PolygonShape) {
          PolygonShape shape = (PolygonShape)bodyShape;
          if (shape.vehicleBody.avatar != null && !shape.vehicleBody.avatar.isEmpty()) {
            return new Pair<>(new OccTracker$RealisticShape(shape.vehicleBody.avatar, shape.vehicleBody.origin, false), false);
          } else {
            return new Pair<>(null, false);
          }
        } else {
          return new Pair<>(null, !inVehicle);
        }
      }
    }
  }

  /**
   * Keeps one entry per agent and flag, created on the first call; animInfo is replaced only when
   * the new anim info differs, so its t marks when the current state began.
   */
  public OccTracker$ValueChanges updateValueChanges(double t, OccAgent occAgent, boolean inVehicle) {
    OccTracker$ValueChanges vc = d_valueChanges.computeIfAbsent(new Pair<>(occAgent, inVehicle), k -> new OccTracker$ValueChanges());
    vc.animInfo = vc.animInfo.update(t, getTrackedAnimInfo(occAgent, inVehicle));
    return vc;
  }

  public static OccTracker$TrackedAnimInfo getTrackedAnimInfo(OccAgent occAgent, boolean inVehicle) {
    Occupant occ = occAgent.getOcc();
    // Speed in excess of the terrain speed, floored at 0; anything below 1e-2 * 0.4 = 0.004 counts
    // as idling. For example, a velocity length of 1.5 with a terrain speed of 1.5 gives 0, so
    // IDLING.
    double speed = Math.max(0, occ.vel.length() - occ.tri.getSpeedModifier().getTerrainSpeed());
    OccTracker$AnimState state = speed < 1e-2 * 0.4 ? OccTracker$AnimState.IDLING : OccTracker$AnimState.MOVING;
    AgentVehicle veh = occAgent.getVehicle();
    // Riding: the tags come from the vehicle's current animation. With no vehicle and assertions
    // off, control falls through to the on-foot rules.
    if (inVehicle) {
      assert veh != null;
      if (veh != null) {
        return new OccTracker$TrackedAnimInfo(state, veh.getAnim());
      }
    }
    // Occupant tags on the vehicle body override the occupant's own tags, and the state is forced
    // to idling while assisted-evac clients are attached.
    if (veh != null && !veh.getBody().occAnimTags.isEmpty()) {
      boolean needIdle = occAgent.getAssistedEvacClientModule().isPresent() &&
          occAgent.getAssistedEvacClientModule().get().getAttachedAgentsCount() > 0;
      return new OccTracker$TrackedAnimInfo(!needIdle ? state : OccTracker$AnimState.IDLING, veh.getBody().occAnimTags);
    }
    return new OccTracker$TrackedAnimInfo(state, state.idle ? occ.animTagsIdling : occ.animTagsMoving);
  }

  /**
   * Applies the same vehicle-tag rule as getTrackedAnimInfo and returns whether idling is forced
   * along with the tags; the supplier is called only when that rule does not apply.
   */
  public static Pair<Boolean, Set<String>> calcVehicleOccAnim(OccAgent occAgent, Supplier<Set<String>> defaultAnimTags) {
    AgentVehicle veh = occAgent.getVehicle();
    if (veh != null && !veh.getBody().occAnimTags.isEmpty()) {
      boolean needIdle = occAgent.getAssistedEvacClientModule().isPresent() &&
          occAgent.getAssistedEvacClientModule().get().getAttachedAgentsCount() > 0;
      return new Pair<>(needIdle, veh.getBody().occAnimTags);
    } else {
      return new Pair<>(false, defaultAnimTags.get());
    }
  }

  @Override
  public OccTracker$Changes beginUpdate(Collection<? extends OccAgent> occs,
                                       Collection<OccAgent> adds, Collection<OccAgent> removes) {
    // Agents that are done and flagged removeWhenFinished are passed as the removal test.
    getAddsAndRemoves(occs, adds, removes, occ -> occ.isDone() && occ.getOcc().removeWhenFinished);

    OccTracker$Changes changes = new OccTracker$Changes();
    for (OccAgent occ : occs) {
      PolygonShape vehicleShape = getVehicleShape(occ);
      PolygonShape existShape = d_agentVehicleShapes.get(occ);
      // Reference comparison. A changed shape retires the old proxy id and, if the agent still
      // rides a vehicle, draws a new one. For example, switching vehicles reports one removal and
      // one addition, while leaving a vehicle reports only the removal.
      if (vehicleShape != existShape) {
        if (existShape != null) {
          Integer existVehProxy = d_vehicleIds.remove(occ);
          assert(existVehProxy != null);
          changes.removedVehicleProxies.add(new Pair<>(occ, existVehProxy));
        }
        if (vehicleShape != null) {
          int newProxy = generateOccId();
          d_vehicleIds.put(occ, newProxy);
          changes.addedVehicleProxies.add(new Pair<>(occ, newProxy));
          d_agentVehicleShapes.put(occ, vehicleShape);
        } else {
          d_agentVehicleShapes.remove(occ);
        }
      }
    }
    // Removed agents report their proxy id here, but the maps keep it until endUpdate.
    for (OccAgent occ : removes) {
      Integer vehProxy = getVehicleId(occ);
      if (vehProxy != null) {
        changes.removedVehicleProxies.add(new Pair<>(occ, vehProxy));
      }
    }

    // Only objects not registered in an earlier update are reported as added.
    getTrackedObjs(occs, true, changes.addedTrackedObjs::add);
    return changes;
  }

  @Override
  public void endUpdate(Collection<? extends OccAgent> removes) {
    super.endUpdate(removes);
    // Drops the removed agents' proxy ids and shapes, then both inVehicle entries of their value
    // histories.
    d_vehicleIds.keySet().removeAll(removes);
    d_agentVehicleShapes.keySet().removeAll(removes);
    for (OccAgent occ : removes) {
      d_valueChanges.remove(new Pair<>(occ, true));
      d_valueChanges.remove(new Pair<>(occ, false));
    }
  }

  public Set<OccAgent> getOccs() {
    return getObjs();
  }
}
