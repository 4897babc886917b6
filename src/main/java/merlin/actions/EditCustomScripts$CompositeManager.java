/*
 * Exposes the members of a script composite to a manager dialog as ScriptObjs, filtered by a
 * predicate that starts out accepting everything and is replaced by filter. getSorted and size
 * recompute from the composite's current members on every call, keeping member order. Each member
 * is cast to ScriptObj, so a member of another type throws ClassCastException.
 */
package merlin.actions;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.scripting.ScriptObj;
import merlin.gui.ManagerDlg$IManager;

import thunderheadeng.util.Predicates;

public class EditCustomScripts$CompositeManager implements ManagerDlg$IManager<ScriptObj> {
	private Composite<? super ScriptObj>		d_objs;
	private Predicate<ScriptObj>				d_filter		= Predicates.alwaysTrue();
	
	
	public EditCustomScripts$CompositeManager(MerlinData md, Composite<? super ScriptObj> comp) {
		super();
		d_objs = comp;
	}
	
	@Override
	public String describe(ScriptObj t) {
		return t.getName();
	}
	
	@Override
	public Collection<ScriptObj> getSorted() {
		return d_objs.getMembers().stream().map(obj -> (ScriptObj) obj).filter(d_filter).collect(Collectors.toList());
	}
	
	@Override
	public int size() {
		return (int) d_objs.getMembers().stream().map(obj -> (ScriptObj) obj).filter(d_filter).count();
	}
	
	@Override
	public void filter(Predicate<ScriptObj> filter) {
		d_filter = filter;
	}
}
