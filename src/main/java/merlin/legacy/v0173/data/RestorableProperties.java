/*
 * A legacy property bundle read from a stream is swapped for a new GenerateModelFromBIMProps. The
 * new object takes over the stored property set and the results id.
 */
package merlin.legacy.v0173.data;

import java.io.ObjectStreamException;

import merlin.actions.floorextract.GenerateModelFromBIMProps;
import merlin.data.AMerlinObj;

import thunderheadeng.util.PropertySet;

/**
 * Legacy property bundle of models before version 174, when the bundle was a plain (not
 * abstract) class. The only bundle kept then was the one of the "Generate Model from BIM"
 * action, so it becomes a {@link GenerateModelFromBIMProps} with the same properties.
 */
public class RestorableProperties extends AMerlinObj {
	static final long serialVersionUID = 1L;

	public PropertySet d_props;

	private Object readResolve() throws ObjectStreamException {
		final GenerateModelFromBIMProps props = new GenerateModelFromBIMProps();
		// A null set in the stream keeps the property set the new object starts with, rather than
		// storing null.
		if (d_props != null) {
			props.d_props = d_props;
		}
		// Copies the results id read from the stream, so the replacement keeps the same id.
		props.setResultsId(getResultsId());
		return props;
	}
}
