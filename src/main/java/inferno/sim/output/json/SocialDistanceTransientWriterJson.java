/*
 * For each simulation frame, writes one JSON record per active agent: its nearest neighbour and
 * how many neighbours lie within three distance bands; afterwards the records are regrouped by
 * occupant and time. writeFrame runs a parallel pass first. That pass fills per-agent-id neighbour
 * lists, a shared map of pair distances and each agent's nearest neighbour at a finite distance. A
 * second, sequential pass turns this data into ordered maps through the Keys enum. consolidate
 * reads the temporary records back and nests each one under its occupant id and then its time.
 */
package inferno.sim.output.json;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.output.SocialDistanceTransientWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class SocialDistanceTransientWriterJson extends AJsonInfoWriter {
	
	// The maximum distance at which a given agent's neighbours are considered.  
	public static final double SD_TRANSIENT_DETECTION_RADIUS = 3;
	
	public static boolean isWriterEnabled(KB kb) {
        return kb.getParams().social_distance_csv_output;
    }

    public SocialDistanceTransientWriterJson(KB kb) {
        super(kb, true);
    }
    
    @Override
    public void open(double v, Param params) throws IOException {
        getWriter().open(v, new File(params.out_sd_transient_json));
    }
    
    @Override
    public void writeFrame(double tick) {
    	// With no active agents the max below would be empty and maxAgent.get() would throw, so
    	// the frame writes nothing.
    	if (getKb().getActiveAgents().isEmpty()) {
            return;
        }
    	
    	/* We need three distinct maps. 
    	 * 1) OccID -> Neighbours within a set radius.
    	 * 2) Pairs of Agents -> distance
    	 * 3) OccID -> closest other OccID (derived from 1 and 2)
    	 */
    	Mesh mesh = getKb().getMesh();
    	
    	// The highest agent id sets the size of the two id-indexed lists. For example, ids 0, 4
    	// and 7 give lists of length 8, and slots for absent ids stay null.
    	Optional<OccAgent> maxAgent = getKb().getActiveAgents().stream().max(Comparator.comparingInt(OccAgent::getId));
    	ArrayList<List<OccAgent>> nearOccsData = new ArrayList<>(Collections.nCopies(maxAgent.get().getId()+1, null));
    	ArrayList<Optional<OccAgent>> nearestOccData = new ArrayList<>(Collections.nCopies(maxAgent.get().getId()+1, null));
    	// Concurrent, because the parallel tasks write to it. Keys are unordered pairs, so (a,b)
    	// and (b,a) share one entry, and computeIfAbsent lets the first visitor of a pair supply
    	// its distance.
    	ConcurrentHashMap<UnorderedPair<OccAgent, OccAgent>, Double> distData = new ConcurrentHashMap<>(getKb().getActiveAgents().size(), 0.75f, Runtime.getRuntime().availableProcessors());
    	
    	// Each task sets only its own agent's slot in nearOccsData and nearestOccData.
    	getKb().getActiveAgents().parallelStream().forEach(ai -> {
    		// Find Neighbours of the complete set:
    		List<OccAgent> nearOccs = getKb().findOccs(new BoundingSphere(ai.getPos(), SD_TRANSIENT_DETECTION_RADIUS), OccLocator.exclude(ai, Filters.acceptAll()), true);
    		// The neighbour list excludes ai itself and covers a sphere of the detection radius
    		// around ai's position.
    		nearOccsData.set(ai.getId(), nearOccs);
    		
    		// Calculate distances per neighbour:
    		for(OccAgent n1i : nearOccs) {
    			// getSocialDistance receives the detection radius as well. Non-finite results stay
    			// in the map but are skipped when picking the nearest neighbour.
    			distData.computeIfAbsent(new UnorderedPair<OccAgent, OccAgent>(ai, n1i), uPair -> 
    					SocialDistanceTransientWriter.getSocialDistance(mesh, ai, n1i, SD_TRANSIENT_DETECTION_RADIUS));
    		}	
    		
    		// Find Nearest occ from above data:
            Optional<OccAgent> nearestOcc = nearOccs.stream()
            		.filter(n -> Double.isFinite( distData.get(new UnorderedPair<>(ai, n)) ))
            		.min(Comparator.comparingDouble(n -> {
       				 return distData.get(new UnorderedPair<>(ai, n));
       				}));
            
            // Empty when there are no neighbours or none has a finite distance; CLOSEST then
            // writes "None".
            nearestOccData.set(ai.getId(), nearestOcc);
    	});
    	
    	// Runs only after the parallel pass has finished, so every active agent's slot has been
    	// filled before it is read here.
    	getKb().getActiveAgents().stream().forEach(ai -> {
    		LinkedHashMap<String, Object> data = new LinkedHashMap<>();
    		Optional<OccAgent> nearestOcc = nearestOccData.get(ai.getId());
    		// Every agent's SocialDistanceData shares the same three collections; only
    		// d_nearestOcc differs.
    		SocialDistanceData sddata = new SocialDistanceData(distData, nearestOccData, nearOccsData, nearestOcc);
    		
    		// values() follows declaration order and the LinkedHashMap keeps it, so fields come
    		// out as time, id, name, groupId, closest, occsWithin.
    		for(Keys key : Keys.values()) {
            	Object value = key.apply(getKb(), ai, sddata);
            	data.put(key.toString(), value);
            }
            
            getWriter().add(data);
    	});
    }
    
    @Override
    public void consolidate() {
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();
        List<Map<String,Object>> tmpData = getWriter().readTempJsonData();

        for(Map<String, Object> map : tmpData) {
            // Time and id are taken out of the record and used as nesting keys. A record with id
            // "7" ends up under data["7"][time text], holding only its remaining fields.
            String timeID = String.valueOf(map.get(Keys.TIME.toString()));
            map.remove(Keys.TIME.toString());
            // The cast relies on the ID formatter always writing a String.
            String occ_id = (String) map.get(Keys.ID.toString());
            map.remove(Keys.ID.toString());
            theUtil.mapPutSubObject(data, occ_id, timeID, map);
        }

        getWriter().add(data);
    }
    
    /**
     * Uses plain straight-line distance between positions, not getSocialDistance, and the bound is
     * inclusive.
     */
    static ArrayList<OccAgent> filterToDist(OccAgent ai, List<OccAgent> nearOccs, double dist) {
    	ArrayList<OccAgent> filtered = new ArrayList<>();
    	
    	Point3d p1 = ai.getPos();
    	
    	for(OccAgent n2 : nearOccs) {
    		if(p1.distance(n2.getPos()) <= dist) {
    			filtered.add(n2);
    		}
    	}
    	
    	return filtered;
    }

    /**
     * Carries one frame's computed data into the Keys formatters.
     */
    static class SocialDistanceData {
    	public ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> d_distmap;
    	public List<Optional<OccAgent>> d_nearestOccData;
    	public List<List<OccAgent>> d_nearOccsData;
    	public Optional<OccAgent> d_nearestOcc;
    	
    	SocialDistanceData(ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distmap, List<Optional<OccAgent>> nearestOccData, List<List<OccAgent>> nearOccsData, Optional<OccAgent> nearestOcc) {
    		this.d_distmap = distmap;
    		this.d_nearestOccData = nearestOccData;
    		this.d_nearOccsData = nearOccsData;
    		this.d_nearestOcc = nearestOcc;
    	}
    }
    
    /**
     * Each constant pairs a JSON field name with a formatter that receives the KB, the agent and
     * the frame data.
     */
    enum Keys {

    	TIME("time", (window, ai, sd) -> {
    				// Every record in a frame gets the same current simulation time.
    				return window.getCurrentSimTime();
    			}),
        ID("id", (window, ai, sd) -> {
        	// Uses the occupant's id, not the OccAgent id that indexes the frame lists.
        	return String.valueOf(ai.getOcc().getId());
        }),
        NAME("name", (window, ai, sd) -> {
        	return ai.getOcc().name;
        }),
    	OCC_GROUP_ID("groupId", (window, ai, sd) -> {
    		String groupId;
			if (ai.getOcc().occupantGroup != null) {
			    groupId = String.valueOf(ai.getOcc().occupantGroup.getID());
			} else {
			    // Agents without an occupant group get the text "None" instead of null.
			    groupId = "None";
			}
			return groupId;
    	}),
        CLOSEST("closest", (window, ai, sd) -> {
            Object closest;
            if (sd.d_nearestOcc.isPresent()) {
            	Map<String, Object> closestMap = new LinkedHashMap<>();
                closestMap.put("id", String.valueOf(sd.d_nearestOcc.get().getOcc().getId())) ;
                closestMap.put("name", sd.d_nearestOcc.get().getName());
                // The distance comes from the pair map and is formatted to 3 decimals; a present
                // nearest neighbour was filtered to have a finite entry.
                closestMap.put("distance", AJsonInfoWriter.formatDouble(sd.d_distmap.get(new UnorderedPair<>(ai, sd.d_nearestOcc.get())), 3));
                closest = closestMap;
            } else {
                closest = "None";
            }
            return closest;
        }),
        OCCS_WITHIN("occsWithin", (window, ai, sd) -> {
        	Map<String, Object> occsWithinMap = new LinkedHashMap<>();
        	
        	List<OccAgent> nearOccs = sd.d_nearOccsData.get(ai.getId());
        	// The radius of 3 is split into cumulative bands at 1, 2 and 3, so their keys read
        	// "1.0", "2.0" and "3.0". Each band's count includes the agents in the smaller bands.
        	List<OccAgent> filteredOccs1 = filterToDist(ai, nearOccs, SD_TRANSIENT_DETECTION_RADIUS/3.0);
        	List<OccAgent> filteredOccs2 = filterToDist(ai, nearOccs, SD_TRANSIENT_DETECTION_RADIUS*2.0/3.0);
        	List<OccAgent> filteredOccs3 = filterToDist(ai, nearOccs, SD_TRANSIENT_DETECTION_RADIUS);
        	
        	theUtil.mapPutSubObject(occsWithinMap, String.valueOf(SD_TRANSIENT_DETECTION_RADIUS/3.0), "count", filteredOccs1.size());
        	theUtil.mapPutSubObject(occsWithinMap, String.valueOf(SD_TRANSIENT_DETECTION_RADIUS/3.0), "ids", filteredOccs1.stream().map(a -> String.valueOf(a.getOcc().getId())).collect(Collectors.toList()) );
        	
        	theUtil.mapPutSubObject(occsWithinMap, String.valueOf(SD_TRANSIENT_DETECTION_RADIUS*2.0/3.0), "count", filteredOccs2.size());
        	theUtil.mapPutSubObject(occsWithinMap, String.valueOf(SD_TRANSIENT_DETECTION_RADIUS*2.0/3.0), "ids", filteredOccs2.stream().map(a -> String.valueOf(a.getOcc().getId())).collect(Collectors.toList()) );
        	
        	theUtil.mapPutSubObject(occsWithinMap, String.valueOf(SD_TRANSIENT_DETECTION_RADIUS), "count", filteredOccs3.size());
        	theUtil.mapPutSubObject(occsWithinMap, String.valueOf(SD_TRANSIENT_DETECTION_RADIUS), "ids", filteredOccs3.stream().map(a -> String.valueOf(a.getOcc().getId())).collect(Collectors.toList()) );
        	
        	return occsWithinMap;
        });

        private String key;
        private TriFunction<KB, OccAgent, SocialDistanceData, Object> formatter;

        Keys(String key, TriFunction<KB, OccAgent, SocialDistanceData, Object> formatter) {
            this.key = key;
            this.formatter = formatter;
        }

        public Object apply(KB window, OccAgent ai, SocialDistanceData sd) {
            return formatter.apply(window, ai, sd);
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
