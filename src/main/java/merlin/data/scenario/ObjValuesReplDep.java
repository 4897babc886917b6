package merlin.data.scenario;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import merlin.actions.Undo;
import merlin.actions.Undo.CustomOp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.dependencies.DepCallback.IReplaceDep;

//TODO to reduce memory overhead, consider having custom-value maps always empty when they're equal to model defaults for that scenario, 
//			rather than only in the default scenario
//feature: add "select all references" and "remove all references" shortcuts right-clicking on a scenario custom value
class ObjValuesReplDep implements IReplaceDep<MerlinData, Scenario, Set<ICompElement>, ICompElement> {
	/**
	 * Only insertUndoEntry and replaceDependency are used for the whole-object callback.
	 */
	@Override
	public Set<ICompElement> get(MerlinData data, Scenario refer) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void insertUndoEntry(MerlinData data, Scenario refer, ICompElement ref) {
		//whole-object dependency -- insert an undo entry to restore the to-be-deleted object's custom props
		Map<Object, Object> objPropMap = refer.d_objValues.getOrDefault(ref, Collections.emptyMap());
		// Entries are removed once their last value is cleared, so an empty map would mean a stale
		// callback.
		if (objPropMap.isEmpty()) {
			//this dependency shouldn't exist if there are no customizations for this object
			assert false;
			return;
		}
		
		//insert undo entry
		Runnable uOp1 = () -> {
			refer.d_objValues.put(ref, objPropMap);
			refer.changedEvt(Scenario.OBJ_VALUES);
		};
		Runnable uOp2 = () -> {
			refer.clearObjValues(ref);
		};
		Undo.insertEntry(data, new CustomOp(uOp1, uOp2));
	}

	@Override
	public void set(MerlinData data, Scenario refer, Set<ICompElement> newRefs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<ICompElement> replace(MerlinData data, Scenario refer, Set<ICompElement> refs
			, ICompElement oldRef, ICompElement newRef) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void replaceDependency(MerlinData data, Scenario depender, ICompElement oldRef, ICompElement newRef) {
		//when the customized object is replaced, clear all its customized properties
		depender.clearObjValues(oldRef);
	}
}
