/*
 * Rebuilds, from an Animation, the JSON layout that JsonAnimationParser reads. The root's "anims"
 * array holds one animation object with its type, tags and uuid. That object carries either the
 * idle clip's fields inline or a "clips" array plus a "dir" list. writeBaseClip writes the fields
 * every clip shares, and the move and pivot writers then add their speeds. Stored extra properties
 * for the file, animation and clips are merged through addExtras, so keys written by this class
 * win over them.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

public class JsonAnimationWriter
{
	public static void writeAnimationFile(Animation anim, File file) throws IOException
	{
		// Try-with-resources closes the writer even when building or writing the JSON throws.
		try(FileWriter writer = new FileWriter(file))
		{
			writer.write(writeAnimationFile(anim).toJSONString());
		}
	}
	
	public static JSONObject writeAnimationFile(Animation anim)
	{
		JSONObject root = new JSONObject();
		
		// A one-element array, matching the parser, which reads only index 0.
		root.put("anims", JsonUtil.toJson(new JSONObject[] {writeAnimation(anim)}));
		
		addExtras(root, anim.getExtraFileProps());
		
		return root;
	}
	
	private static JSONObject writeAnimation(Animation anim)
	{
		JSONObject root = new JSONObject();
		
		root.put("type", anim.getType().jsonName);
		
		root.put("tags", JsonUtil.toJson(anim.getTags()));
		
		switch(anim.getType())
		{
			// The idle clip's fields go straight into the animation object, as parseIdleClip reads
			// them from there.
			case IDLE -> {writeIdleClip(root, anim.getIdleClip());}
			case MOVE -> {
				root.put("clips", JsonUtil.toJson(anim.getMoveClips(), JsonAnimationWriter::writeMoveClip));
				root.put("dir", writeDirections(anim.getDirections()));
			}
			case PIVOT -> {
				root.put("clips", JsonUtil.toJson(anim.getPivotClips(), JsonAnimationWriter::writePivotClip));
				root.put("dir", writeDirections(anim.getDirections()));
			}
		}
		
		// Put after the idle clip's fields, so the animation's uuid, not the clip's, is the one kept.
		root.put("uuid", anim.getUuid().toString());
		
		addExtras(root, anim.getExtraAnimProps());
		
		return root;
	}
	
	private static JSONArray writeDirections(Set<AnimDirection> dirs)
	{
		JSONArray dirsArr = new JSONArray();
		
		for(AnimDirection dir : dirs)
		{
			dirsArr.add(dir.jsonName);
		}
		
		return dirsArr;
	}
	
	private static void writeIdleClip(JSONObject root, IdleAnimationClip clip)
	{
		writeBaseClip(root, clip);
		
		root.put("idlePlayback", clip.getIdlePlayback().jsonName);
	}
	
	private static JSONObject writeMoveClip(MoveAnimationClip clip)
	{
		JSONObject root = new JSONObject();
		
		writeBaseClip(root, clip);
		
		root.put("naturalSpeed", clip.getNaturalSpeed().getValue(SI.METER.divide(SI.SECOND)));
		root.put("maxSpeed", clip.getTopSpeed().getValue(SI.METER.divide(SI.SECOND)));
		
		return root;
	}
	
	private static JSONObject writePivotClip(PivotAnimationClip clip)
	{
		JSONObject root = new JSONObject();
		
		writeBaseClip(root, clip);
		
		root.put("naturalSpeed", clip.getNaturalSpeed().getValue(SI.RADIAN.divide(SI.SECOND)));
		root.put("maxSpeed", clip.getTopSpeed().getValue(SI.RADIAN.divide(SI.SECOND)));
		
		return root;
	}
	
	private static void writeBaseClip(JSONObject root, AAnimationClip clip)
	{
		root.put("uuid", clip.getUuid().toString());

		root.put("path", clip.getPath());
		
		root.put("frameOffset", clip.getFrameOffset().get(Unit.ONE));
		
		// Always a one-entry array. A file whose transform had entries with scale 2 and scale 3
		// comes back as one entry with scale 6.
		root.put("transform", JsonUtil.toJson(new JSONObject[] {writeTransform(clip.getTransform())}));
		
		root.put("retargetTo", clip.getRetargetMode().jsonName);
		
		root.put("retargetSource", clip.getRetargetSource());
		
		// Merging clip extras here, before the move and pivot writers put their speeds, is
		// harmless: put then overwrites any stale "naturalSpeed" or "maxSpeed" from the extras.
		addExtras(root, clip.getExtraProps());
	}
	
	private static JSONObject writeTransform(AnimationTransform transform)
	{
		JSONObject root = new JSONObject();
		
		root.put("scale", transform.getScale().get(Unit.ONE));
		
		// Axis first, then the angle in degrees, the x,y,z,w layout the parser reads; a 90-degree
		// turn about z becomes [0,0,1,90].
		root.put("rotate", JsonUtil.toJson(new Double[] {transform.getRotationAxis().x, transform.getRotationAxis().y, transform.getRotationAxis().z, transform.getRotation().get(NonSI.DEGREE_ANGLE)}));
		
		root.put("translate", JsonUtil.toJson(transform.getTranslation().getVector3dValue(SI.METER)));
		
		return root;
	}
	
	//add extraProps to root as long as they don't overwrite an existing value
	private static void addExtras(JSONObject root, JSONObject extraProps)
	{
		// Non-entry objects and non-string keys are skipped. If root holds "uuid" and the extras
		// are {"uuid": …, "note": "x"}, only "note" is added.
		for(Object extraEntryObj : extraProps.entrySet())
		{
			if(extraEntryObj instanceof Map.Entry)
			{
				Map.Entry<?,?> extraEntry = (Map.Entry<?,?>)extraEntryObj;
				if(extraEntry.getKey() instanceof String && !root.containsKey(extraEntry.getKey()))
				{
					root.put(extraEntry.getKey(), extraEntry.getValue());
				}
			}
		}
	}
}
