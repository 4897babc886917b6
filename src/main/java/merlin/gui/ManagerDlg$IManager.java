package merlin.gui;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * By default getSorted supplies the list content through ManagerDlg.getModelColl. size() bounds
 * the selection indices.
 */
public interface ManagerDlg$IManager<T> {

    /**
     * @return Size of the manager
     */
    int size();

    /**
     * @param t An element
     * @return Description of the element
     */
    String describe(T t);

    /**
     * @return Sorted collection
     */
    Collection<T> getSorted();

    /**
     * Filter the manager.
     * @param filter Filter
     */
    void filter(Predicate<T> filter);
}
