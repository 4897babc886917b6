// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;

/**
 * Asks how to show the objects carrying the chosen tags: whether an object needs any or all of
 * them, and whether the objects are selected or listed.
 */
public class ShowTaggedObjsDialog extends guiDialog {
   private static final long serialVersionUID = 1L;

   /** Access to the taggable objects and their tags. */
   public interface ICallback<E, TagT> {
      Collection<? extends E> getAllTaggable();

      Set<? extends TagT> getTags(E obj);
   }

   public enum ShowMode {
      SELECT, LIST
   }

   public enum TagsCombine {
      ANY("with any of"), ALL("with all of");

      public final String desc;

      TagsCombine(String desc) {
         this.desc = desc;
      }
   }

   private final guiLabel d_tagsLbl = new guiLabel(" ");
   private final guiRadioButton d_any = new guiRadioButton("Objects with any of the tags", true);
   private final guiRadioButton d_all = new guiRadioButton("Objects with all of the tags");
   private final guiRadioButton d_select = new guiRadioButton("Select the objects", true);
   private final guiRadioButton d_list = new guiRadioButton("List the objects");

   public ShowTaggedObjsDialog(Window owner) {
      super(owner, "Show Tagged Objects", OK | CANCEL);
      new guiButtonGroup(d_any, d_all);
      new guiButtonGroup(d_select, d_list);
      final GridBagHelper h = new GridBagHelper(getDialogPane());
      h.addRow("Tags:", d_tagsLbl, 1.0, 0);
      h.addTitle("Find");
      h.addIdentRow(d_any, 0);
      h.addIdentRow(d_all, 0);
      h.addTitle("Show");
      h.addIdentRow(d_select, 0);
      h.addIdentRow(d_list, 0);
      h.finalizeRows();
   }

   /** Shows the names of the chosen tags. */
   public <TagT> void setTags(Collection<? extends TagT> tags, Function<? super TagT, String> name) {
      final StringBuilder b = new StringBuilder();
      for (TagT t : tags) {
         if (b.length() > 0)
            b.append(", ");
         b.append(name.apply(t));
      }
      d_tagsLbl.setText(b.toString());
   }

   public ShowMode getShowMode() {
      return d_list.isSelected() ? ShowMode.LIST : ShowMode.SELECT;
   }

   public TagsCombine getTagsCombine() {
      return d_all.isSelected() ? TagsCombine.ALL : TagsCombine.ANY;
   }

   /** The objects carrying the tags, combined as chosen. */
   public <E, TagT> Set<? extends E> getTaggedObjs(ICallback<E, TagT> cb, Collection<? extends TagT> tags) {
      return getTagsCombine() == TagsCombine.ALL ? getObjsAll(cb, tags) : getObjsAny(cb, tags);
   }

   /** The objects carrying at least one of the tags. */
   public static <E, TagT> Set<? extends E> getObjsAny(ICallback<E, TagT> cb, Collection<? extends TagT> tags) {
      final Set<E> out = new LinkedHashSet<>();
      for (E e : cb.getAllTaggable()) {
         final Set<? extends TagT> has = cb.getTags(e);
         for (TagT t : tags)
            if (has.contains(t)) {
               out.add(e);
               break;
            }
      }
      return out;
   }

   /** The objects carrying every one of the tags. */
   public static <E, TagT> Set<? extends E> getObjsAll(ICallback<E, TagT> cb, Collection<? extends TagT> tags) {
      final Set<E> out = new LinkedHashSet<>();
      for (E e : cb.getAllTaggable())
         if (cb.getTags(e).containsAll(tags))
            out.add(e);
      return out;
   }
}
