package merlin.data.scenario;

import merlin.actions.Undo.UndoOp;
import merlin.data.ICompElement;
import merlin.data.property.IDisplayProp;

import thunderheadeng.util.Property;

record ScenarioPropRestore<SrcT extends ICompElement, ValT>(Scenario scenario, SrcT src, IDisplayProp<ValT> prop, ValT restoreVal) implements UndoOp {
	@Override
	public boolean isMajor() {
		// Restoring a custom value is treated as a major undo step.
		return true;
	}
	
	@Override
	public UndoOp perform() {
		//get the current prop value
		Property<ValT> curVal = scenario.getObjValue(src, prop);
		assert curVal.isSupported();
		
		//set value to be restored
		scenario.setObjValue(src, prop, restoreVal);
		
		//create/return the redo entry
		return new ScenarioPropRestore<SrcT, ValT>(scenario, src, prop, curVal.orElse(prop.asProp().defVal));
	}
}
