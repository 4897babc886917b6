/*
 * Supplies occupant agents with a target point source and checks later whether that source is
 * still their target. Three implementations exist: a tag-based supplier that picks among other
 * live agents matching a set of tags, a singleton that follows the agent's current attractor, and
 * a supplier bound to one agent id. A caller gets an ITpSource from get, then on later steps asks
 * isTarget whether it still holds and getIsFutureTarget whether waiting could make it one again,
 * while getHasMoreTargets says whether any target may still appear. InputFileInfo ties each
 * implementation to a JSON "type" key and a pair of converters; toJson dispatches through
 * getInputFileInfo, and findType selects the reader.
 */
package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.Tag;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.MultiPointGoal;
import inferno.sim.path.PathGen.PointGoal;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.ITpSource.AgentTpSource;
import inferno.sim.steering.ITpSource.AttractorSource;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadPredicate;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

public interface ITargetPtSupplier
{
    /**
     * Shared alias for the single CurrentAttractorSupplier instance, so callers need not reach
     * into the nested class.
     */
    CurrentAttractorSupplier CURRENT_ATTRACTOR_SUPPLIER = CurrentAttractorSupplier.INSTANCE;

    /**
     * Indicates whether there are ANY agents of interest, not necessarily this agent
     */
    public boolean getHasMoreTargets(KB kb, OccAgent agent);

    /**
     * Get the target point source for this particular agent,
     * or null if none is currently available
     */
    ITpSource get(KB kb, OccAgent agent);

    /**
     * Given the point this supplier gave us, is it currently agent's target?
     */
    boolean isTarget(KB kb, OccAgent agent, ITpSource candidate);

    /** 
     * is it possible that there will be another target here in the future (but not right now)?
     * does not check whether candidate actually is agent's target
     */
    public boolean getIsFutureTarget(KB kb, OccAgent agent, ITpSource candidate);

    InputFileInfo getInputFileInfo();

    default JSONObject toJson()
    {
        InputFileInfo inf = getInputFileInfo();
        // The converter is stored raw, so this call is unchecked; it works because each
        // implementation returns the InputFileInfo whose ToJson lambda expects its own class.
        return inf.toJson.get(this);
    }

    /** 
     * points to an agent based on current occupancy tags of the target agents
     */
    public class BasicTaggedOccSupplier implements ITargetPtSupplier, Serializable
    {
        /**
         * Each preference carries the strategy used when more than one agent qualifies as a
         * target.
         */
        public enum DistancePref
        {
            RANDOM(BasicTaggedOccSupplier.getRandomTarget),
            NEAREST(BasicTaggedOccSupplier.getNearestTarget);

            public final IPickOccupant pickOcc;

            private DistancePref(IPickOccupant pickOcc)
            {
                this.pickOcc = pickOcc;
            }
        }

        /**
         * Given a non-empty list of candidates, returns one that the agent can reach by path, or
         * null when none can be reached.
         */
        interface IPickOccupant
        {
            OccAgent pick(KB kb, OccAgent forWhom, List<OccAgent> targets);
        }

        /**
         * ALL intersects the tag occupancy lists and ANY unions them; getOccs builds the whole
         * candidate set, while isTarget tests a single candidate against the same rule.
         */
        public enum Logic 
        {
            /**
             * Starts from the first tag's live agents and intersects with each later tag,
             * returning early once nothing is left. Example: tag A holds agents {1,2,3}, tag B
             * holds {2,3,4}, and the asking agent is 2; the intersection is {2,3}, and removing
             * self leaves {3}.
             */
            ALL((kb, agent, occTags) -> 
                {
                    // With no tags, the result is empty rather than every agent, so get then
                    // returns null.
                    if(occTags.isEmpty())
                    {
                        return Collections.emptySet();
                    }
                    Set<Integer> result = null; 
                    for(Tag tag : occTags)
                    {
                        // Keeps only ids that still resolve to an agent in the kb and whose agent
                        // is not done.
                        IFilteredCollection<Integer> tmpres = theUtil.filter(
                            tag.getTaggedAgents(), id -> 
                            {
                                OccAgent agt = kb.getAgent(id);
                                return agt != null && !agt.isDone();
                            });
                        
                        if(result == null)
                        {
                            // The copy gives a mutable set for retainAll and keeps the first tag's
                            // order.
                            result = new LinkedHashSet<>(tmpres);
                        }
                        else
                        {
                            result.retainAll(tmpres);
                            if(result.isEmpty())
                            {
                                return Collections.emptySet();
                            }
                        }
                    }
                    // Removing the caller's own id means an agent never picks itself.
                    result.remove(agent.getId());
                    return theUtil.map(result, id -> kb.getAgent(id));
                }, Stream::allMatch),
            /**
             * Same live-agent filtering as ALL, but it unions the lists; the set drops duplicates
             * and keeps them in order of first appearance.
             */
            ANY((kb, agent, occTags) -> 
                {
                    if(occTags.isEmpty())
                    {
                        return Collections.emptySet();
                    }
                    Set<Integer> result = null;
                    for(Tag tag : occTags)
                    {
                        IFilteredCollection<Integer> tmpres = theUtil.filter(
                            tag.getTaggedAgents(), id -> 
                            {
                                OccAgent agt = kb.getAgent(id);
                                return agt != null && !agt.isDone();
                            });
                        if(result == null)
                        {
                            result = new LinkedHashSet<>(tmpres);
                        }
                        else
                        {
                            result.addAll(tmpres);
                        }
                    }
                    result.remove(agent.getId());
                    return theUtil.map(result, id -> kb.getAgent(id));
                }, Stream::anyMatch);
            
            public final TriFunction<KB, OccAgent, Collection<? extends Tag>, Set<? extends OccAgent>> getOccs;
            public final QuadPredicate<KB, OccAgent, Collection<? extends Tag>, OccAgent> isTarget;
            
            private Logic(
                    TriFunction<KB, OccAgent, Collection<? extends Tag>, Set<? extends OccAgent>> getOccs,
                    BiPredicate<Stream<? extends Tag>, Predicate<? super Tag>> tester)
            {
                this.getOccs = getOccs;
                // A candidate qualifies if it is not the asking agent and the tester (allMatch or
                // anyMatch) holds for isTagged over the tags. With an empty tag set, allMatch is
                // true, so ALL accepts any other agent here, while ANY rejects every candidate.
                // Doneness is not checked here; BasicTaggedOccSupplier.isTarget checks it
                // separately.
                this.isTarget = (KB kb, OccAgent forwhom, Collection<? extends Tag> tags, OccAgent candidate) ->
                    {
                        boolean result = forwhom != candidate;
                        if(result)
                        {
                            result = tester.test(tags.stream(),
                                tag -> tag.isTagged(candidate));
                        }
                        return result;
                    };
            }
        }

        private static final long serialVersionUID = 1L;
        
        /**
         * tags used to select the target agents
         */
        public final Set<Tag> tags;
        
        /**
         * must match union or intersection of tag occupancy lists
         */
        public final Logic logic;

        /**
         * what to do when there are multiple candidates
         */
        public final DistancePref distPref;
        
        /**
         * The tag set is stored as given, and equals and hashCode read it directly.
         */
        public BasicTaggedOccSupplier(
                Set<Tag> tags, 
                Logic logic, 
                DistancePref pickWhenMult)
        {
            this.tags = tags;
            this.logic = logic;
            this.distPref = pickWhenMult;
        }

        @Override
        public boolean equals(Object obj) 
        {
            if(obj == this)
            {
                return true;
            }
            if(obj == null || !obj.getClass().equals(this.getClass()))
            {
                return false;
            }
            BasicTaggedOccSupplier other = (BasicTaggedOccSupplier)obj;
            // Suppliers are equal when logic, distance preference and tag set all match; tag set
            // equality follows the set's own equals.
            return other.logic == logic 
                    && other.distPref == distPref
                    && other.tags.equals(tags);
        }
        
        @Override
        public int hashCode() 
        {
            // Mixes a fixed constant into the field hash, so this type's hashes differ from a
            // plain Objects.hash of the same fields.
            return 0x0ef8923a ^ Objects.hash(tags, distPref, logic);
        }    
        
        @Override
        public InputFileInfo getInputFileInfo()
        {
            return InputFileInfo.BASIC_TAGGED_OCC;
        }

        /**
         * Builds the reachability test for path searches: closed triangles are rejected and no
         * extra condition applies.
         */
        private static Predicate<PathChange> getPathFilter(KB kb, OccAgent occ)
        {
            return occ.generatePathFilter(kb, TriFilters.rejectClosed(), Predicates.alwaysTrue(), PathFilterType.POINT_TO_POINT);
        }
        
        /**
         * Draws a random first choice and returns it if a path exists; otherwise shuffles the
         * remaining targets and returns the first reachable one, or null. Each attempt is a full
         * path search, so in the worst case there is one search per candidate. The random source
         * comes from the kb's time-based generator, keyed on the occupant and a fixed seed.
         */
        static final IPickOccupant getRandomTarget = (KB kb, OccAgent forWhom, List<OccAgent> targetsUnsorted) ->
            {
                Random rng = kb.getTimeBasedRandom(forWhom.getOcc(), 17212235719503L);
                Predicate<PathChange> hasPath = getPathFilter(kb, forWhom);
                Function<OccAgent, IPathResult> pathGen = target ->
                    PathGen.getPath(
                            kb.getMesh(), forWhom.getOcc().tri, null, null, forWhom.getPos(), 
                            new PointGoal(target), forWhom.getGeometryRadius(), 
                            Double.MAX_VALUE, hasPath, null);
                // The list must be non-empty, or nextInt would throw; get returns early on an
                // empty candidate set.
                OccAgent firstChoice = targetsUnsorted.get(rng.nextInt(targetsUnsorted.size()));
                IPathResult path1 = pathGen.apply(firstChoice);
                if(path1.isSuccessful())
                {
                    return firstChoice;
                }
                // Collects every target except the first choice, compared by identity.
                List<OccAgent> toshuffle = new ArrayList<>(targetsUnsorted.size() - 1);
                for(OccAgent agt : targetsUnsorted)
                {
                    if(agt != firstChoice)
                    {
                        toshuffle.add(agt);
                    }
                }
                Collections.shuffle(toshuffle, rng);
                return toshuffle.stream()
                    .filter(toshuf -> pathGen.apply(toshuf).isSuccessful())
                    .findFirst()
                    .orElse(null);
        };
        
        /**
         * Runs one path search with every target location as a goal. The search ends at whichever
         * goal it reached, so the path's last point marks the nearest reachable target.
         */
        static final IPickOccupant getNearestTarget = (KB kb, OccAgent forWhom, List<OccAgent> targetsUnsorted) ->
            {
                Predicate<PathChange> hasPath = getPathFilter(kb, forWhom);
                IPathResult canGoAll = PathGen.getPath(
                        kb.getMesh(), forWhom.getOcc().tri, null, null, forWhom.getPos(), 
                        new MultiPointGoal(targetsUnsorted.stream().map(targ -> targ.getLoc()).collect(Collectors.toList())), 
                        forWhom.getGeometryRadius(), 
                        Double.MAX_VALUE, hasPath, null);
                // If no target is reachable, there is nothing to pick.
                if(!canGoAll.isSuccessful())
                {
                    return null;
                }
                List<TriPoint> pts = canGoAll.getPoints();
                assert !pts.isEmpty();
                // The final path point is matched against target locations within a tolerance of
                // 1e-6; if no location matches, null is returned.
                TriPoint clos = pts.get(pts.size()-1);
                return targetsUnsorted.stream()
                    .filter(targ -> targ.getLoc().tolEquals(clos, 1e-6))
                    .findFirst()
                    .orElse(null);
            };
        
        @Override
        public boolean getHasMoreTargets(KB kb, OccAgent agent)
        {
            // True while any active agent other than the caller exists, or while occupant sources
            // may still create agents; tags are not considered here.
            return kb.getActiveAgents().stream().anyMatch(oa -> oa != agent)
                    || !kb.checkOccSourcesFinished();
        }
        
        @Override
        public AgentTpSource get(KB kb, OccAgent agent)
        {
            // Builds candidates by the configured logic, sorts them by id so the pick does not
            // depend on set iteration order, then lets the distance preference choose one.
            Set<? extends OccAgent> possible = logic.getOccs.apply(kb, agent, tags);
            if(possible.isEmpty())
            {
                return null;
            }
            List<OccAgent> possibleUnsorted = new ArrayList<>(possible);
            // make it a  consistent order for any tie-breaking
            possibleUnsorted.sort((a, b) -> Integer.compare(a.getId(), b.getId()));
            OccAgent candidate = distPref.pickOcc.pick(kb, agent, possibleUnsorted);
            // A null pick, meaning no reachable target, also yields null.
            return candidate != null ? new AgentTpSource(candidate) : null;
        }

        @Override
        public boolean isTarget(KB kb, OccAgent agent, ITpSource candidate)
        {
            if(candidate instanceof AgentTpSource)
            {
                AgentTpSource atps = (AgentTpSource)candidate;
                // Only agent sources can qualify; the agent must not be done and must still
                // satisfy the tag logic, which may change as tags are added or removed.
                return !atps.getAgent().isDone() && logic.isTarget.test(kb, agent, tags, atps.getAgent());
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean getIsFutureTarget(KB kb, OccAgent agent, ITpSource candidate)
        {
            if(candidate instanceof AgentTpSource)
            {
                AgentTpSource atps = (AgentTpSource)candidate;
                // Any agent that is not done may become a target again later, whatever its current
                // tags.
                return !atps.getAgent().isDone();
            }
            else
            {
                return false;
            }
        }
    }

    /** 
     * always points to the attractor currently in use
     * for this particular occupant
     */
    public class CurrentAttractorSupplier implements ITargetPtSupplier, Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Single instance; the private constructor stops others from being made.
         */
        public static final CurrentAttractorSupplier INSTANCE = new CurrentAttractorSupplier();
        
        private CurrentAttractorSupplier() {}

        /**
         * Deserialization returns the singleton, so reading this supplier back never creates a
         * second instance and identity checks still hold.
         */
        private Object readResolve() throws ObjectStreamException
        {
            return INSTANCE;
        }    
        
        private Optional<AttractorSim> getCurrAttr(KB kb, OccAgent agent)
        {
            return agent.getAiCore().getAttractorInUse(kb, agent);
        }
        
        @Override
        public AttractorSource get(KB kb, OccAgent agent)
        {
            Optional<AttractorSim> curr = getCurrAttr(kb, agent);
            // An attractor that has no location is treated the same as having no attractor, and
            // null is returned.
            return curr.map(attr -> attr.getLocation() == null ? null : new AttractorSource(attr))
                .orElse(null);
        }

        @Override
        public boolean isTarget(KB kb, OccAgent agent, ITpSource candidate)
        {
            if(candidate instanceof AttractorSource)
            {
                AttractorSource atps = (AttractorSource)candidate;
                // The attractor must still be active in the kb and must be the same instance the
                // agent is using right now.
                return kb.isAttractorActive(atps.attractor)
                    && atps.attractor == getCurrAttr(kb, agent).orElse(null);
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean getIsFutureTarget(KB kb, OccAgent agent,
                ITpSource candidate)
        {
            if(candidate instanceof AttractorSource)
            {
                AttractorSource atps = (AttractorSource)candidate;
                // Being active is enough; whether the agent is using this attractor right now is
                // not checked.
                return kb.isAttractorActive(atps.attractor);
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean getHasMoreTargets(KB kb, OccAgent agent)
        {
            // Always reports that targets may remain, because the agent's attractor can change at
            // any time.
            return true;
        }

        @Override
        public InputFileInfo getInputFileInfo()
        {
            return InputFileInfo.CURRENT_ATTRACTOR;
        }
    }

    public interface FromJson<T extends ITargetPtSupplier>
    {
        T get(JSONObject obj, Function<String, Tag> tagLookup);
    }

    /**
     * Maps each supplier type to its JSON key, its class and its two converters. toJson output
     * always starts from newJsonObj, so the "type" key written out is the one that findType
     * matches on reading.
     */
    public enum InputFileInfo 
    {    
        BASIC_TAGGED_OCC("BasicTaggedOccSupplier",
            BasicTaggedOccSupplier.class,
            supp ->
            {
                JSONObject result = supp.getInputFileInfo().newJsonObj();
                // Logic and distance preference are written by enum name, and tags by name, for
                // lookup on reading.
                result.put("logic", supp.logic.name());
                result.put("distPref", supp.distPref.name());
                JSONArray tags = new JSONArray();
                for(Tag t : supp.tags)
                {
                    tags.add(t.name);
                }
                result.put("tags", tags);
                return result;
            },
            (JSONObject json, Function<String, Tag> tagLookup) ->
            {
                JSONArray tagNames = (JSONArray)json.get("tags");
                // An empty name list gets the immutable empty set, which the loop below never
                // writes to; otherwise an identity set sized to the list is used, so tags are
                // compared by reference.
                Set<Tag> tags = tagNames.isEmpty() 
                    ?  Collections.emptySet()
                    : new LinkedIdentityHashSet<>(tagNames.size());
                for(Object name : tagNames)
                {
                    // Whatever the lookup returns for a name is stored as the tag.
                    Tag tag = tagLookup.apply(name.toString());
                    tags.add(tag);
                }
                return new BasicTaggedOccSupplier(
                    tags,
                    JsonUtil.getEnum(json, "logic", BasicTaggedOccSupplier.Logic.class),
                    JsonUtil.getEnum(json,"distPref", BasicTaggedOccSupplier.DistancePref.class));
            }),
        OCC("OccSupplier",
            OccSupplier.class,
            supp ->
            {
                JSONObject result = supp.getInputFileInfo().newJsonObj();
                // The target is stored only as the agent id, under the "occ" key.
                result.put("occ", supp.d_agentId);
                return result;
            },
            (json, tagLookup) ->
            {
                return new OccSupplier(JsonUtil.getInt(json, "occ"));
            }),
        CURRENT_ATTRACTOR("CurrentAttractor", 
            CurrentAttractorSupplier.class,
            supp -> supp.getInputFileInfo().newJsonObj(),
            (json, tagLookup) -> CurrentAttractorSupplier.INSTANCE);
        
      
        public final String key;
        /**
         * Raw types let the constructor store typed converters for any supplier class in the same
         * fields.
         */
        public final Class clazz;
        public final FromJson fromJson;
        public final ToJson toJson;
        <T extends ITargetPtSupplier> InputFileInfo(String key, Class<T> clazz,
                ToJson<T> toJson, FromJson<T> fromJson)
        {
            this.key = key;
            this.clazz = clazz;
            this.toJson = toJson;
            this.fromJson = fromJson;
        }
        
        private JSONObject newJsonObj()
        {
            JSONObject result = new JSONObject();
            result.put("type", key);
            return result;
        }
        
        /**
         * Matches the "type" value against the keys without regard to case; an unknown value or a
         * missing one (null never matches) throws IOException.
         */
        public static InputFileInfo findType(JSONObject json) throws IOException
        {
            String typestr = (String)json.get("type");
            Optional<InputFileInfo> match = Stream.of(InputFileInfo.values())
                .filter(info -> info.key.equalsIgnoreCase(typestr))
                .findFirst();
            if(match.isEmpty())
            {
                throw new IOException(String.format("Unknown target type: %s", typestr));
            }
            return match.get();
        }
    }

    /**
     * Targets one fixed agent, chosen by id.
     */
    public class OccSupplier implements ITargetPtSupplier, Serializable
    {
        private static final long serialVersionUID = 1L;
        final int d_agentId;
        
        public OccSupplier(int occ)
        {
            this.d_agentId = occ;
        }

        @Override
        public boolean equals(Object obj) 
        {
            if(obj == this)
            {
                return true;
            }
            if(obj == null || !obj.getClass().equals(this.getClass()))
            {
                return false;
            }
            OccSupplier other = (OccSupplier)obj;
            return other.d_agentId == d_agentId;
        }   
        @Override
        public int hashCode() 
        {
            // fairly random literal
            return 0x02bae325 ^ Integer.hashCode(d_agentId);
        }    
        @Override
        public InputFileInfo getInputFileInfo()
        {
            return InputFileInfo.OCC;
        }
        @Override
        public AgentTpSource get(KB kb, OccAgent agent)
        {
            OccAgent targ = kb.getAgent(d_agentId);
            // No source is given while the agent is absent from the kb or already done.
            return targ == null || targ.isDone() ? null : new AgentTpSource(targ);
        }

        @Override
        public boolean getHasMoreTargets(KB kb, OccAgent agent)
        {
            OccAgent targ = kb.getAgent(d_agentId);
            // When the agent exists, targets remain until it is done; when it does not exist, it
            // may still be created, so the answer depends on whether the occupant sources have
            // finished.
            return targ != null 
                    ? !targ.isDone()
                    : !kb.checkOccSourcesFinished();
        }

        @Override
        public boolean isTarget(KB kb, OccAgent agent, ITpSource candidate)
        {
            if(candidate instanceof AgentTpSource)
            {
                AgentTpSource atps = (AgentTpSource)candidate;
                // The candidate must be an agent source for this exact id, and that agent must not
                // be done.
                return atps.getAgent().getId() == d_agentId
                        && !atps.getAgent().isDone();
            }
            else
            {
                return false;
            }
        }

        @Override
        public boolean getIsFutureTarget(KB kb, OccAgent agent, ITpSource candidate)
        {
            // Once the target is no longer current, this supplier never expects it to become one
            // again.
            return false;
        }
    }

    /**
     * Builds a JSON object for a supplier of type T; InputFileInfo stores one for each supplier
     * type.
     */
    public interface ToJson<T extends ITargetPtSupplier>
    {
        JSONObject get(T supp);
    }
}
