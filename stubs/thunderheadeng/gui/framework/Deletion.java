// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.framework;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.gui.Application;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Pair;

/**
 * Deletes objects of an application's model. It finds what goes with them (groups left empty
 * that delete themselves, objects that cannot exist without them), checks that every object may
 * be deleted, shows the user the other objects whose references will be removed, and then
 * deletes through the application's callback. References to deleted objects are removed.
 */
public class Deletion<D, T> {
   private final Deletion$IAppCallback<D, T> d_app;

   public Deletion(Deletion$IAppCallback<D, T> app) {
      d_app = app;
   }

   /**
    * Prepares a deletion with the user: returns the status and, on success, the work that
    * deletes (run by the caller).
    *
    * @param showDlg whether the user is shown the objects that refer to the deleted ones
    */
   public Pair<Deletion$DelStatus, Runnable> startUiDelete(Application app, Collection<? extends T> candidates, boolean showDlg) {
      final Window parent = app == null ? null : app.getActiveFrame();
      final Set<T> roots = new LinkedHashSet<>(candidates);
      if (roots.isEmpty())
         return new Pair<>(Deletion$DelStatus.CANCELLED, () -> { });

      for (T t : roots) {
         final Exception err = d_app.getDeletionError(t);
         if (err != null) {
            JOptionPane.showMessageDialog(parent, d_app.getDisplayName(t) + ": " + err.getLocalizedMessage(), "Cannot Delete",
                                          JOptionPane.ERROR_MESSAGE);
            return new Pair<>(Deletion$DelStatus.FAILED, () -> { });
         }
      }

      final Deletion$DelInfo<D, T> info = analyze(roots);

      if (showDlg) {
         final List<T> deps = referencingObjs(info);
         if (!deps.isEmpty()) {
            deps.sort(d_app.getSorter(deps));
            final StringBuilder b = new StringBuilder("The following objects refer to the objects being deleted.\n"
                  + "Their references will be removed:\n\n");
            int n = 0;
            for (T d : deps) {
               if (n++ == 15) {
                  b.append("... (").append(deps.size() - 15).append(" more)\n");
                  break;
               }
               b.append("  ").append(d_app.getCategoryName(d)).append(": ").append(d_app.getDisplayName(d)).append('\n');
            }
            b.append("\nContinue with the deletion?");
            final Object[] options = { "Delete", "Show Objects", "Cancel" };
            while (true) {
               final int r = JOptionPane.showOptionDialog(parent, b.toString(), "Delete", JOptionPane.YES_NO_CANCEL_OPTION,
                                                          JOptionPane.WARNING_MESSAGE, null, options, options[0]);
               if (r == 1) {
                  d_app.showObjects(parent, "Referencing Objects", deps);
                  continue;
               }
               if (r != 0)
                  return new Pair<>(Deletion$DelStatus.CANCELLED, () -> { });
               break;
            }
         }
      }

      final Collection<? extends T> adds;
      try {
         adds = d_app.gatherAddObjs(info);
      } catch (CancelledException e) {
         return new Pair<>(Deletion$DelStatus.CANCELLED, () -> { });
      }
      return new Pair<>(Deletion$DelStatus.SUCCESS, () -> d_app.performDelete(roots, info, adds, undoable(info)));
   }

   /** Deletes without asking anything. */
   public Deletion$DelStatus headlessDelete(D data, Collection<? extends T> candidates, boolean replaceWithGroups) {
      return headlessDelete(data, candidates, replaceWithGroups, t -> { });
   }

   /**
    * Deletes without asking anything; the analyzer sees every object deleted.
    *
    * @param replaceWithGroups whether added objects are gathered with the deleted ones' groups
    */
   public Deletion$DelStatus headlessDelete(D data, Collection<? extends T> candidates, boolean replaceWithGroups,
                                            Consumer<? super T> analyzer) {
      final Set<T> roots = new LinkedHashSet<>(candidates);
      if (roots.isEmpty())
         return Deletion$DelStatus.CANCELLED;
      for (T t : roots)
         if (d_app.getDeletionError(t) != null)
            return Deletion$DelStatus.FAILED;
      final Deletion$DelInfo<D, T> info = analyze(roots);
      info.delObjs().forEach(analyzer);
      d_app.performDelete(roots, info, Collections.emptyList(), undoable(info));
      return Deletion$DelStatus.SUCCESS;
   }

   /** Whether every deletion can be undone; otherwise the application breaks its undo chain. */
   private boolean undoable(Deletion$DelInfo<D, T> info) {
      for (T t : info.delObjs())
         if (!d_app.isDeletionUndoable(t))
            return false;
      return true;
   }

   /** The objects deleted, their replacements (null) and the dependencies. */
   private Deletion$DelInfo<D, T> analyze(Set<T> roots) {
      final Class<T> type = d_app.getObjType();
      final Set<T> del = new LinkedHashSet<>(roots);
      final DepSnapshot<D> deps = d_app.takeDependencySnapshot();

      boolean grew = true;
      while (grew) {
         grew = false;
         // Groups that delete themselves when left empty go with their last members.
         for (T t : new ArrayList<>(del)) {
            final T p = d_app.getParent(t);
            if (p == null || del.contains(p) || !d_app.isAutoDeleteGroup(p))
               continue;
            boolean all = true;
            for (T c : d_app.getChildren(p))
               all &= isDeleted(c, del);
            if (all && d_app.getDeletionError(p) == null)
               grew |= del.add(p);
         }
         // Objects that cannot exist without a deleted object go too.
         for (T t : everything(del)) {
            for (Dependency<? super D, ?> d : deps.getDependents(t)) {
               if (d.link() != DLink.STRONG || d.supportsReplacement() || !type.isInstance(d.source))
                  continue;
               final T src = type.cast(d.source);
               if (!isDeleted(src, del) && d_app.getDeletionError(src) == null)
                  grew |= del.add(src);
            }
         }
      }

      final Map<T, T> repl = new LinkedHashMap<>();
      for (T t : everything(del))
         repl.put(t, null);
      return new Deletion$DelInfo<>(del, repl, deps);
   }

   /** The deleted objects and everything inside them. */
   private Set<T> everything(Set<T> del) {
      final Set<T> all = new LinkedHashSet<>();
      final List<T> todo = new ArrayList<>(del);
      while (!todo.isEmpty()) {
         final T t = todo.remove(todo.size() - 1);
         if (all.add(t))
            todo.addAll(d_app.getChildren(t));
      }
      return all;
   }

   private boolean isDeleted(Object t, Set<T> del) {
      for (Object p = t; p != null; p = d_app.getParent(p))
         if (del.contains(p))
            return true;
      return false;
   }

   /** Objects outside the deletion whose references to deleted objects are removed. */
   private List<T> referencingObjs(Deletion$DelInfo<D, T> info) {
      final Class<T> type = d_app.getObjType();
      final Predicate<? super T> show = d_app.getUiDependentObjFilter();
      final Set<T> out = new LinkedHashSet<>();
      for (T t : info.replacements().keySet()) {
         for (Dependency<? super D, ?> d : info.deps().getDependents(t)) {
            if (d.link() == DLink.CONTAINED_BY || !type.isInstance(d.source))
               continue;
            final T src = type.cast(d.source);
            if (!isDeleted(src, info.delObjs()) && show.test(src))
               out.add(src);
         }
      }
      return new ArrayList<>(out);
   }
}
