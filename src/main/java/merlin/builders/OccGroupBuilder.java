/*
 * Builds a JoinOccGroup action that either joins or leads one chosen occupant group. The selection
 * lives in d_group and is kept current by observing the application's data events. When the group
 * is removed, the selection is cleared and reset picks the first remaining group. While nothing is
 * selected, the first newly added group is taken. Validity depends only on a group being selected.
 */
package merlin.builders;

import java.util.Collection;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

public class OccGroupBuilder extends ABehaviorActionBuilder {

	public static enum Type {
		JOIN_GROUP,
		LEAD_GROUP
	}

	// Fired when the currently selected group changes.
	final public static Object GROUP_CHANGED = "OccGroupBuilder.GROUP_CHANGED";

	private Type d_type;
	private OccGroupObj d_group;

	public OccGroupBuilder(MerlinData mdl, Type tp) {
		super(mdl);
		
		
		// Both enum values pass this test, so every instance with a non-null type registers as an
		// observer.
		if(tp.equals(Type.JOIN_GROUP) || tp.equals(Type.LEAD_GROUP)) {
			MerlinApp.getApp().getData().getEvents().addObserver(this);
		}
		this.d_type = tp;
		
		// d_type must be assigned first, since reset only picks a default group for the two known
		// types.
		reset();
	}


	@Override
	protected IBehaviorAction create(MerlinData pack) {
		switch(d_type) {
		case LEAD_GROUP:
			return new JoinOccGroup(d_group, JoinOccGroup.Type.LEAD_GROUP);
			
			
		// JOIN_GROUP lands here; d_group may still be null when no groups exist.
		default:
			return new JoinOccGroup(d_group, JoinOccGroup.Type.JOIN_GROUP);
			
		}
	}

	@Override
	protected void reset() {
		if(d_type == Type.JOIN_GROUP
				|| d_type == Type.LEAD_GROUP ) {
			if(d_group == null) {
				Collection<OccGroupObj> groups = MerlinApp.getApp().getData().occGroups
						.flatten(OccGroupObj.class);
			
				if(!groups.isEmpty()) {
					setGroup(groups.iterator().next());
				}
			}
		}
		
	}

	@Override
	public boolean isValid() {
		return d_group != null;
	}


	public OccGroupObj getGroup() {
		return d_group;
	}

	public void setGroup(OccGroupObj under) {
		d_group = under;
		// Both events fire even when the same group is set again.
		firePropChanged(VALIDITY);
		firePropChanged(GROUP_CHANGED);
	}


	@Override
	public void update(Events ev) {
		super.update(ev);

		// Track which group is selected
		Set<EventChannel> chnls = ev.getAffectedChannels(OccGroupObj.class);
		for (EventChannel c : chnls) {
			// If our group is removed, null it.
			for (OccGroupObj s : (Set<OccGroupObj>) c.getRemovedObjs()) {
				if (d_group == s) {
					setGroup(null);
					reset();
					break;
				}
			}

			// If we don't have a group yet, pick one from new ones.
			if ( d_group == null) {
				Set<OccGroupObj> newOnes = c.getAddedObjs();
				if(!newOnes.isEmpty()) {
					setGroup(newOnes.iterator().next());
				}
			}
		}
	}

	@Override
	protected String getName(MerlinData context) {
		return create(context).getName();
	}

	@Override
	protected boolean mustBeLast(MerlinData context) {
		return create(context).mustBeLast();
	}
}
