/*
 * Looks up the object's entry point, asks it for a category name and passes that name through
 * makeValidType.
 */
package merlin;

import merlin.data.MerlinData;

class EntryPointFactory$1 implements EntryPoint$Getter<Object, String> {
    @Override
    public String get(MerlinData data, Object obj) {
        return EntryPointFactory.makeValidType(EntryPointFactory.get(obj).getCategoryName(data, obj));
    }
}
