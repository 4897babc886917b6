/*
 * Occupant predicates that can be written to and read back from JSON. Each InputFileInfo constant
 * pairs a "type" key with a writer and a parser. findType picks the constant from a JSON object's
 * "type" field. get maps an existing predicate back to its constant, checking the Predicates
 * always-true and always-false forms before IOccFilter. ByTag tests an occupant against a tag set
 * under ANY, ALL or NONE logic.
 */
package inferno.data2;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONObject;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * An interface used as a type label for data loading. After the
 * input file is loaded, this interface can be discarded for an equivalent
 * predicate on occupants.
 *
 */
public interface IOccFilter extends Predicate<Occupant>{
	
	public static final String ACCEPT_ALL_KEY = "accept_all";
	public static final String REJECT_ALL_KEY = "reject_all";

	public interface ToJson<T extends Predicate<Occupant>> {
		JSONObject get(T flt);
	}
	public interface FromJson<T extends Predicate<Occupant>> {
		T get(JSONObject jso, Function<String,Tag> tag_fn);
	}
	
	public static enum InputFileInfo{
		BY_TAG("by_tag",
				(ByTag flt)->{
					// Starts from the {"type":"by_tag"} object and adds the lower-cased logic and
					// the tag names in set order, e.g.
					// {"type":"by_tag","logic":"any","tags":["a","b"]}.
					final var jso = flt.getInputFileInfo().newJsonObj();
					jso.put("logic", flt.logic.name().toLowerCase());
					final org.json.simple.JSONArray jsa = new org.json.simple.JSONArray();
					for(Tag t: flt.tags){
						jsa.add(t.name);
					}
					jso.put("tags", jsa);
					
					return jso;
				},
				(jso, tag_fn)->{
					// Upper-casing lets "any" and "ANY" both parse; an unrecognized name makes
					// valueOf throw IllegalArgumentException.
					final ByTag.Logic logic = ByTag.Logic.valueOf(jso.get("logic").toString().toUpperCase());
					final org.json.simple.JSONArray jsa = (org.json.simple.JSONArray) jso.get("tags");
					// An empty array yields Collections.emptySet(), and the loop then adds
					// nothing; otherwise a LinkedIdentityHashSet sized to the array is filled with
					// whatever tag_fn returns for each name.
					final Set<Tag> tags = jsa.isEmpty() ? Collections.emptySet()
							:new LinkedIdentityHashSet<>(jsa.size());
					for(final Object o : jsa){
						tags.add(tag_fn.apply(o.toString()));
					}
					return new ByTag(logic, tags);
				}
		),
		/**
		 * Both ignore their arguments; parsing returns the Predicates always-true or always-false
		 * filter, and get() checks for those first, so they are written back under these same
		 * keys.
		 */
		ACCEPT_ALL(ACCEPT_ALL_KEY,
				flt->newJsonObj(ACCEPT_ALL_KEY),
				(a,b)->Predicates.alwaysTrue()),
		REJECT_ALL(REJECT_ALL_KEY,
				flt->newJsonObj(REJECT_ALL_KEY),
				(a,b)->Predicates.alwaysFalse());
		public final String key;
		/**
		 * Kept raw because each constant handles its own filter type; passing a filter of another
		 * type makes the constant's lambda throw ClassCastException, e.g. a non-ByTag given to
		 * BY_TAG.toJson.
		 */
		@SuppressWarnings("rawtypes")
		public final FromJson fromJson;
		@SuppressWarnings("rawtypes")
		public final ToJson toJson;
		@SuppressWarnings("unchecked")
		private <T extends Predicate<Occupant>> InputFileInfo(final String key,
				final ToJson<T> toJson,
				final FromJson<T> fromJson){
			this.key = key;
			this.toJson = toJson;
			this.fromJson = fromJson;
		}
		private static final JSONObject newJsonObj(final String key){
			final var jso = new org.json.simple.JSONObject();
			jso.put("type", key);
			return jso;
		}
		private JSONObject newJsonObj(){
			return newJsonObj(this.key);
		}
		public static InputFileInfo findType(final org.json.simple.JSONObject jso)
				throws IOException{
			// The match ignores case, so "Accept_All" finds ACCEPT_ALL; a missing "type" gives
			// null, which matches no key and also ends in the IOException.
			final String t = (String) jso.get("type");
			var v = Stream.of(values())
					.filter(tt->tt.key.equalsIgnoreCase(t))
					.findFirst();
			if(v.isEmpty())
				throw new IOException(String.format("Unknown target type: %s", t));
			return v.get();
		}
		
		/**
		 * An empty result means the predicate is neither a recognized always-true or always-false
		 * form nor an IOccFilter, so no JSON writer exists for it.
		 */
		public static Optional<InputFileInfo> get(final Predicate<? super Occupant> flt_) {
			if(Predicates.alwaysTrue(flt_)) {
				return Optional.of(ACCEPT_ALL);
			}else if(Predicates.alwaysFalse(flt_)) {
				return Optional.of(REJECT_ALL);
			}
			return (flt_ instanceof IOccFilter)
					? Optional.of(((IOccFilter)flt_).getInputFileInfo())
					: Optional.empty();
		}
	}//END: InputFileInfo enum
	
	/** @return info from which this occupant filter was built */
	InputFileInfo getInputFileInfo();
	/**
	 * Passes this filter to the raw writer of its own constant, which relies on getInputFileInfo
	 * returning the constant made for this class.
	 */
	default JSONObject toJson(){
		return getInputFileInfo().toJson.get(this);
	}
	
	public static class ByTag implements IOccFilter, Serializable{
		private static final long serialVersionUID = 1L;
		public static enum Logic {
			/** true if any given tag matches the given occupant */
			ANY((s,p)->s.anyMatch(p)),
			/** true if all given tags match the given occupant */
			ALL((s,p)->s.allMatch(p)),
			/** true if no given tags match the given occupant */
			NONE((s,p)->s.noneMatch(p));
			public final BiPredicate<Occupant, Set<Tag>> test;
			/**
			 * Wraps each Stream match operation into a test of one occupant against a tag set;
			 * with an empty set, ANY is false while ALL and NONE are true.
			 */
			private Logic(final BiPredicate<Stream<Tag>, Predicate<? super Tag>> tms){
				test = (o_,tgs_)->{
					return tms.test(tgs_.stream(), (tag)->tag.isTagged(o_)); 
				};
			};
		}
		public final Logic logic;
		/**
		 * Stored as passed, so later changes to the caller's set change what test() sees.
		 */
		public final Set<Tag> tags;
		public ByTag(Logic logic, Set<Tag> tags) {
			this.logic = logic;
			this.tags = tags;
		}
		@Override public boolean test(Occupant o) { return logic.test.test(o, tags); }
		@Override public InputFileInfo getInputFileInfo() { return InputFileInfo.BY_TAG; }
		@Override public String toString() {
			return "ByTag [logic=" + logic 
					+ ", tags="
					+ "[" + tags.stream().map(Tag::toString).collect(Collectors.joining(","))+"]"
					+ "]";
		}
	};

}
