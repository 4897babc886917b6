// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.framework;

import java.awt.Window;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.CancelledException;

/**
 * What {@link Deletion} needs from the application: the hierarchy and names of its objects,
 * their dependencies, and the deletion itself.
 */
public interface Deletion$IAppCallback<D, T> {
   D getDomain();

   Class<T> getObjType();

   /** Dependents shown to the user are those passing this filter. */
   Predicate<? super T> getUiDependentObjFilter();

   DepSnapshot<D> takeDependencySnapshot();

   Object getRoot(T t);

   T getParent(Object obj);

   Collection<? extends T> getChildren(T t);

   String getDisplayName(T t);

   String getCategoryName(T t);

   boolean isGroup(Object t);

   /** Whether a group goes when its last member goes. */
   boolean isAutoDeleteGroup(T t);

   int getNumChildren(Object t);

   Collection<? extends T> flatten(Collection<?> coll);

   <X> Collection<? extends X> flatten(Collection<?> coll, Class<X> type);

   boolean isDeletionUndoable(T obj);

   <X> Class<? super X> getDomainRequiredType(X t);

   /** Why an object cannot be deleted, or null. */
   Exception getDeletionError(Object t);

   void showObjects(Window parent, String desc, Collection<? extends T> coll);

   <X extends T> guiComboBox<X> newComboBox(Class<?> type, List<X> objs, String nullVal);

   <X extends T> Comparator<X> getSorter(Collection<? extends X> coll);

   /** Objects to add after the deletion (e.g. restored originals); may ask the user. */
   Collection<? extends T> gatherAddObjs(Deletion$DelInfo<D, T> delInfo) throws CancelledException;

   /** Deletes, as one undoable step, and adds the replacement objects. */
   void performDelete(Collection<? extends T> deletedSrcs, Deletion$DelInfo<D, T> deletions, Collection<? extends T> replObjs,
                      boolean groupCompositeAdds);

   /** Deletes the objects and replaces the references to them. */
   void delete(Deletion$DelInfo<D, T> deletions);
}
