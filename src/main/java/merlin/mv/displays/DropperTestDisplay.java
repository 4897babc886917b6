/*
 * Feeds a preview agent's appearance from the AgentDropper held by a shared weak reference instead
 * of from an EgressAgent. When the reference is empty, each getter falls back to a default: seed
 * 0, a point at the origin, a null profile, black color and a null behavior color. It reports
 * itself as a test agent, gives no group or group-template color, and reuses the profile seed as
 * the orientation seed.
 */
package merlin.mv.displays;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.builders.AgentDropper;
import merlin.data.egress.agents.OccProfile;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

class DropperTestDisplay extends AAgentDisplay {
	private static final long serialVersionUID = -584873496083807112L;
	
	private final AgentDisplayType d_type;
	private final MerlinProps.WeakRef<AgentDropper> d_dropper;
	
	public DropperTestDisplay(MerlinProps.WeakRef<AgentDropper> dropper, AgentDisplayType type) {
		super();
		d_type = type;
		d_dropper = dropper;
		// Starts hidden; AgentDropperDisplay shows it only when the dropper reports canCreate.
		this.setVisible(false);
		this.nativeConstructed(this.resolveNativeClass());
	}

	@Override
	protected AgentDisplayType getDisplayType() {
		return d_type;
	}

	@Override
	protected long getProfileSeed() {
		return (d_dropper.isNull() ? 0L : d_dropper.val().getProfileSeed());
	}

	@Override
	public long getOrientSeed() {
		// note this is the same as profile seed!
		return getProfileSeed();
	}

	@Override
	protected Point3d getLocation() {
		return (d_dropper.isNull() ? new Point3d() : d_dropper.val().getLocation().getPoint3dValue(Geometry.LENGTH_UNIT));
	}

	@Override
	protected OccProfile getProfile() {
		return (d_dropper.isNull() ? null : d_dropper.val().getProfile());
	}

	@Override
	protected boolean isTestAgent() {
		return true;
	}

	@Override
	public Point3f getColor() {
		return (d_dropper.isNull() ? new Point3f(0,0,0) : d_dropper.val().getProfile().getProperty(OccProfile.PROP_COLOR));
	}

	@Override
	public Point3f getGroupColor() {
		return null;
	}

	@Override
	public Point3f getGroupTemplateColor() {
		return null;
	}

	@Override
	protected Point3f getBehaviorColor() {
		return (d_dropper.isNull() ? null : toP3f(d_dropper.val().getBehavior().getColor()));
	}
	
	private static Point3f toP3f(final Color c) {
		// getColorComponents fills three RGB values without alpha, which the Point3f(float[])
		// constructor takes as x, y and z.
		final float[] comp = new float[3];
		c.getColorComponents(comp);
		return new Point3f(comp);
	}
}
