/*
 * Collects the room, location, normal and other OccTarget settings for a new occupant target as
 * properties, then creates that target in the model. setLocation must be called first, because
 * create does nothing until a room is set. create reads the values on the calling thread and hands
 * them to an operation run through UIHook. That operation takes the write lock, names the target
 * and adds it as one undo step.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinProps;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

public class OccTargetBuilder extends MerlinProps {

	public static final IPropertySet.Prop<IEgressOccupiable> ROOM = 
		new IPropertySet.Prop<IEgressOccupiable>(6435503, null);
	
	public OccTargetBuilder(MerlinData mdl) {
		super();
	}

	public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc) {
		pause();
		set(ROOM, room);
		set(OccTarget.LOCATION, loc);
		set(OccTarget.ROOM_NORMAL, roomNormal);
		resume();
	}

	public boolean isValid() {
		return get(ROOM)!=null;
	}

	public void create(Component context) {
		if(!isValid()) return;
		
		// Captured as final locals, so the operation uses the settings as they were at this call,
		// not any later edits to the builder.
		final Point3d loc = get(OccTarget.LOCATION);
		final IEgressOccupiable room = get(ROOM);
		final Vector3d rnorm = get(OccTarget.ROOM_NORMAL);
		final UnitDouble orient = get(OccTarget.ORIENT);
		final UnitDouble radius = get(OccTarget.RADIUS);
		final Double priority = get(OccTarget.PRIORITY);
		

		UIHook.run(context, "OccLocBuilder.create", new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData mdl) {
				try(MerlinData.WriteLock __ = mdl.lockWrite()) {
					Undo.begin(Intl.intl("New Occupant Target"));

					String name = mdl.occTargetsNameGen.getCurrentName();
					// The generator advances before the target is added, so the name is consumed
					// even if a later step fails.
					mdl.occTargetsNameGen.nextName();
					final OccTarget t = new OccTarget(name);
					t.set(OccTarget.RADIUS, radius);
					t.setLocation(room, rnorm, loc);
					t.set(OccTarget.ORIENT, orient);
					t.set(OccTarget.PRIORITY, priority);

					AddObject.add(mdl, mdl.occTargets, mdl.occTargets.getMembers().size(), 
							Collections.singleton(t));
					Undo.end(mdl);
				}
			}
		}, 4);
	}
}
