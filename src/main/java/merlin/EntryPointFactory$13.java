/*
 * Stores a visibility flag on an element as its VISIBILITY property, which the visibility getters
 * read back.
 */
package merlin;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

class EntryPointFactory$13 implements EntryPoint$Setter<ICompElement, Boolean> {
    @Override
    public void set(MerlinData data, ICompElement obj, Boolean value) {
        obj.setProperty(MerlinData.VISIBILITY, value);
    }
}
