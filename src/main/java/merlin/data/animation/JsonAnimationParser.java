/*
 * Turns an animation JSON document into an Animation object. The File entry point parses the text
 * with json-simple and names the animation after the file. The JSONObject entry point reads the
 * first element of "anims", and parseAnimation fills the shared fields before branching on the
 * animation type. Idle animations read their one clip straight from the animation object, while
 * move and pivot animations read a direction list and a "clips" array. Each clip goes through
 * parseBaseClip and then gets its own speed fields. Enum values are looked up through static maps
 * keyed by jsonName, and the JSON objects themselves are also handed to the setExtra setters.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class JsonAnimationParser
{
	//file-level parsers
	public static Animation parseAnimationFile(File file) throws IOException
	{
		// The animation is named from the first element of FilenameManager.splitFilename applied
		// to the file name, never from anything inside the JSON.
		String animName = FilenameManager.splitFilename(file.getName())[0];
		
		try(FileReader reader = new FileReader(file))
		{
			// A ParseException from malformed JSON is rethrown as an IOException below, while
			// IOExceptions from reading or from the overload pass through unwrapped.
			JSONObject root = (JSONObject)new JSONParser().parse(reader);
			return parseAnimationFile(root, animName);
		}
		catch(ParseException ex)
		{
			throw new IOException(ex);
		}
	}
	
	//parses an already-loaded file, using the given name
	public static Animation parseAnimationFile(JSONObject root, String name) throws IOException
	{
		try
		{
			// Only element 0 of "anims" is read. A missing key, an empty array, a bad cast or a
			// malformed uuid string all throw, and the catch below rethrows each as an
			// IOException.
			JSONArray animsArr = (JSONArray)root.get("anims");
			Animation anim = parseAnimation((JSONObject)animsArr.get(0), name);
			// The whole root, "anims" included, is kept as file extras;
			// JsonAnimationWriter.addExtras later skips every key it has already written.
			anim.setExtraFileProps(root);
			return anim;
		}
		//catch all possible exceptions from parsing the animation
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
	
	//animation-level parsers
	private static Animation parseAnimation(JSONObject animData, String name) throws IOException
	{
		Animation anim = new Animation();
		
		anim.setName(name);
		
		// A missing or empty uuid gets a fresh random UUID, so reading such a file twice gives two
		// different ids.
		String uuidStr = (String)animData.getOrDefault("uuid", "");
		anim.setUuid(uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr));
		
		anim.setType(parseAnimType(animData.getOrDefault("type", AnimType.IDLE.toString()).toString()));
		
		anim.setTags(parseTags((JSONArray)animData.getOrDefault("tags", new JSONArray())));
		
		// Only move and pivot record animData as animation extras; for idle, the same object
		// becomes the clip's extras in parseIdleClip instead.
		switch(anim.getType())
		{
			case IDLE -> {anim.setIdleClip(parseIdleClip(animData));}
			case MOVE -> {
				anim.setDirections(parseDirections((JSONArray)animData.getOrDefault("dir", new JSONArray())));
				anim.setMoveClips(parseMoveClips((JSONArray)animData.getOrDefault("clips", new JSONArray())));
				
				anim.setExtraAnimProps(animData);
			}
			case PIVOT -> {
				anim.setDirections(parseDirections((JSONArray)animData.getOrDefault("dir", new JSONArray())));
				anim.setPivotClips(parsePivotClips((JSONArray)animData.getOrDefault("clips", new JSONArray())));
				
				anim.setExtraAnimProps(animData);
			}
		}
		
		return anim;
	}
	
	static final Map<String, AnimType> NAME_TYPE_MAP;
	
	static
	{
		// Collectors.toMap throws IllegalStateException on a duplicate key, so each AnimType
		// jsonName must be distinct or class initialisation fails. The same holds for the other
		// three lookup maps.
		NAME_TYPE_MAP = Arrays.stream(AnimType.values()).collect(Collectors.toMap(at -> at.jsonName, Function.identity()));
	}
	
	private static AnimType parseAnimType(String name)
	{
		return NAME_TYPE_MAP.get(name);
	}
	
	private static Set<String> parseTags(JSONArray tagsArr)
	{
		// Collecting into a HashSet drops duplicates and order, so ["a","a","b"] yields {a, b}.
		return new HashSet<>(JsonUtil.getList(tagsArr, entry -> (String)entry));
	}
	
	static final Map<String, AnimDirection> NAME_DIR_MAP;
	
	static
	{
		NAME_DIR_MAP = Arrays.stream(AnimDirection.values()).collect(Collectors.toMap(ad -> ad.jsonName, Function.identity()));
	}
	
	private static Set<AnimDirection> parseDirections(JSONArray dirsArr)
	{
		Set<AnimDirection> dirs = new HashSet<>();
		
		for(Object entry : dirsArr)
		{
			dirs.add(NAME_DIR_MAP.get((String)entry));
		}
		
		return dirs;
	}
	
	private static IdleAnimationClip parseIdleClip(JSONObject animData)
	{
		IdleAnimationClip clip = new IdleAnimationClip();
		
		// Passing the animation object itself means the idle clip reads the same "uuid" key as the
		// animation, so both share one id when it is present. When it is absent, each draws its
		// own random id.
		parseBaseClip(clip, animData);
		
		clip.setIdlePlayback(parseIdlePlayback(animData.getOrDefault("idlePlayback", IdlePlayback.RANDOMIZE.jsonName).toString()));
		
		clip.setExtraProps(animData);
		
		return clip;
	}
	
	static final Map<String, IdlePlayback> NAME_IDLE_PLAYBACK_MAP;
	
	static
	{
		NAME_IDLE_PLAYBACK_MAP = Arrays.stream(IdlePlayback.values()).collect(Collectors.toMap(ip -> ip.jsonName, Function.identity()));
	}
	
	private static IdlePlayback parseIdlePlayback(String name)
	{
		return NAME_IDLE_PLAYBACK_MAP.get(name);
	}
	
	private static List<MoveAnimationClip> parseMoveClips(JSONArray clipsArr)
	{
		return JsonUtil.getList(clipsArr, entry -> parseMoveClip((JSONObject)entry));
	}
	
	private static MoveAnimationClip parseMoveClip(JSONObject clipData)
	{
		MoveAnimationClip clip = new MoveAnimationClip();
		
		parseBaseClip(clip, clipData);
		
		// When a key is absent, the natural speed falls back to 1.0 m/s and the top speed to
		// positive infinity. Both JSON numbers are taken as m/s.
		clip.setNaturalSpeed(new UnitDouble(JsonUtil.getNum(clipData, "naturalSpeed", 1.0).doubleValue(), SI.METER.divide(SI.SECOND)));
		clip.setTopSpeed(new UnitDouble(JsonUtil.getNum(clipData, "maxSpeed", Double.POSITIVE_INFINITY).doubleValue(), SI.METER.divide(SI.SECOND)));
		
		clip.setExtraProps(clipData);
		
		return clip;
	}
	
	private static List<PivotAnimationClip> parsePivotClips(JSONArray clipsArr)
	{
		return JsonUtil.getList(clipsArr, entry -> parsePivotClip((JSONObject)entry));
	}
	
	private static PivotAnimationClip parsePivotClip(JSONObject clipData)
	{
		PivotAnimationClip clip = new PivotAnimationClip();
		
		parseBaseClip(clip, clipData);
		
		// Same keys and fallbacks as the move clip, but the numbers are read as rad/s.
		clip.setNaturalSpeed(new UnitDouble(JsonUtil.getNum(clipData, "naturalSpeed", 1.0).doubleValue(), SI.RADIAN.divide(SI.SECOND)));
		clip.setTopSpeed(new UnitDouble(JsonUtil.getNum(clipData, "maxSpeed", Double.POSITIVE_INFINITY).doubleValue(), SI.RADIAN.divide(SI.SECOND)));
		
		clip.setExtraProps(clipData);
		
		return clip;
	}
	
	private static void parseBaseClip(AAnimationClip clip, JSONObject clipData)
	{
		String uuidStr = (String)clipData.getOrDefault("uuid", "");
		clip.setUuid(uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr));

		clip.setPath((String)clipData.getOrDefault("path", ""));
		
		clip.setFrameOffset(new UnitDouble(JsonUtil.getNum(clipData, "frameOffset", 0.0).doubleValue(), Unit.ONE));
		
		// Several transform entries are folded into one AnimationTransform, so a file's list of
		// entries is not kept as a list.
		clip.setTransform(parseCombinedTransform((JSONArray)clipData.getOrDefault("transform", new JSONArray())));
		
		clip.setRetargetMode(parseRetargetMode(clipData.getOrDefault("retargetTo", AnimRetargetMode.NONE.jsonName).toString()));
		
		clip.setRetargetSource((String)clipData.getOrDefault("retargetSource", ""));
	}
	
	static final Map<String, AnimRetargetMode> NAME_RETARGET_MODE_MAP;
	
	static
	{
		NAME_RETARGET_MODE_MAP = Arrays.stream(AnimRetargetMode.values()).collect(Collectors.toMap(arm -> arm.jsonName, Function.identity()));
	}
	
	private static AnimRetargetMode parseRetargetMode(String name)
	{
		return NAME_RETARGET_MODE_MAP.get(name);
	}
	
	/**
	 * Scales multiply, rotations compose as quaternions in entry order, translations add, and
	 * entries that are not objects are ignored. An empty array gives scale 1, angle 0 about
	 * (0,0,1) and zero translation.
	 */
	private static AnimationTransform parseCombinedTransform(JSONArray transformArr)
	{
		double scaleFactor = 1;
		// (0,0,0,1) is the identity quaternion, so composition starts from no rotation.
		Quat4d rotateFactor = new Quat4d(0, 0, 0, 1);
		Vector3d translateFactor = new Vector3d();
		
		for(Object entry : transformArr)
		{
			if(entry instanceof JSONObject)
			{
				JSONObject entryObj = (JSONObject)entry;
				
				if(entryObj.containsKey("scale"))
				{
					// Entries with scale 2 and scale 3 give scaleFactor 6.
					scaleFactor *= JsonUtil.getDouble(entryObj, "scale");
				}
				
				if(entryObj.containsKey("rotate"))
				{
					//it's important that this yields quaternions that are compounded, not simply summed
					Vector4d rotate = JsonUtil.getVector4d(entryObj, "rotate", false);
					
					//the input is axis-angle, in degrees. need to convert it to quaternion in radians
					double rotAngleRad = Math.toRadians(rotate.w);
					// Axis [0,0,1] with 90 degrees gives a 45-degree half-angle and toAdd = (0, 0,
					// 0.7071, 0.7071), using the axis components as given.
					double sinHalfAngle = Math.sin(rotAngleRad / 2);
					double cosHalfAngle = Math.cos(rotAngleRad / 2);
					
					Quat4d toAdd = new Quat4d(rotate.x * sinHalfAngle, rotate.y * sinHalfAngle, rotate.z * sinHalfAngle, cosHalfAngle);
					// Quat4d.mul sets rotateFactor to rotateFactor times toAdd, so each entry
					// multiplies on the right. Two 90-degree turns about z give (0,0,1,0), a
					// 180-degree turn.
					rotateFactor.mul(toAdd);
				}
				
				if(entryObj.containsKey("translate"))
				{
					// Translations are summed in metres: [1,0,0] and [0,2,0] give (1,2,0).
					translateFactor.add(JsonUtil.getVector3d(entryObj, "translate", false));
				}
			}
		}
		
		//convert rotateFactor from quaternion to axis-angle (radians)
		double newAngleRad = 2 * Math.atan2(Math.sqrt(rotateFactor.x * rotateFactor.x + rotateFactor.y * rotateFactor.y + rotateFactor.z * rotateFactor.z), rotateFactor.w);
		// The angle computed above lies in [0, 2π] because atan2 of a non-negative length is in
		// [0, π]. For (0,0,0.7071,0.7071) it is π/2.
		Vector3d newAxis = new Vector3d();
		
		if(!theUtil.eq0(newAngleRad, 1e-6))
		{
			// This runs only when theUtil.eq0 with tolerance 1e-6 returns false for the angle. For
			// a unit quaternion the vector part is the axis times sin(angle/2), so π/2 maps
			// (0,0,0.7071) to axis (0,0,1).
			double newSin = Math.sin(newAngleRad / 2);
			newAxis.x = rotateFactor.x / newSin;
			newAxis.y = rotateFactor.y / newSin;
			newAxis.z = rotateFactor.z / newSin;
		}
		
		//no rotation; just need something with valid length
		if(Util3D.isVecZero(newAxis)) newAxis = new Vector3d(0, 0, 1);
		
		// The rotation is stored here in radians; JsonAnimationWriter converts it back to degrees
		// in the same axis-then-angle layout.
		return new AnimationTransform(new UnitDouble(scaleFactor, Unit.ONE), new UnitDouble(newAngleRad, SI.RADIAN), newAxis, new UnitPoint3D(translateFactor, SI.METER));
	}
}
