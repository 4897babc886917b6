/*
 * Reports whether an element is shown: its VISIBILITY flag, which defaults to true when missing or
 * not a Boolean, and a display filter that does not reject it.
 */
package merlin;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

class EntryPointFactory$11 implements EntryPoint$Getter<ICompElement, Boolean> {
    @Override
    public Boolean get(MerlinData data, ICompElement obj) {
        Object visObj = obj.getProperty(MerlinData.VISIBILITY);
        boolean visible = visObj instanceof Boolean ? (Boolean)visObj : true;
        return visible && !data.displayFilter.filter(obj);
    }
}
