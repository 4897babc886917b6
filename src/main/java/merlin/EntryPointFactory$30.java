/*
 * Gives a proxy the icon of the element it wraps, using the TV_GetIcon function registered for
 * that element's runtime class.
 */
package merlin;

import java.util.function.Consumer;

import javax.swing.Icon;

import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.Proxy;

class EntryPointFactory$30 implements EntryPoint$AsyncGetter<Proxy<? extends ICompElement>, Icon> {
    @Override
    public Icon get(MerlinData data, Proxy<? extends ICompElement> obj, Consumer<Icon> callback) {
        // The wrapped element must be non-null, since its class drives the lookup.
        ICompElement pObj = obj.getObj();
        EntryPoint$AsyncGetter<Object, Icon> getter = (EntryPoint$AsyncGetter<Object, Icon>) (EntryPoint$Func) EntryPointFactory.findFunc(pObj.getClass(), EntryPointFactory.FuncType.TV_GetIcon);
        // The callback is passed on unchanged, so any later icon update comes from the wrapped
        // element's own getter.
        return getter.get(data, pObj, callback);
    }
}
