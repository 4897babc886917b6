/*
 * Reads a material database stored in an older stream layout and rebuilds it as the current
 * database type. It reads and drops a leading int, then reads a collection of materials and adds
 * each one to a new database named with the localized "Materials" string.
 */
package merlin.legacy.v0100.data.material;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.material.Material;

public class MaterialDB extends AMerlinObj {
    private static final long serialVersionUID = -5825269311854794460L;


    @SuppressWarnings("unchecked")
    public static merlin.data.material.MaterialDB readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // version number, not used
        in.readInt();
        
        // The cast is unchecked, so a stream with other element types fails only when the loop
        // reaches them.
        Collection<Material> materials = (Collection<Material>) in.readObject();
        
        merlin.data.material.MaterialDB database = new merlin.data.material.MaterialDB(Intl.intl("Materials"));
        
        for (Material m : materials) {
            database.add(m);
        }
        
        return database;
    }
}
