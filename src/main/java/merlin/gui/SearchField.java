/*
 * Builds a name filter from the text typed into a field and shows, next to it, how many items from
 * a supplied stream match that filter. Each edit to the field's text recounts the matches and then
 * sends FILTER_CHANGED to observers. Pressing Enter in the field or clicking the count label sends
 * SHOW_ALL_MATCHES instead. Callers read the current filter through getFilter, so the count and
 * the caller's own filtering use the same predicate.
 */
package merlin.gui;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class SearchField<T>  extends guiPanel implements IObservable {
  // =====================================================================
  // CONSTANTS / ENUMS

  private static final long serialVersionUID = 1L;
  /**
   * Marker objects passed to observers that tell the two notifications apart; observers should
   * compare them by identity.
   */
  public static final Object FILTER_CHANGED = new Object();
  public static final Object SHOW_ALL_MATCHES = new Object();

  // =====================================================================
  // FIELDS

  private final Supplier<Stream<? extends T>>   d_getItems;
  private final Function<T, String>             d_getName;
  private final guiTextField                    d_filter;
  private final HTMLBtn                         d_matchesLbl;
  private final ObservableProxy                 d_observers;

  // =====================================================================
  // CREATION

  public SearchField(Supplier<Stream<? extends T>> getItems, Function<T, String> getName) {
    d_getItems = getItems;
    d_getName = getName;

    d_filter = new guiTextField();
    d_filter.setToolTipText("<html>" + Intl.intl("Enter a search term to filter the rows in the list. Wildcards are accepted."
                                                 + "<br>* matches any number of characters."
                                                 + "<br>? matches a single character."
                                                 + "<br>Surround in quotes to match exactly (e.g. \"Door01\")"));
    d_observers = new ObservableProxy(this);

    d_filter.getDocument().addDocumentListener(new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent evt) {
        documentChange(evt);
      }

      @Override
      public void removeUpdate(DocumentEvent evt) {
        documentChange(evt);
      }

      @Override
      public void changedUpdate(DocumentEvent evt) {
        documentChange(evt);
      }

      // All three kinds of document event lead to the same recount, which also notifies observers.
      private void documentChange(DocumentEvent evt) {
        update(true);
      }

    });

    d_matchesLbl = new HTMLBtn("");
    d_matchesLbl.setToolTipText(Intl.intl("Click to display all matches."));
    Runnable showAllMatches = () -> d_observers.modified(SHOW_ALL_MATCHES);
    d_matchesLbl.addActionListener(e -> showAllMatches.run());
    d_filter.addActionListener(e -> showAllMatches.run());

    GridBagHelper gbh = new GridBagHelper(this);
    gbh.addRow(d_filter, 1.0, 1, d_matchesLbl);

    // No notification is sent during construction; the field is empty here, so this call only
    // hides the count label.
    update(false);
  }

  private void update(boolean notifyChanged) {
    Predicate<T> filter = getFilter();
    if (Predicates.alwaysTrue(filter)) {
      d_matchesLbl.setVisible(false);
    } else {
      // A new stream is requested on every recount, because a Java stream can be used only once;
      // the supplier must return a fresh stream on each call.
      long matches = d_getItems.get().filter(filter).count();
      if (matches == 0) {
        d_matchesLbl.setText(Intl.intl("No matches"));
      } else if (matches == 1) {
        d_matchesLbl.setText(Intl.intl("1 match"));
      } else {
        // For example, 5 matches shows "5 matches".
        d_matchesLbl.setText(String.format("%d matches", matches));
      }
      d_matchesLbl.setVisible(true);
    }
    if (notifyChanged) d_observers.modified(FILTER_CHANGED);
  }

  // =====================================================================
  // METHODS

  public Predicate<T> getFilter() {
    String filter = d_filter.getText();
    if (filter.isEmpty()) {
      return Predicates.alwaysTrue();
    } else if (filter.length() >= 3 && filter.startsWith("\"") && filter.endsWith("\"")) {
      filter = filter.substring(1, filter.length() - 1);
      // A copy is needed because the lambda can capture only an effectively final local, and
      // filter was reassigned above.
      final String exactFilter = filter;
      return elem -> d_getName.apply(elem).equals(exactFilter);
    } else {
      // The term is wrapped in stars so that it matches anywhere in the name, e.g. door becomes
      // *door*, and d?or* becomes *d?or*.
      if (!filter.startsWith("*")) filter = "*" + filter;
      if (!filter.endsWith("*")) filter = filter + "*";
      final String wildcardFilter = filter;
      return elem -> theUtil.wildcardMatch(d_getName.apply(elem), wildcardFilter, true);
    }
  }

  public boolean isEmpty() {
    return d_filter.getText().isEmpty();
  }

  /**
   * If the field held text, removing it fires the document listener, so observers receive
   * FILTER_CHANGED.
   */
  public void clear() {
    d_filter.setText("");
  }

  @Override
  public void addObserver(IObserver obs, boolean updateFirst) {
    d_observers.addObserver(obs, updateFirst);
  }

  @Override
  public void deleteObserver(IObserver obs) {
    d_observers.deleteObserver(obs);
  }

}
