/*
 * Wraps a native session object and also keeps its display properties on the Java side. Writes go
 * through set or remove: the value is stored locally under the object's lock, sent to the native
 * side as an ordinal-coded method call and flushed, and then reported to the events the mediator
 * installed. init builds the four predefined cameras and selects the perspective one without
 * sending it. Pause and resume calls nest by a counter and are forwarded to both the native
 * session and the events.
 */
package results.nativebuffered.session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import results.Intl;
import results.api.ISession;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.nativebuffered.VideoCompressor;
import thunderheadeng.util.Events;
import thunderheadeng.util.RWProp;
import thunderheadeng.video.IVideoCompressor;

/**
 * Native-backed results session: the display state of the attached results, kept as properties.
 * Each property written here is sent to the native session and reported as a change of this
 * session to the events of its mediator, with the property as the change key.
 */
public class Session extends ANativeObject implements ISession, IAnimSession {
	private static final long serialVersionUID = -1402618834262516437L;

	/**
	 * The predefined cameras of a session. The order is the order of the camera toolbar.
	 */
	public enum PredefCamera {
		/**
		 * Names are translated once, when the enum is first loaded.
		 */
		PERSPECTIVE(Intl.intl("Perspective View"), "merlin/icons/perspective16.png"),
		TOP(Intl.intl("Top View"), "thunderheadeng/gui/graphics/ViewXY.gif"),
		FRONT(Intl.intl("Front View"), "thunderheadeng/gui/graphics/ViewXZ.gif"),
		LEFT(Intl.intl("Left View"), "thunderheadeng/gui/graphics/ViewYZ.gif");

		public final String name;
		public final String iconLoc;

		PredefCamera(String name, String iconLoc) {
			this.name = name;
			this.iconLoc = iconLoc;
		}
	}

	/**
	 * State of live video recording. STOPPED to RECORDING goes through startVideoRecord; the
	 * other changes are made by setting {@link Session#VIDEO_RECORD}.
	 */
	public enum VideoRecState { STOPPED, RECORDING, PAUSED }

	/** The camera the view draws with; one of the predefined cameras. */
	public static final RWProp<Camera> CAMERA = new RWProp<>("Session.CAMERA", Camera.class);
	/** Playback speed, as a multiple of real time. */
	public static final RWProp<Double> TIME_SCALE = new RWProp<>("Session.TIME_SCALE", Double.class, 1.0);
	/**
	 * send transmits enum values as their ordinals, so the order of VideoRecState is part of what
	 * the native side reads.
	 */
	public static final RWProp<VideoRecState> VIDEO_RECORD = new RWProp<>("Session.VIDEO_RECORD", VideoRecState.class, VideoRecState.STOPPED);
	/** Extra vertical distance put between floors, in Geometry.LU. */
	public static final RWProp<Double> FLOOR_SEP = new RWProp<>("Session.FLOOR_SEP", Double.class, 0.0);
	/**
	 * Height walls are cut at, in Geometry.LU. Float.MAX_VALUE (the default) draws walls at full
	 * height.
	 */
	public static final RWProp<Double> WALL_HEIGHT = new RWProp<>("Session.WALL_HEIGHT", Double.class, (double)Float.MAX_VALUE);
	public static final RWProp<Boolean> DRAW_MATERIALS = new RWProp<>("Session.DRAW_MATERIALS", Boolean.class, true);
	public static final RWProp<Boolean> DRAW_OUTLINES = new RWProp<>("Session.DRAW_OUTLINES", Boolean.class, false);
	public static final RWProp<Boolean> DRAW_WIREFRAME = new RWProp<>("Session.DRAW_WIREFRAME", Boolean.class, false);

	/** Indexed by PredefCamera ordinal. */
	private final Camera[] d_cameras = new Camera[PredefCamera.values().length];
	/** Values that differ from their property's default. */
	private final Map<Prop<?>, Object> d_values = new HashMap<>();
	/** Where changes are reported; set by the mediator of this session. */
	private transient Events d_events;
	/**
	 * Counts pauses not yet resumed; a resume with the count at zero does nothing, so extra
	 * resumes are ignored.
	 */
	private int d_pauseCount = 0;

	public Session() {
		init();
	}

	/**
	 * Binds this wrapper to an existing native id and pointer.
	 */
	protected Session(Integer id, long nativePointer) {
		super(id, nativePointer);
		init();
	}

	@Override
	public Class<?> resolveNativeClass() { return Session.class; }

	/**
	 * Callers flush Native.manager after exec, as send and the pause methods do.
	 */
	private void exec(Methods fn, Object...params) { Native.manager.execMethod(Session.class, this, fn, params); }

	private void init() {
		// Same arrangement as the designer's views: the top camera looks down -Z with +Y up, the
		// front camera looks along +Y and the left camera along +X, both with +Z up.
		d_cameras[PredefCamera.PERSPECTIVE.ordinal()] = new PerspectiveCamera(
			new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0.1, 10000, 65);
		d_cameras[PredefCamera.TOP.ordinal()] = new OrthoCamera(
			new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 0, 10000, 1.0);
		d_cameras[PredefCamera.FRONT.ordinal()] = new OrthoCamera(
			new Point3d(0, -1, 0), new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1.0);
		d_cameras[PredefCamera.LEFT.ordinal()] = new OrthoCamera(
			new Point3d(-1, 0, 0), new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 0, 10000, 1.0);
		// The session starts with the perspective camera.
		store(CAMERA, d_cameras[PredefCamera.PERSPECTIVE.ordinal()]);
	}

	/** Sets the events this session reports its changes to. */
	void setEvents(Events events) {
		// Without events, changes are still stored and sent, but they are not reported.
		d_events = events;
	}

	public Camera getPredefCamera(PredefCamera cam) {
		// Returns the camera instance the session itself holds, so changes to it affect the
		// session's camera and not a copy.
		return d_cameras[cam.ordinal()];
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Prop<T> prop) {
		// A property never set, or last set to its default, reads back as prop.defVal; e.g.
		// TIME_SCALE reads 1.0 until it is set to another value.
		return d_values.containsKey(prop) ? (T)d_values.get(prop) : prop.defVal;
	}

	@Override
	public synchronized <T> boolean isDefined(Prop<T> prop) {
		// This is false for a property set to its default value, because store drops such values.
		return d_values.containsKey(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		// Only the map write is locked; sending and firing happen after the lock is released.
		synchronized(this) {
			store(prop, val);
		}
		send(prop, val);
		fireChanged(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		synchronized(this) {
			// Removing a property that holds no value does nothing: no native call is made and no
			// event fires.
			if(!d_values.containsKey(prop)) return;
			d_values.remove(prop);
		}
		// The native side receives the default value, so both sides agree after removal.
		send(prop, prop.defVal);
		fireChanged(prop);
	}

	/** Keeps the value locally; a value equal to the default is not held. */
	private <T> void store(Prop<T> prop, T val) {
		// Values are compared with equals against the default; e.g. setting FLOOR_SEP to 0.0 drops
		// the entry, so isDefined becomes false.
		if(val == null ? prop.defVal == null : val.equals(prop.defVal)) d_values.remove(prop);
		else d_values.put(prop, val);
	}

	/** Sends a property value to the native session; enum values go as their ordinals. */
	private void send(Prop<?> prop, Object val) {
		// For example, VideoRecState.PAUSED is sent as 2.
		Object nval = val instanceof Enum ? ((Enum<?>)val).ordinal() : val;
		// The key is sent as text through String.valueOf.
		exec(Methods.setProperty, String.valueOf(prop.key), nval);
		Native.manager.flush();
	}

	private void fireChanged(Object key) {
		// The field is read once into a local, so the null test and the call use the same events
		// even if setEvents runs concurrently.
		Events events = d_events;
		if(events != null) events.changed(this, key);
	}

	/**
	 * Starts recording live video to path with the given compressor. On success the record
	 * state becomes RECORDING.
	 */
	public void startVideoRecord(String path, IVideoCompressor compressor) throws IOException {
		// Only the native VideoCompressor type is accepted, because the native call takes its key.
		if(!(compressor instanceof VideoCompressor))
			throw new IOException(Intl.intl("The video compressor is not supported: ") + compressor);
		try {
			// execThrowable may throw any Throwable: IOExceptions pass through unchanged and all
			// others are wrapped, so callers only handle IOException.
			Native.manager.execThrowable(Session.class, this, Methods.startVideoRecord,
					path, ((VideoCompressor)compressor).getKey());
		} catch(IOException iox) {
			throw iox;
		} catch(Throwable t) {
			throw new IOException(t);
		}
		Native.manager.flush();

		// The value is stored and fired without send, so no setProperty call goes to the native
		// side for this change.
		synchronized(this) {
			store(VIDEO_RECORD, VideoRecState.RECORDING);
		}
		fireChanged(VIDEO_RECORD);
	}

	/**
	 * Holds back the session's updates (native playback and change notifications) until the
	 * matching {@link #resumeSessionUpdates()}. Pauses nest.
	 */
	public void pauseSessionUpdates() {
		synchronized(this) {
			// The count goes up before the native call, and resume lowers it only while it is
			// positive.
			++d_pauseCount;
		}
		exec(Methods.pauseUpdates);
		Native.manager.flush();
		Events events = d_events;
		if(events != null) events.pause();
	}

	/**
	 * Ends one pause; when the last ends, the changes held back meanwhile are reported.
	 */
	public void resumeSessionUpdates() {
		synchronized(this) {
			// A resume with no pause outstanding returns before any native call or events.resume.
			if(d_pauseCount == 0) return;
			--d_pauseCount;
		}
		exec(Methods.resumeUpdates);
		Native.manager.flush();
		Events events = d_events;
		if(events != null) events.resume();
	}

	/**
	 * Constant order is part of the native protocol, because the ordinals are sent by exec.
	 */
	enum Methods { setProperty, startVideoRecord, pauseUpdates, resumeUpdates };
}
