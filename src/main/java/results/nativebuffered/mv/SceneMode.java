/*
 * Derives a 2D or 3D mode from a session's camera whenever it is asked, and stores no mode of its
 * own.
 */
package results.nativebuffered.mv;

import results.nativebuffered.session.Session;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.util.Events;

/**
 * Whether a session is viewed in 2D or 3D. It follows the session's camera: the orthographic
 * cameras (top, front, left) view in 2D, the perspective camera in 3D.
 */
public enum SceneMode {
    MODE2D,
    MODE3D;

    /** The mode of the session's current camera. */
    public static SceneMode get(Session session) {
        Camera cam = session.get(Session.CAMERA);
        // Any camera that is not an OrthoCamera, including a null one, counts as 3D.
        return cam instanceof OrthoCamera ? MODE2D : MODE3D;
    }

    /** Whether the mode of the session may have changed in this notification. */
    public static boolean isChanged(Session session, Events events) {
        // This is true whenever CAMERA changed in these events, even when the new camera is of the
        // same kind, so callers may see a change with no real change of mode.
        return events.getEvents(Session.class).isChanged(session, Session.CAMERA);
    }
}
