/*
 * Supplies an object's display name straight from INamed.getName.
 */
package merlin;

import merlin.data.INamed;
import merlin.data.MerlinData;

class EntryPointFactory$3 implements EntryPoint$Getter<INamed, String> {
    @Override
    public String get(MerlinData data, INamed obj) {
        return obj.getName();
    }
}
