/*
 * Turns a drawn planar geometry into a new occupant source and adds it at the end of the model's
 * source list, inside a write lock and a single undo step. The source box is the geometry's
 * bounding box widened by 0.19 in Z on each side. createOccSourceObj can also build a source from
 * a component when no box is given.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.stat.Urn;

public class OccSourceBuilder implements PlanarGeomBuilder.IGeomBuilder {
	// Z bounds of the new source are widened by +- this value.
	private final double Z_TOLERANCE = 0.19;

	@Override
	public void build(MerlinData mdl, PlanarGeomBuilder builder, IGeom g) {
		AABox box = g.getBoundingBox(new AABox());
		// An invalid bounding box yields no source and consumes no name.
		if(!box.isValid()) return;

		box.set(box.getMinX(), box.getMinY(), 
				box.getMinZ() - Z_TOLERANCE, 
				box.getMaxX(), box.getMaxY(), 
				box.getMaxZ() + Z_TOLERANCE);

		INameGenerator names = mdl.occSourceNameGen;

		final OccSourceObj obj = createOccSourceObj(mdl, box, null, names);

		try (MerlinData.WriteLock __ = mdl.lockWrite()) {
			Undo.begin(Intl.intl("New Occupants Source"));
			try {
				AddObject.add(mdl, mdl.occSources, mdl.occSources.getMembers().size(),
						obj);
			} finally {
				// The name generator advances in the finally block, so a failed add still moves on
				// to the next name.
				Undo.end(mdl);
				names.nextName();
			}
		}
	}

	public static OccSourceObj createOccSourceObj(
			MerlinData mdl, 
			AABox box, 
			IEgressComp comp,
			INameGenerator names) {
		String name = names.getCurrentName();

		OccSourceObj obj;

		if(box != null) {
			obj = new OccSourceObj(name, box);
		} else {
			assert(comp != null);
			obj = new OccSourceObj(name, comp);
		}

		// Defaults to the first profile and the first behavior in the model; iterator().next()
		// throws if either collection is empty.
		obj.set(OccSourceObj.PROP_PROFILE_DIST, new Urn<OccProfile>(mdl.profiles.flatten(OccProfile.class).iterator().next()));
		obj.set(OccSourceObj.PROP_BEHAVIOR_DIST, new Urn<Behavior>(mdl.behaviors.flatten(Behavior.class).iterator().next()));

		// Group populations are not specified by default.
		obj.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, new Urn<OccGroupTypeObj>(mdl.occGroupTypes.NO_GROUP_TYPE));

		return obj;
	}
}
