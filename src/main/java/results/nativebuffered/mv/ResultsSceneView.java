/*
 * Serves as the Java handle to a native scene renderer: each operation is sent to the native side
 * by Native.manager under a constant from the Methods enum. The constructor installs a render
 * callback and a repaint listener on a SceneRenderComp and then runs the native init with the
 * session and the render surface. Calls that change native state flush the manager afterward so
 * the queued command is sent right away. Movie export runs synchronously on the native thread, and
 * screenshot errors are passed back to the caller as IOException.
 */
package results.nativebuffered.mv;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.nativebuffered.session.Session;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeManager;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.SurfaceProps;
import thunderheadeng.scene3d.nativebuffered.VideoCompressor;
import thunderheadeng.scene3d.nativebuffered.Viewport;
import thunderheadeng.scene3d.nativebuffered.nb3dUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.JniTaskProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.video.IVideoCompressor;

/**
 * Scene viewer for 3D model objects and geometry.
 */
public class ResultsSceneView extends ANativeObject {
    private static final long serialVersionUID = 3142687284201642111L;

    /**
     * The name SceneRenderComp fires and the constructor listens on; both sides must use this
     * constant or repaint requests never reach the native side.
     */
    private static final String PROP_REPAINT = "Repaint";
    
    private final SceneRenderComp d_rcomp;

    static {
        // Native types are registered once, when the class loads, before any instance can marshal
        // arguments.
        nb3dUtil.registerTypes();
    }


    public ResultsSceneView(Session model) {
        // Rendering is done on the native side; repaint requests mark the
        // native scene as dirty
        d_rcomp = new SceneRenderComp(new SurfaceProps());
        // When the component renders, the native render runs with the requested viewport, then a
        // flush sends it.
        d_rcomp.setRenderer((window, vp) -> {
            exec(Methods.render, vp);
            Native.manager.flush();
        });
        // A repaint request only marks the native scene dirty, and the native side does the
        // drawing later.
        d_rcomp.addPropertyChangeListener(PROP_REPAINT, e -> {
            // Notify the native side that we're dirty
            exec(Methods.markDirty);
            Native.manager.flush();
        });
        // Init runs last, so the render callback and the repaint listener are already installed
        // when the native side first sees the surface.
        exec(Methods.init, model, d_rcomp.getRenderSurface());
    }
    
    public RenderComponent getComponent() {
        return d_rcomp;
    }
    
    public Class<?> resolveNativeClass() {
        return ResultsSceneView.class;
    }

    /**
     * Fire-and-forget form; nothing is read back.
     */
    private void exec(Methods method, Object...args) {
        Native.manager.execMethod(ResultsSceneView.class, this, method, args);
    }
    
    /**
     * The reader pulls the native return value out of the manager, as getBounds does with
     * readAABox.
     */
    private <T> T exec(Methods method, Function<NativeManager,T> reader, Object...args) {
        return Native.manager.exec(ResultsSceneView.class, this, method, reader, args);
    }

    /** Schedules a repaint with the entire component as the clip region. */
    public void render() {
        // The viewport covers the full current size, so a zero-sized component yields a zero-sized
        // viewport.
        Dimension sz = d_rcomp.getSize();
        render(new Viewport(0, 0, sz.width, sz.height));
    }

    /** Schedules a repaint. */
    public void render(Viewport vp) {
        // Goes through renderUpdate, which first merges this viewport with any pending one from
        // forceRender.
        d_rcomp.renderUpdate(vp);
    }
    
    public AABox getBounds(ObjectSet objs) {
        // The set is sent by ordinal, ALL as 0 and SELECTED as 1, so reordering ObjectSet changes
        // what the native side receives.
        return exec(Methods.getBounds, nb3dUtil::readAABox, objs.ordinal());
    }
    
    public void resetCamera(AABox bbox, Vector3d dir, Vector3d up,
        Collection<? extends Camera> cams) {
        // The camera count goes ahead of the collection in the argument list.
        exec(Methods.resetCamera, bbox, dir, up, cams.size(), cams);
    }

    public void animateFloors(double time) {
        exec(Methods.animateFloors, time);
        Native.manager.flush();
    }
    
    public void pickPoint(Point3d nearWorld, Point3d farWorld,
        boolean addToSelection) {
        exec(Methods.pickPoint, nearWorld, farWorld, addToSelection);
        Native.manager.flush();
    }

    public void pickBox(ConvexHull filter, boolean addToSelection) {
        // Each plane is flattened into four doubles, x, y, z, w, so a six-plane frustum sends a
        // 24-element array with its length first.
        double[] planes = new double[4 * filter.getPlanes().length];
        int i = 0;
        for (Plane3d p : filter.getPlanes()) {
            planes[i++] = p.x;
            planes[i++] = p.y;
            planes[i++] = p.z;
            planes[i++] = p.w;
        }
        
        exec(Methods.pickBox, planes.length, planes, addToSelection);
        Native.manager.flush();
    }

    public void createMovie(Session session, TaskProgress progress, String path,
        IVideoCompressor compressor, Dimension size, UnitDouble frameRate,
        double quality, UnitDouble[] range, boolean startPauseEnd)
            throws IOException {
        // Run the export on the native thread and pass any error back to the caller
        assert compressor instanceof VideoCompressor;
        // A compressor of any other type makes the export return without doing anything when
        // assertions are off.
        if (!(compressor instanceof VideoCompressor))
            return;
        // A one-element array lets the lambda record the error, because captured locals must be
        // effectively final.
        IOException[] err = new IOException[] { null };
        Native.invokeAndWait(() -> {
            // The progress wrapper is closed once the native call finishes, and its buffer is how
            // the native side reports progress.
            try (JniTaskProgress jprog = new JniTaskProgress(progress)) {
                // The frame rate is converted to per-second, and range supplies the start and end
                // in seconds, so it needs at least two entries.
                createMovie(getKey(), session.getKey(), path, jprog.getBuffer(),
                    ((VideoCompressor) compressor).getKey(), size.width, size.height,
                    frameRate.get(Unit.ONE.divide(SI.SECOND)), quality, range[0].get(SI.SECOND),
                    range[1].get(SI.SECOND), startPauseEnd);
            } catch (IOException e) {
                err[0] = e;
            } catch (Throwable e) {
                err[0] = new IOException(e);
            }
        });

        // invokeAndWait has returned by this point, so any error recorded on the native thread is
        // rethrown here on the caller's thread.
        if (err[0] != null)
            throw err[0];
    }
    
    /**
     * Called directly as a native method rather than through the Methods enum, using integer keys
     * for the scene, session and compressor.
     */
    private native void createMovie(int scene, int session, String path, ByteBuffer progress,
        int compressor, int w, int h, double frameRate, double quality, double timeStart,
        double timeEnd, boolean startPauseEnd) throws IOException;

    /** Saves a rendering of this scene view to a file. */
    public void createScreenshot(Session session, String path, Dimension size,
        boolean startPauseEnd) throws IOException {
        try {
            // An IOException passes through unchanged, and any other Throwable is wrapped so
            // callers deal with one exception type.
            Native.manager.execThrowable(ResultsSceneView.class, this, Methods.createScreenshot,
                session, path, size.width, size.height, startPauseEnd);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }


    /**
     * The constant names identify native methods, so renaming a constant changes which native
     * method is called.
     */
    enum Methods {
        init,
        render,
        markDirty,
        getBounds,
        resetCamera,
        animateFloors,
        createScreenshot,
        pickPoint,
        pickBox
    }


    /**
     * Represents a set of objects in the session.
     */
    public enum ObjectSet {
        /** All objects in the session. */
        ALL,
        /** Objects selected in the session. */
        SELECTED
    }


    /**
     * Keeps track of a viewport to repaint.
     */
    static class SceneRenderComp extends RenderComponent {
        private static final long serialVersionUID = 1086444550260834033L;
        
        /**
         * The viewport waiting to be drawn, or null when none is pending.
         */
        private Viewport d_vp = null;
        
        
        public SceneRenderComp(SurfaceProps surfaceProps) {
            super(surfaceProps);
        }

        /**
         * Rather than drawing, it merges the viewport and fires a repaint notification, so the
         * real draw happens later through renderUpdate.
         */
        @Override
        protected synchronized void forceRender(Viewport vp) {
            addViewport(vp);
            fireRepaint();
        }
        
        /** Runs the renderer registered with this object. */
        public void renderUpdate(Viewport vp) {
            // Draws the merged pending area through the base class's forceRender and then clears
            // it, so the next request starts fresh.
            addViewport(vp);
            super.forceRender(d_vp);
            d_vp = null;
        }
        
        private void addViewport(Viewport vp) {
            if (d_vp != null) {
                // The pending viewport may be the caller's own object from an earlier call, so a
                // copy is grown with add instead of changing the original.
                d_vp = new Viewport(d_vp.x(), d_vp.y(), d_vp.w(), d_vp.h());
                d_vp.add(vp);
            } else {
                d_vp = vp;
            }
        }
        
        private void fireRepaint() {
            // The old and new values always differ, so the change event fires on every call.
            firePropertyChange(PROP_REPAINT, false, true);
        }

        @Override
        protected void processComponentEvent(ComponentEvent e) {
            super.processComponentEvent(e);
            // Resizes and shows mark the native scene dirty; other component events only get the
            // base handling.
            switch (e.getID()) {
                case ComponentEvent.COMPONENT_RESIZED:
                case ComponentEvent.COMPONENT_SHOWN:
                    fireRepaint();
                    break;
            }
        }
    }
}
