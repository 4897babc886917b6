// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * A find dialog: the user types a search (with * and ? wildcards) and finds the next match or
 * all matches. A subclass says how objects are found and selected.
 *
 * @param <T> the type of the objects found
 * @param <D> the domain searched
 */
public abstract class AFindDlg<T, D> extends guiDialog {
   private static final long serialVersionUID = 1L;

   /** What a search does with its matches. */
   public enum ActionAfterQuery {
      FIND_NEXT, FIND_ALL
   }

   private final D d_domain;
   private final guiComboBox<String> d_search = new guiComboBox<>();
   private final guiLabel d_status = new guiLabel(" ");
   private List<T> d_found = Collections.emptyList();
   private Iterator<T> d_iter = Collections.emptyIterator();
   private String d_lastText = null;

   protected AFindDlg(Window owner, D domain) {
      super(owner, "Find", CLOSE);
      d_domain = domain;
      d_search.setEditable(true);
      final JButton next = new JButton("Find Next");
      next.addActionListener(e -> perform(d_search, d_status, ActionAfterQuery.FIND_NEXT));
      final JButton all = new JButton("Find All");
      all.addActionListener(e -> perform(d_search, d_status, ActionAfterQuery.FIND_ALL));
      final GridBagHelper h = new GridBagHelper(getDialogPane());
      h.addRow("Find:", d_search, 1.0, 0);
      h.addRow(d_status, 0);
      h.addRow(next, all, 0);
      h.finalizeRows();
      getRootPane().setDefaultButton(next);
   }

   public D getDomain() {
      return d_domain;
   }

   /** Runs a search for the text of the combo box (the application decides how). */
   public abstract void perform(guiComboBox<String> searchStringData, guiLabel status, ActionAfterQuery action);

   /** The objects matching a search text. */
   protected abstract Collection<T> find(String text);

   /** Selects the next match of {@link #getIterator()}. */
   protected abstract void selectNext();

   /** Selects all matches ({@link #getSelection()}). */
   protected abstract void selectAll();

   /** The matches not yet visited by Find Next. */
   protected Iterator<T> getIterator() {
      return d_iter;
   }

   /** All matches of the last search. */
   protected Object[] getSelection() {
      return d_found.toArray();
   }

   /**
    * Searches (again when the text changed or the matches were used up), reports the count and
    * does the action.
    */
   protected void run(guiComboBox<String> searchStringData, guiLabel status, ActionAfterQuery action) {
      final Object sel = searchStringData.getEditor().getItem();
      final String text = sel == null ? "" : sel.toString();
      if (!text.equals(d_lastText) || !d_iter.hasNext() || action == ActionAfterQuery.FIND_ALL) {
         d_found = new ArrayList<>(find(text));
         d_iter = d_found.iterator();
         d_lastText = text;
      }
      if (!text.isEmpty() && !searchStringData.getItems().contains(text))
         searchStringData.insertItemAt(text, 0);
      searchStringData.setSelectedItem(text);
      status.setText(d_found.isEmpty() ? "No matches" : d_found.size() == 1 ? "1 match" : d_found.size() + " matches");
      if (d_found.isEmpty())
         return;
      if (action == ActionAfterQuery.FIND_ALL)
         selectAll();
      else
         selectNext();
   }

   /**
    * The objects one of whose names matches the search: * matches any characters, ? one
    * character; without wildcards the text may occur anywhere. Case is ignored.
    */
   protected Collection<T> performSearch(String text, Collection<T> objs, Function<T, Stream<String>> names) {
      String p = text.trim();
      if (p.isEmpty())
         return Collections.emptyList();
      if (!p.contains("*") && !p.contains("?"))
         p = "*" + p + "*";
      final StringBuilder re = new StringBuilder();
      for (char c : p.toCharArray()) {
         if (c == '*')
            re.append(".*");
         else if (c == '?')
            re.append('.');
         else
            re.append(Pattern.quote(String.valueOf(c)));
      }
      final Pattern pat = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return objs.stream()
                 .filter(o -> names.apply(o).anyMatch(n -> n != null && pat.matcher(n.toLowerCase(Locale.ROOT)).matches()))
                 .collect(Collectors.toList());
   }
}
