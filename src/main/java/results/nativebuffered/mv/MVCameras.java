/*
 * Manages the 3D view's cameras with one toggle action per predefined session camera, which makes
 * that camera the session's current one. Three further actions refit the current camera to the
 * bounds of all objects or of the selected ones. Reset directions come from getResetDirs, which
 * the resetToFront supplier steers for perspective cameras. As an event observer it keeps the
 * toggles matching Session.CAMERA when the camera changes or results are attached or detached.
 * connect and disconnect add and remove the observer, and two toolbar factories expose the
 * actions.
 */
package results.nativebuffered.mv;

import static results.Intl.intl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Vector3d;

import results.nativebuffered.session.Session;
import results.nativebuffered.session.Session.PredefCamera;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.util.Events;
import thunderheadeng.util.IBindable;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.theUtil;

public class MVCameras implements IBindable, IEventObserver {
   private final SessionMediator d_mediator;
   private final BooleanSupplier d_resetToFront;
   private final ResultsSceneView d_sceneView;

   /**
    * Filled in PredefCamera order, so each index equals the camera's ordinal; syncActiveCamera
    * relies on this.
    */
   private final List<BooleanAction> d_cameraActions;
   public final MVAction resetCameraAll;
   public final MVAction resetCameraSelected;
   public final MVAction fitCamera;

   public MVCameras(SessionMediator mediator, BooleanSupplier resetToFront, ResultsSceneView sceneView) {
      d_mediator = mediator;
      d_resetToFront = resetToFront;
      d_sceneView = sceneView;

      final Session sess = mediator.getSession();

      d_cameraActions = new ArrayList<>();
      for (final Session.PredefCamera ndx : Session.PredefCamera.values()) {
         final BooleanAction act = new BooleanAction(ndx.name,
                                                     false,
                                                     guiUtil.loadIcon(ndx.iconLoc),
                                                     sel -> {
                                                        // Deselection is ignored; the session camera changes
                                                        // only when a toggle becomes selected.
                                                        if (!sel) { return; }
                                                        mediator.getSession().set(Session.CAMERA,
                                                                                  mediator.getSession().getPredefCamera(ndx));
                                                     });
         d_cameraActions.add(act);
      }

      {
         // Gives a Ctrl+R accelerator and the short description "Reset All"; see MVAction for the
         // segment format.
         final String actName = intl("Reset View to All Objects,R,Reset All,Reset view to all visible objects");
         resetCameraAll = new MVAction(actName,
                                       guiUtil.loadTeciIcon("ZoomFit16.gif"),
                                       ai -> resetCamera(ResultsSceneView.ObjectSet.ALL));
      }
      {
         final String actName = intl("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects");
         resetCameraSelected = new MVAction(actName,
                                            guiUtil.loadTeciIcon("ZoomSelectedObjs16.gif"),
                                            ai -> resetCamera(ResultsSceneView.ObjectSet.SELECTED));
      }
      {
         // Parsed as mnemonic F, name "Fill View", no accelerator, and one description used for
         // both short and long.
         final String actName = intl("&Fill View,-,Fill view without resetting view angle");
         fitCamera = new MVAction(actName,
                                  guiUtil.loadTeciIcon("fillview16.gif"),
                                  ai -> {
                                     final Camera cam = sess.get(Session.CAMERA);
                                     final Set<Camera> cams = Collections.singleton(cam);
                                     // Copied before normalizing so the camera's own view vector
                                     // is left unchanged. Unlike resetCamera, the current
                                     // direction and up vector are kept and only the framing
                                     // changes.
                                     final Vector3d viewVec = new Vector3d(cam.getViewVector());
                                     Util3D.safeNormalize(viewVec, 1e-6);
                                     d_sceneView.resetCamera(d_sceneView.getBounds(ResultsSceneView.ObjectSet.ALL),
                                                             viewVec,
                                                             cam.getUpVector(),
                                                             cams);
                                  });
      }

      sync();
   }

   @Override
   public void connect() {
      d_mediator.getEvents().addObserver(this);
   }

   @Override
   public void disconnect() {
      d_mediator.getEvents().removeObserver(this);
   }

   private void sync() {
      syncActiveCamera();
   }

   private void syncActiveCamera() {
      final Camera currentCamera = d_mediator.getSession().get(Session.CAMERA);
      final Optional<PredefCamera> activeCamNdx =
         Stream.of(Session.PredefCamera.values())
         .filter(camNdx -> currentCamera == d_mediator.getSession().getPredefCamera(camNdx))
         .findAny();
      // Expects Session.CAMERA to be one of the predefined cameras; with assertions off, a missing
      // match leaves the toggles as they are.
      assert activeCamNdx.isPresent();
      activeCamNdx.ifPresent(ndx -> {
            final BooleanAction act = d_cameraActions.get(ndx.ordinal());
            // The action's property-change listeners are taken off around setSelected and put back
            // afterwards, so updating the toggle to match the session does not notify them.
            final IListenerStripper l = guiUtil.stripListeners(act::addPropertyChangeListener,
                                                               act::getPropertyChangeListeners,
                                                               act::removePropertyChangeListener);
            act.setSelected(true);
            l.restore();
         });
   }

   /**
    * Returns {view direction, up vector}. Perspective cameras get fixed axes: with resetToFront
    * they look along +Y with +Z up, otherwise along -Z with +Y up.
    */
   private Vector3d[] getResetDirs(Camera cam, boolean resetToFront) {
      final Vector3d[] dirs;
      if (cam instanceof PerspectiveCamera) {
         if (resetToFront) { // reset to Y+
            dirs = new Vector3d[] { GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS };
         } else {
            dirs = new Vector3d[] { GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_YPOS };
         }
      } else {
         // Other cameras keep their current view direction and up vector
         final Vector3d viewDir = Util3D.normalize(new Vector3d(cam.getViewVector()));
         final Vector3d upVec = cam.getUpVector();
         dirs = new Vector3d[] { viewDir, upVec };
      }
      return dirs;
   }

   public void resetCameras(Stream<Session.PredefCamera> camNdices, ResultsSceneView.ObjectSet objs) {
      // Maps each predefined camera index to the session's camera and resets those cameras.
      resetCameras(camNdices.map(idx -> d_mediator.getSession().getPredefCamera(idx))
                   .collect(Collectors.toList()),
                   objs);
   }

   public void resetCamera(ResultsSceneView.ObjectSet include) {
      // Only the current session camera is refitted; the other predefined cameras keep their
      // views.
      final Camera defCam = d_mediator.getSession().get(Session.CAMERA);
      resetCameras(Collections.singleton(defCam), include);
   }

   public void resetCameras(Collection<Camera> cameras, ResultsSceneView.ObjectSet objs) {
      // Bounds are taken once and shared, while directions are worked out per camera, reading
      // resetToFront anew on each call.
      final AABox box = d_sceneView.getBounds(objs);
      for (final Camera cam : cameras) {
         final Vector3d[] viewDirs = getResetDirs(cam, d_resetToFront.getAsBoolean());
         // Each camera may adjust the box before use, and the adjusted box, not the raw bounds,
         // goes to the scene view.
         final AABox fixedBox = cam.ensureValidForReset(box, 5.);
         d_sceneView.resetCamera(fixedBox, viewDirs[0], viewDirs[1], Collections.singleton(cam));
      }
   }

   public guiToolBar createCameraSelectionToolbar() {
      final guiToolBar tb = new guiToolBar();
      // Buttons come out in PredefCamera order, matching the action list.
      guiUtil.addMEToolbarItems(tb, theUtil.toArray(d_cameraActions, BooleanAction.class));
      return tb;
   }

   public guiToolBar createCameraResetToolBar() {
      final guiToolBar tb = new guiToolBar();
      tb.add(resetCameraAll);
      tb.add(resetCameraSelected);
      tb.add(fitCamera);
      return tb;
   }

   @Override
   public void update(Events events) {
      final IEventRecord rec = events.getEvents(Session.class);
      final Session sess = d_mediator.getSession();
      // Attaching or detaching results triggers a full sync; otherwise only a camera change
      // updates the toggles, and other session events are ignored.
      if (rec.isChanged(sess, results.api.Events.PATHFINDER_RESULTS_ATTACHED) ||
          rec.isChanged(sess, results.api.Events.PATHFINDER_RESULTS_DETACHED)) {
         sync();
      } else {
         if (rec.isChanged(sess, Session.CAMERA)) {
            syncActiveCamera();
         }
      }
   }
}
