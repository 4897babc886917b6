/*
 * Adapts a Boolean occupant property to two display strings so it can be edited with a string
 * combo box, optionally inverting the meaning. For example, with invert set, choosing checkStr
 * stores false and a stored true reads back as uncheckStr.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

class OccEditorPanel$BoolToStrProp implements CompElementActions.IObjectProp<ICompElement, String> {
    private final String d_checkStr, d_uncheckStr;
    private final CompElementActions.IObjectProp<ICompElement, Boolean> d_boolProp;
    /**
     * Used for "Ignore One-way Door Restrictions": choosing "Yes" stores false in the obey-one-way
     * property.
     */
    private final boolean d_invert;    //true = if false, check str.

    public OccEditorPanel$BoolToStrProp(CompElementActions.IObjectProp<ICompElement, Boolean> boolProp, String checkStr, String uncheckStr,
                                        boolean invert) {
        d_boolProp = boolProp;
        d_checkStr = checkStr;
        d_uncheckStr = uncheckStr;
        d_invert = invert;
    }

    @Override
    public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
        return objs;
    }

    @Override
    public void set(MerlinData data, Collection<? extends ICompElement> objs, String val) {
        // Any value other than checkStr, including uncheckStr or null, counts as unchecked.
        Boolean bval = d_checkStr.equals(val);
        if (d_invert) {
            bval = !bval;
        }
        d_boolProp.set(data, objs, bval);
    }

    @Override
    public Object get(MerlinData data, Collection<? extends ICompElement> objs) {
        Object val = d_boolProp.get(data, objs);
        if (val instanceof Boolean) {
            boolean bval = (boolean) val;
            if (d_invert) {
                bval = !bval;
            }
            return bval ? d_checkStr : d_uncheckStr;
        } else {
            // A non-Boolean result, such as a marker for mixed values, is passed through unchanged
            // for the connection to handle.
            return val;
        }
    }
}
