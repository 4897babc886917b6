// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Renames objects with a pattern. The pattern is text with keywords ({name}, {type}, {index},
 * {selection}, {id}) that each object fills in. Names are then made unique within the name
 * group of each object by numbering.
 */
public class RenameDialog extends guiDialog {
   private static final long serialVersionUID = 1L;

   /** What the dialog needs to know about the renamed objects. */
   public interface ICallback<T> {
      Object getRoot(T obj);

      List<Object> flattenHierarchy(Object root);

      Object getParent(Object obj);

      List<Object> getChildren(Object parent);

      String getName(Object obj);

      String getTypeString(T obj);

      OptionalLong getResultsId(T obj);

      /** Which names the object may take. */
      Predicate<String> getNameValidator(T obj);

      /** The group in which names must be unique, or null. */
      Object getUniqueNameGroup(T obj);

      /** The objects of a name group. */
      Collection<?> getGroupObjs(Object group);
   }

   /** The keywords a pattern may hold. */
   public enum DefaultKeywordOpts {
      NAME("{name}", "The current name"),
      TYPE("{type}", "The type of the object"),
      INDEX("{index}", "The position among its siblings, from 1"),
      SELECTION_IX("{selection}", "The position in the selection, from 1"),
      RESULTS_ID("{id}", "The results identifier");

      public final String keyword;
      public final String desc;

      DefaultKeywordOpts(String keyword, String desc) {
         this.keyword = keyword;
         this.desc = desc;
      }
   }

   private final ICallback<Object> d_cb;
   private final List<DefaultKeywordOpts> d_keywords;
   private final guiTextField d_pattern = new guiTextField(30);
   private final guiLabel d_preview = new guiLabel(" ");
   private final List<Object> d_objs;

   /** The keywords allowed that make sense for the objects. */
   public static <T> List<DefaultKeywordOpts> getDefaultKeywords(ICallback<T> cb, Collection<? extends T> objs,
                                                                  EnumSet<DefaultKeywordOpts> allowed) {
      final List<DefaultKeywordOpts> l = new ArrayList<>();
      for (DefaultKeywordOpts k : allowed) {
         if (k == DefaultKeywordOpts.RESULTS_ID) {
            boolean any = false;
            for (T t : objs)
               any |= cb.getResultsId(t).isPresent();
            if (!any)
               continue;
         }
         l.add(k);
      }
      return l;
   }

   @SuppressWarnings("unchecked")
   public <T> RenameDialog(Window owner, ICallback<T> cb, List<DefaultKeywordOpts> keywords, Collection<? extends T> objs) {
      super(owner, "Rename", OK | CANCEL);
      d_cb = (ICallback<Object>)cb;
      d_keywords = new ArrayList<>(keywords);
      d_objs = new ArrayList<>(objs);

      final Set<String> names = new HashSet<>();
      for (Object o : d_objs)
         names.add(d_cb.getName(o));
      d_pattern.setText(names.size() == 1 ? names.iterator().next() : DefaultKeywordOpts.NAME.keyword);

      final JPanel kw = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
      for (DefaultKeywordOpts k : d_keywords) {
         final JButton b = new JButton(k.keyword);
         b.setToolTipText(k.desc);
         b.addActionListener(e -> {
            d_pattern.replaceSelection(k.keyword);
            d_pattern.requestFocusInWindow();
         });
         kw.add(b);
      }
      d_pattern.getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            updatePreview();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            updatePreview();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
            updatePreview();
         }
      });

      final GridBagHelper h = new GridBagHelper(getDialogPane());
      h.addRow("New name:", d_pattern, 1.0, REMAINING_COLS);
      if (!d_keywords.isEmpty())
         h.addRow("Insert:", kw, 0);
      h.addRow("Example:", d_preview, 0);
      h.finalizeRows();
      updatePreview();
   }

   private static final int REMAINING_COLS = GridBagHelper.REMAINING;

   private void updatePreview() {
      if (d_objs.isEmpty())
         return;
      d_preview.setText(apply(d_pattern.getText(), d_objs.get(0), 0));
   }

   /** Fills the keywords of the pattern for one object. */
   private String apply(String pattern, Object obj, int selIx) {
      String s = pattern;
      if (s.contains(DefaultKeywordOpts.NAME.keyword))
         s = s.replace(DefaultKeywordOpts.NAME.keyword, String.valueOf(d_cb.getName(obj)));
      if (s.contains(DefaultKeywordOpts.TYPE.keyword))
         s = s.replace(DefaultKeywordOpts.TYPE.keyword, String.valueOf(d_cb.getTypeString(obj)));
      if (s.contains(DefaultKeywordOpts.INDEX.keyword)) {
         final Object p = d_cb.getParent(obj);
         final int ix = p == null ? -1 : d_cb.getChildren(p).indexOf(obj);
         s = s.replace(DefaultKeywordOpts.INDEX.keyword, String.valueOf(ix + 1));
      }
      if (s.contains(DefaultKeywordOpts.SELECTION_IX.keyword))
         s = s.replace(DefaultKeywordOpts.SELECTION_IX.keyword, String.valueOf(selIx + 1));
      if (s.contains(DefaultKeywordOpts.RESULTS_ID.keyword)) {
         final OptionalLong id = d_cb.getResultsId(obj);
         s = s.replace(DefaultKeywordOpts.RESULTS_ID.keyword, id.isPresent() ? String.valueOf(id.getAsLong()) : "");
      }
      return s.trim();
   }

   @Override
   public boolean validateData(boolean showErrors, boolean other) {
      if (d_pattern.getText().trim().isEmpty()) {
         if (showErrors)
            showInvalidEntryMessage(this, "Enter a name.");
         return false;
      }
      return super.validateData(showErrors, other);
   }

   /**
    * The new names of the objects, made unique within their name groups; null for an object
    * whose name does not change.
    */
   @SuppressWarnings("unchecked")
   public <T> List<String> generateNames(T[] objs) {
      final Map<Object, String> wanted = new IdentityHashMap<>();
      for (int i = 0; i < objs.length; i++)
         wanted.put(objs[i], apply(d_pattern.getText(), objs[i], i));
      final Map<Object, String> unique = makeUnique((ICallback<T>)(ICallback<?>)d_cb, objs, o -> wanted.get(o));
      final List<String> out = new ArrayList<>();
      for (T t : objs) {
         final String n = unique.get(t);
         out.add(n == null || n.equals(d_cb.getName(t)) ? null : n);
      }
      return out;
   }

   private static final Pattern NUMBERED = Pattern.compile("^(.*?)(\\d+)$");

   /** Gives each object its wanted name, numbered where it would clash in its name group. */
   private static <T> Map<Object, String> makeUnique(ICallback<T> cb, T[] objs, Function<Object, String> wanted) {
      final Set<Object> renamed = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
      for (T t : objs)
         renamed.add(t);
      final Map<Object, Set<String>> used = new HashMap<>();
      final Map<Object, String> out = new IdentityHashMap<>();
      for (T t : objs) {
         final Object g = cb.getUniqueNameGroup(t);
         final Set<String> taken = used.computeIfAbsent(g, k -> {
            final Set<String> s = new HashSet<>();
            if (k != null)
               for (Object o : cb.getGroupObjs(k))
                  if (!renamed.contains(o))
                     s.add(cb.getName(o));
            return s;
         });
         String name = wanted.apply(t);
         if (name == null)
            continue;
         if (g != null && taken.contains(name)) {
            final Matcher m = NUMBERED.matcher(name);
            final String base = m.matches() ? m.group(1) : name + " ";
            int n = m.matches() ? Integer.parseInt(m.group(2)) : 1;
            while (taken.contains(base + n))
               n++;
            name = base + n;
         }
         taken.add(name);
         out.put(t, name);
      }
      return out;
   }

   /**
    * Names the objects from a base name each, made unique in their name groups. Returns the
    * naming, or nothing (after telling the user) when a name is not allowed.
    */
   @SuppressWarnings("unchecked")
   public static <T> Optional<Function<T, String>> validateNames(Component parent, ICallback<T> cb, Collection<? extends T> objs,
                                                                Function<? super T, String> baseName) {
      final T[] arr = (T[])objs.toArray();
      final Map<Object, String> unique = makeUnique(cb, arr, o -> baseName.apply((T)o));
      for (T t : arr) {
         final String n = unique.get(t);
         if (n != null && !cb.getNameValidator(t).test(n)) {
            JOptionPane.showMessageDialog(parent, "The name \"" + n + "\" is not allowed.", "Invalid Name", JOptionPane.ERROR_MESSAGE);
            return Optional.empty();
         }
      }
      return Optional.of(t -> unique.get(t));
   }
}
