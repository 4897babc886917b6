/*
 * Returns only the element's own VISIBILITY flag, true when missing or not a Boolean, and never
 * consults the display filter.
 */
package merlin;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

class EntryPointFactory$14 implements EntryPoint$Getter<ICompElement, Boolean> {
    @Override
    public Boolean get(MerlinData data, ICompElement obj) {
        Object visObj = obj.getProperty(MerlinData.VISIBILITY);
        return (visObj instanceof Boolean) ? (Boolean)visObj : true;
    }
}
