/*
 * Reads an element's ENABLED property, and treats a missing or non-Boolean value as enabled, so
 * the getter returns true.
 */
package merlin;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

class EntryPointFactory$12 implements EntryPoint$Getter<ICompElement, Boolean> {
    @Override
    public Boolean get(MerlinData data, ICompElement obj) {
        Object enabledObj = obj.getProperty(MerlinData.ENABLED);
        return (enabledObj instanceof Boolean) ? (Boolean)enabledObj : true;
    }
}
