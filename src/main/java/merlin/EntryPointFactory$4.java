/*
 * Renames an object by passing a one-element list and the new name to RenameAction.rename, with
 * null as its second argument.
 */
package merlin;

import java.util.Arrays;

import merlin.actions.RenameAction;
import merlin.data.INamed;
import merlin.data.MerlinData;

class EntryPointFactory$4 implements EntryPoint$Setter<INamed, String> {
    @Override
    public void set(MerlinData data, INamed obj, String value) {
        RenameAction.rename(data, null, Arrays.asList(obj), value);
    }
}
