/*
 * Reports whether renaming is allowed, straight from the object's isSetNameSupported.
 */
package merlin;

import merlin.data.INamed;
import merlin.data.MerlinData;

class EntryPointFactory$5 implements EntryPoint$Getter<INamed, Boolean> {
    @Override
    public Boolean get(MerlinData data, INamed obj) {
        return obj.isSetNameSupported();
    }
}
