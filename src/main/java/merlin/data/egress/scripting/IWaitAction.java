/*
 * Behavior action that makes an occupant wait. It exposes its name and wait mode as properties
 * through generic get/set and is never immediate.
 */
package merlin.data.egress.scripting;

import common.data.WaitMode;

import java.util.List;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet.Prop;

public interface IWaitAction extends IBehaviorAction {
    /**
     * Defaults to AVOID, is displayed by the mode's name field, and is marked as supported in
     * scenarios.
     */
    public static final DisplayProp<WaitMode> MODE =
            DisplayProps.build("IWaitAction.MODE", WaitMode.class, WaitMode.AVOID, Intl.intl("Wait Mode"),
                    Intl.intl("Defines how the occupant will wait during this action."))
            .attrMarkScenarioSupported()
            .attrFormatValue(m -> m.name)
            .attrToProp();
    public static final PropertyDefs<IWaitAction> PROP_TYPES = new PropertyDefs<>(IWaitAction.class, List.of(), NamedMerlinObj.NAME, MODE);
    
    @Override
    default boolean isImmediate() {
        return false;
    }
    
    <T> T get(Prop<T> prop);
    <T> void set(Prop<T> prop, T val);
}
