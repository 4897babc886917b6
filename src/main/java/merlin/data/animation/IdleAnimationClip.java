/*
 * Extends the base animation clip with an idle playback mode that starts as RANDOMIZE and can be
 * changed through its setter; the mode takes part in equality alongside the base clip's fields.
 */
package merlin.data.animation;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

/**
 * IdleAnimationClip defines an animation clip whose idle playback mode
 * defaults to IdlePlayback.RANDOMIZE.
 */
public class IdleAnimationClip extends AAnimationClip {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The declared default RANDOMIZE matches the value the constructor assigns, and displayed
	 * values use each mode's displayName.
	 */
	public static final DisplayProp<IdlePlayback> IDLE_PLAYBACK = DisplayProps.build(-640623218, IdlePlayback.class, IdlePlayback.RANDOMIZE, Intl.intl("Playback"), Intl.intl("Defines how the animation will be started and looped.")).attrFormatValue(s -> s.displayName).attrToProp();
	
	private IdlePlayback d_idlePlayback;
	
	public IdleAnimationClip() {
		super();
		
		d_idlePlayback = IdlePlayback.RANDOMIZE;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		// Exact class match means a subclass instance never compares equal to this one.
		if (o == null || !o.getClass().equals(getClass())) 
			return false;
		
		IdleAnimationClip ac = (IdleAnimationClip) o;
		return super.equals(ac) &&
			this.d_idlePlayback == ac.d_idlePlayback;
	}
	
	@Override
	public IdleAnimationClip clone() {
		return (IdleAnimationClip) super.clone();
	}

	public IdlePlayback getIdlePlayback() {
		return d_idlePlayback;
	}

	public void setIdlePlayback(IdlePlayback idlePlayback) {
		d_idlePlayback = idlePlayback;
	}
}
