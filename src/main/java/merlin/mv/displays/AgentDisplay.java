package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.util.IPropertySet;

/** Rendering "proxy" object for an agent. */
public class AgentDisplay extends AAgentDisplay {
	private static final long serialVersionUID = 1538991380325537024L;
	
	public final AgentDisplayType				type;
	public final EgressAgent 					agent;

	public AgentDisplay(AgentDisplayType type, EgressAgent a) {
		this.type = type;
		this.agent = a;
		// Kept after both final fields are assigned, so the native peer is registered only for a
		// display whose type and agent are already set.
		this.nativeConstructed(this.resolveNativeClass());
	}
	
	public EgressAgent getAgent() {
		return this.agent;
	}
	
	protected AgentDisplayType getDisplayType() {
		return this.type;
	}

	protected long getProfileSeed() {
		return this.agent.getProfileSeed();
	}
	protected long getOrientSeed() {
		return this.agent.getOrientSeed();
	}
	protected Point3d getLocation() {
		return this.agent.getLocPoint();
	}
	protected OccProfile getProfile() {
		return this.agent.getProfile();
	}
	protected boolean isTestAgent() {
		return false;
	}
	
	public Point3f getColor() {
		return this.agent.getProfile().getProperty(OccProfile.PROP_COLOR);
	}
	/** returns null if agent doesn't belong to any enabled groups! */
	public Point3f getGroupColor() {
		return this.getGroupColor(OccGroupObj.PROP_COLOR);
	}
	/** returns null if agent doesn't belong to any enabled groups! */
	public Point3f getGroupTemplateColor() {
		return this.getGroupColor(OccGroupObj.PROP_TEMPLATE_COLOR);
	}
	private Point3f getGroupColor(IPropertySet.Prop<Color> prop) {
		// this could happen during manip. switch to manip obj
		ManipMgr mm = MerlinApp.getApp().getModelView().getManipMgr();
		// While this agent is being manipulated, group membership is read from the manip object
		// instead of the stored agent.
		final IMutableGeomSrc obj = (mm.isManipulating(this.agent) ? mm.getCurrentManipObj() : this.agent);
		
		if (obj instanceof ICompElement) {
			final Collection<?> groups = Proxy.getProxyParents((ICompElement)obj, false);
			if (groups != null) {
				// we don't care WHICH group this agent might be in;
				// as long as we find SOME enabled group for this agent, return its color.
				for (Object o : groups) {
					if (o instanceof OccGroupObj) {
						// check to see if group is enabled
						final Object genabled = ((OccGroupObj)o).getProperty(MerlinData.ENABLED);
						// Only an explicit Boolean false skips a group; a missing or non-Boolean
						// ENABLED value counts as enabled.
						if (genabled instanceof Boolean && ((Boolean)genabled) == false) {
							// disabled, try again.
							continue;
						}
						final Color c = ((OccGroupObj)o).getProperty(prop);
						// The first enabled group decides, even when its color is null; later
						// groups are not tried.
						return (c == null ? null : AgentDisplay.toP3f(c));
					}
				}
			}
		}
		return null;
	}
	
	protected Point3f getBehaviorColor() {
		return toP3f(this.getAgent().getBehavior().getColor());
	}
	/**
	 * getComponents fills RGBA in the color's own color space and alpha is dropped, e.g. Color.RED
	 * gives (1,0,0).
	 */
	private static Point3f toP3f(final Color c) {
		final float[] comp = new float[4];
		c.getComponents(comp);
		return new Point3f(comp[0], comp[1], comp[2]);
	}
	
	public Object getSelectionObj() {
		return this.agent;
	}
}
