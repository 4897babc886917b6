/*
 * Exposes the members of a JSON composite to a manager dialog as JsonObjs, filtered by a predicate
 * that starts out accepting everything and is replaced by filter. getSorted and size recompute
 * from the composite's current members on every call, keeping member order. Each member is cast to
 * JsonObj, so a member of another type throws ClassCastException.
 */
package merlin.actions;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.data.Composite;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.gui.ManagerDlg$IManager;

import thunderheadeng.util.Predicates;

public class EditJsonObjs$CompositeManager implements ManagerDlg$IManager<JsonObj> {
	private final MerlinData						d_md;
	private Composite<? super JsonObj>		d_objs;
	private Predicate<JsonObj>				d_filter		= Predicates.alwaysTrue();
	
	
	public EditJsonObjs$CompositeManager(MerlinData md, Composite<? super JsonObj> comp) {
		super();
		d_md = md;
		d_objs = comp;
	}
	
	@Override
	public String describe(JsonObj t) {
		return t.getName();
	}
	
	@Override
	public Collection<JsonObj> getSorted() {
		return d_objs.getMembers().stream().map(obj -> (JsonObj) obj).filter(d_filter).collect(Collectors.toList());
	}
	
	@Override
	public int size() {
		return (int) d_objs.getMembers().stream().map(obj -> (JsonObj) obj).filter(d_filter).count();
	}
	
	@Override
	public void filter(Predicate<JsonObj> filter) {
		d_filter = filter;
	}
}
