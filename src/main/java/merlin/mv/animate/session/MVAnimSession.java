/*
 * The session's properties live in a property set, and every set or remove is announced through
 * its Events as a change of this session and that property. The session also owns a list of
 * animators whose stopped state follows it. start and stop switch all of them, and addAnimator and
 * removeAnimator bring a single animator in line with the current state. The Viewport picks the
 * model view camera the animation is seen through.
 */
package merlin.mv.animate.session;

import java.util.ArrayList;
import java.util.List;

import merlin.mv.ModelView;

import thunderheadeng.animate.Animator;
import thunderheadeng.animate.IAnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropertySet;

/**
 * The model view's animation session: the time range, current time and play state of an
 * animation, and the animators that run while it is started. Each property change is sent to the
 * session's observers as a change of this session.
 */
public class MVAnimSession implements IAnimSession
{
	/**
	 * Chooses what the animation is seen through: one of the model view's cameras, and any
	 * animators that move it.
	 */
	public static class Viewport
	{
		/**
		 * Index passed to ModelView.getCamera. It starts at the perspective camera.
		 */
		private int d_cameraIndex = ModelView.CAM_PERSP;

		/** Adds the animators this viewport needs; a fixed camera needs none. */
		public void getAnimators(List<Animator> out, ModelView view, MVAnimSession session)
		{
		}

		public Camera getCamera(ModelView view)
		{
			return view.getCamera(d_cameraIndex);
		}

		public void setCameraIndex(int cameraIndex)
		{
			d_cameraIndex = cameraIndex;
		}
	}

	/**
	 * Final, so callers change the camera through the viewport's setter and never replace the
	 * viewport.
	 */
	public final Viewport viewport = new Viewport();

	private final PropertySet d_props = new PropertySet();
	private final Events d_events = new Events();
	private final List<IAnimator> d_animators = new ArrayList<>();
	private boolean d_running = false;

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		d_props.set(prop, val);
		// The event fires after the value is stored, so an observer reading the session sees the
		// new value.
		d_events.changed(this, prop);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_props.remove(prop);
		// Removal is announced the same way as a set, as a change of that property.
		d_events.changed(this, prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	public Events getEvents()
	{
		return d_events;
	}

	public void addObserver(IEventObserver obs)
	{
		d_events.addObserver(obs);
	}

	public void removeObserver(IEventObserver obs)
	{
		d_events.removeObserver(obs);
	}

	/** An animator added while the session runs starts at once. */
	public void addAnimator(IAnimator a)
	{
		d_animators.add(a);
		// d_running is the flag start and stop keep, so a late animator matches the running state.
		if (d_running)
			a.setStopped(false);
	}

	public void removeAnimator(IAnimator a)
	{
		// Only an animator that was in the list is stopped. Removing an unknown one leaves it
		// untouched.
		if (d_animators.remove(a))
			a.setStopped(true);
	}

	public void start()
	{
		// Sets the flag that addAnimator reads, then starts every animator in list order.
		d_running = true;
		d_animators.forEach(a -> a.setStopped(false));
	}

	public void stop()
	{
		// Clears the flag first, so animators added after this call stay stopped.
		d_running = false;
		d_animators.forEach(a -> a.setStopped(true));
	}

	public boolean isRunning()
	{
		return d_running;
	}
}
