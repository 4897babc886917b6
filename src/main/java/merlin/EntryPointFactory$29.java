/*
 * Reports whether a proxy is in the current selection, testing the proxy itself rather than the
 * element it wraps.
 */
package merlin;

import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.Proxy;

class EntryPointFactory$29 implements EntryPoint$Getter<Proxy<? extends ICompElement>, Boolean> {
    @Override
    public Boolean get(MerlinData data, Proxy<? extends ICompElement> obj) {
        return data.selection.isSelected(obj);
    }
}
