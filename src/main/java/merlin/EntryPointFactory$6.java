/*
 * Supplies a name validator that accepts every string, so no proposed name is rejected at this
 * stage.
 */
package merlin;

import java.util.function.Predicate;

import merlin.data.INamed;
import merlin.data.MerlinData;

import thunderheadeng.util.Predicates;

class EntryPointFactory$6 implements EntryPoint$Getter<INamed, Predicate<String>> {
    @Override
    public Predicate<String> get(MerlinData data, INamed obj) {
        return Predicates.alwaysTrue();
    }
}
