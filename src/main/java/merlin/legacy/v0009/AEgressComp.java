/*
 * Serializable base of older egress components that keeps a name and a color. Each subclass builds
 * its current component and passes it through the protected fromLegacy, which copies the color
 * onto it.
 */
package merlin.legacy.v0009;

import java.awt.Color;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

/**
 * Legacy base of the egress components of models before version 9. Each subclass converts
 * itself to its current class in {@link #fromLegacy()}, which merlin.io.MerlinOIS calls when it
 * reads the object.
 */
public abstract class AEgressComp extends NamedMerlinObj implements Serializable {

	static final long serialVersionUID = 1L;

	private Color d_color;

	public AEgressComp() {
		super("");
	}

	/** Returns the current component equivalent to this legacy one. */
	public abstract IEgressComp fromLegacy();

	/** Applies the settings common to all components to the converted component. */
	protected <T extends merlin.data.egress.geom.AEgressComp> T fromLegacy(T comp) {
		// A color missing from the stream keeps the component's default color.
		if (d_color != null) {
			comp.setColor(d_color);
		}
		// The same component is returned, so a subclass can finish its conversion in a single
		// return statement.
		return comp;
	}
}
