/*
 * Writes the model's camera views and camera tours as one JSON array, behind the "Save Views File"
 * menu item. run asks for a target file, suggesting a name derived from the model file, and
 * remembers the chosen folder. It then calls writeInputFile(app, ...), which turns an IOException
 * into an error dialog and a false result. That in turn calls writeInputFile(data, path), which
 * builds each array entry through the toJSON overloads.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.camera.ICameraObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera.FrustumRecord;
import thunderheadeng.util.FileFilters;

/**
 * Writes the non-security camera views and camera tours to a JSON views file.
 * <p>
 * The file holds an array of objects:<ul>
 * <li>camera view: type "camera_view", name, state
 * <li>camera tour: type "camera_script", name, tstart, loop, repeat, crsalpha, nodes (camera states with treach and twait)
 * </ul>
 * A camera state holds loc, ref, up, zoom, zoomloc, near, far and fov.
 */
public class WriteViews extends AMerlinOp
{
	/**
	 * UIHook parses this text as name, "-" for no accelerator, and a description that becomes both
	 * the short and the long description, since no fourth field is given.
	 */
	public final static UIHook UI_HOOK = new UIHook(new WriteViews(), Intl.intl("Save Views File...,-,Update the 3D Results Views file"));

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		Path path = data.getNewFilePath("_views.json");

		// The chooser opens in the suggested path's parent folder, or in the remembered open
		// folder when the path has no parent, and filters for JSON files.
		File file = new guiJFXFileChooser(path.getFileName().toString(),
																			path.getParent() != null ? path.getParent().toString() :
																			((String) MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF)),
																			null, false, false, false, FileFilters.EXT_FILTER_JSON).showSaveDialog();

		// A null file ends the op without writing anything or changing the preference.
		if (file == null)
			return;

		// Storing the folder makes the next file chooser open there.
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, file.getParent());

		WriteViews.writeInputFile(app, data, file.getAbsolutePath());
	}

	/**
	 * Returns true on success; only an IOException is caught and shown with the path, other
	 * exceptions pass to the caller.
	 */
	public static boolean writeInputFile(MerlinApp parent, MerlinData data, String path)
	{
		try
		{
			writeInputFile(data, path);
			return true;
		}
		catch (IOException err)
		{
			guiUtil.showError(parent, Intl.intl("File Error"), String.format(Intl.intl("Could not write file: %s"), path), err);
			return false;
		}
	}

	public static void writeInputFile(MerlinData data, String path) throws IOException
	{
		// try-with-resources closes the UTF-8 writer whether writing succeeds or fails.
		try (PrintWriter out = IOUtil.newPrintWriterUTF8(path);)
		{
			// collect non-security cameras and camera tours
			JSONArray array = new JSONArray();

			// Flattening reaches cameras and tours nested in groups; any other ICameraObj kind,
			// and every security camera, is left out.
			for (ICameraObj cameraObj : data.cameras.flatten(ICameraObj.class))
			{
				if ((cameraObj instanceof Camera && ! ((Camera) cameraObj).get(Camera.PROP_SECURITY)))
					array.add(toJSON((Camera) cameraObj));
				else if (cameraObj instanceof CameraTour)
				{
					array.add(toJSON((CameraTour) cameraObj));
				}
			}
			
			// The whole array is written as a single line of JSON text.
			out.println(array.toJSONString());
		}
		catch (IOException err)
		{
			// Rethrown unchanged after the writer has been closed, so the caller decides how to
			// report it.
			throw err;
		}
	}

	@SuppressWarnings("unchecked")
	public static JSONObject toJSON(Camera cam)
	{
		JSONObject obj = new JSONObject();

		obj.put("type", "camera_view");
		obj.put("name", cam.getName());
		obj.put("state", toJSON(cam.getCameraState()));

		return obj;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject toJSON(CameraTour script)
	{
		JSONObject tour = new JSONObject();
		tour.put("type", "camera_script");
		tour.put("name", script.getName());
		// Times are written as plain numbers in seconds, as are treach and twait below.
		tour.put("tstart", script.get(CameraTour.TSTART).get(SI.SECOND));
		tour.put("loop", script.get(CameraTour.LOOP));
		tour.put("repeat", script.get(CameraTour.REPEAT));
		// Only the alpha value of the tour's curve type is written, not the type itself.
		tour.put("crsalpha", script.get(CameraTour.CRSTYPE).alpha);
		JSONArray kframes = new JSONArray();

		// Key frames become nodes in flatten order, each one a camera state object extended with
		// treach and twait.
		for (CameraTourKeyFrame nodes : script.flatten(CameraTourKeyFrame.class))
		{
			JSONObject frameObj = toJSON(nodes.get(CameraTourKeyFrame.CAMDATA));
			frameObj.put("treach", nodes.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
			frameObj.put("twait", nodes.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));
			
			kframes.add(frameObj);
		}

		tour.put("nodes", kframes);
		
		return tour;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject toJSON(CameraRecord cameraObj)
	{
		JSONObject obj = new JSONObject();

		obj.put("loc", toArray(cameraObj.loc));
		obj.put("ref", toArray(cameraObj.ref));
		obj.put("up", toArray(cameraObj.up));
		obj.put("zoom", cameraObj.zoom);
		obj.put("zoomloc", toArray(cameraObj.zoomLoc));
		obj.put("near", cameraObj.near);
		obj.put("far", cameraObj.far);

		// non-perspective frustums get a default field of view
		if (cameraObj.frustum instanceof FrustumRecord)
		{
			obj.put("fov", ((FrustumRecord) cameraObj.frustum).fov);
		}
		else
		{
			// The fallback is 45 degrees converted to radians, about 0.785.
			obj.put("fov", Math.toRadians(45.0));
		}

		return obj;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray toArray(Tuple3d vector)
	{
		// Written as [x, y, z], the same layout used for loc, ref and up.
		JSONArray array = new JSONArray();
		array.add(vector.x);
		array.add(vector.y);
		array.add(vector.z);

		return array;
	}

	@SuppressWarnings("unchecked")
	private static JSONArray toArray(Tuple2d vector)
	{
		// Written as [x, y], used for the 2D zoom location.
		JSONArray array = new JSONArray();
		array.add(vector.x);
		array.add(vector.y);

		return array;
	}
}
