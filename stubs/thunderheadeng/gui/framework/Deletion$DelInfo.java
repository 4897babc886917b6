// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.framework;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import thunderheadeng.dependencies.DepSnapshot;

/**
 * What a deletion removes: the objects, what each deleted object's references are replaced with
 * (null drops them), and the dependency snapshot taken before.
 */
public class Deletion$DelInfo<D, T> {
   private final Set<T> d_delObjs;
   private final Map<T, T> d_replacements;
   private final DepSnapshot<D> d_deps;

   public Deletion$DelInfo(Set<T> delObjs, Map<T, T> replacements, DepSnapshot<D> deps) {
      d_delObjs = Collections.unmodifiableSet(delObjs);
      d_replacements = Collections.unmodifiableMap(replacements);
      d_deps = deps;
   }

   /** The objects deleted (each with what it contains). */
   public Set<T> delObjs() {
      return d_delObjs;
   }

   /** Deleted object to its replacement in the references of other objects (null removes them). */
   public Map<T, T> replacements() {
      return d_replacements;
   }

   public DepSnapshot<D> deps() {
      return d_deps;
   }
}
