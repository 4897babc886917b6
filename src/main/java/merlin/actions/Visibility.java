package merlin.actions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.util.MerlinUtil;

import thunderheadeng.util.LinkedIdentityHashSet;

public class Visibility
{
	/**
	 * Shows the primary objects and hides the secondary ones, including their children, occupants and waypoints.
	 * <p>
	 * For objects in both sets, <code>snap</code> decides: <code>true</code> shows them, <code>false</code> hides them.
	 */
	public static void setVisibility(MerlinData data, Collection<?> primary, Collection<?> secondary, boolean snap)
	{
		// Identity sets keep distinct but equal objects apart and preserve insertion order.
		Set<ICompElement> hPrimary = new LinkedIdentityHashSet<>(primary.size());
		Set<ICompElement> hSecondary = new LinkedIdentityHashSet<>(secondary.size());

		for (Object obj : primary)
			collectVisibilityHierarchy(data, hPrimary, obj);

		for (Object obj : secondary)
			collectVisibilityHierarchy(data, hSecondary, obj);

		// remove groups without the visibility property
		removeGroups(hPrimary);
		removeGroups(hSecondary);

		// if any primary object is clipped by a floor, keep all floors visible
		if (containsClipped(data, primary))
		{
			// Floors leave the hidden set and join the shown set before the snap rule, so they end
			// up visible in both modes.
			hSecondary.removeAll(data.floors.getMembers());
			hPrimary.addAll(data.floors.getMembers());
		}

		if (snap)
		{
			//------ remove all shown elements from the hidden ones
			hSecondary.removeAll(hPrimary);

			//------ add undo hooks
			Undo.insertUndoEntry_propRestore(data, hSecondary, MerlinData.VISIBILITY);
			Undo.insertUndoEntry_propRestore(data, hPrimary, MerlinData.VISIBILITY);

			//------ clear the visible flag
			setVisibility(hSecondary, false);

			//------ set the visible flag
			setVisibility(hPrimary, true);
		}
		else
		{
			//------ remove all hidden elements from the shown ones
			hPrimary.removeAll(hSecondary);

			//------ add undo hooks
			Undo.insertUndoEntry_propRestore(data, hPrimary, MerlinData.VISIBILITY);
			Undo.insertUndoEntry_propRestore(data, hSecondary, MerlinData.VISIBILITY);

			//------ set the visible flag
			setVisibility(hPrimary, true);

			//------ clear the visible flag
			setVisibility(hSecondary, false);
		}
	}

	/**
	 * @return <code>true</code> if any objs in <code>objs</code> are clipped by a floor
	 */
	private static boolean containsClipped(MerlinData data, Collection<?> objs)
	{
		MerlinApp app = MerlinApp.getApp();

		if (app == null)
			return false;

		GlobalDisplayMgr visualUpdators = app.getModelView().getDisplayManager();

		for (Object obj : MerlinUtil.flatten(objs))
		{
			if (visualUpdators.isClippedByFloor(obj))
				return true;
		}

		return false;
	}

	private static void collectVisibilityHierarchy(MerlinData data, Set<ICompElement> flatObjs, Object obj)
	{
		// A failed add means the object was already collected. This stops recursion on shared
		// children and cycles.
		if ((! (obj instanceof ICompElement)) || ! flatObjs.add((ICompElement) obj))
			return;

		if (obj instanceof IEgressOccupiable)
		{
			IEgressOccupiable occ = (IEgressOccupiable) obj;

			for (EgressAgent agent : occ.getOccupants())
			{
				collectVisibilityHierarchy(data, flatObjs, agent);
			}

			for (GotoWaypoint gtop : occ.getWaypoints())
			{
				collectVisibilityHierarchy(data, flatObjs, gtop);
			}
		}

		for (Object child : data.hierarchy.getChildren(obj))
		{
			collectVisibilityHierarchy(data, flatObjs, child);
		}
	}

	private static void removeGroups(Set<ICompElement> objs)
	{
		Iterator<ICompElement> it = objs.iterator();
		while (it.hasNext())
		{
			ICompElement obj = it.next();
			// Groups without a VISIBILITY property are dropped. Their members were already
			// collected separately.
			if (obj instanceof Composite && ! obj.getPropTypes(1).contains(MerlinData.VISIBILITY))
				it.remove();
		}
	}

	private static void setVisibility(Set<ICompElement> objs, boolean value)
	{
		Boolean transValue = value ? Boolean.TRUE : Boolean.FALSE;

		Composite.setProperty(MerlinData.VISIBILITY, transValue, objs);
	}
}
