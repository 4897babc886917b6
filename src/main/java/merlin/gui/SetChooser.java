package merlin.gui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Editor for a Set of objects of d_clazz, taken from the deep members of d_root that pass
 * d_filter. A null value means a mixed selection and is shown as "[mixed]".
 */
public class SetChooser<T extends IMerlinObj> extends AValEditor<Set<T>> implements IEventObserver {
  // =====================================================================
  // CONSTANTS / ENUMS

  private static final long  serialVersionUID           = 1L;
  /**
   * The picker opens showing only selected items when more than this many objects are available
   * and the current value is non-empty.
   */
  private static final int   SHOW_SEL_CROSSOVER         = 10;

  // =====================================================================
  // FIELDS

  protected final MerlinData                    d_data;
  private final JEditorPane                     d_editor;
  protected final String                        d_desc;
  private final String                          d_emptyDesc;
  protected final Composite<? extends ICompElement> d_root;
  protected final Class<T>                      d_clazz;
  protected Predicate<? super T>                d_filter;
  private Comparator<T>                         d_sorter;
  private final Map<Integer, String>            d_buttonLabels = new HashMap<>();

  @SuppressWarnings("unchecked")
  protected List<T>                             d_availObjs;
  private int                                   d_options;

  // =====================================================================
  // CREATION

  /**
   * Creates an object selector field.
   * 
   * @param data - MerlinData
   * @param desc - summary description of objects, e.g. "style(s)" or "image(s)" -- used as the
   *          picker dialog title
   * @param emptyDesc - used in the "[...]" descriptor when no objects are selected
   * @param options - picker options as defined in ABooleanListDlg
   * @param root - composite to pick objects from
   * @param clazz - type of object to pick
   */
  @SuppressWarnings("unchecked")
  public SetChooser(MerlinData data, String desc, String emptyDesc, int options, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<? super T> filter) {
    // Raw cast, because a Class object for Set<T> cannot be written directly.
    super((Class)Set.class);

    d_data = data;
    d_desc = desc;
    d_emptyDesc = emptyDesc;
    d_options = options;
    d_root = root;
    d_clazz = clazz;
    d_sorter = new MerlinUtil.SortByName<>();
    // A null filter argument becomes accept-all for clazz.
    d_filter = filter != null ? filter : Filters.acceptAll(clazz);

    d_editor = guiUtil.getHtmlLabel("", e -> edit());
    GridBagHelper gbh = new GridBagHelper(this);
    gbh.addRow(d_editor, new Double(1.0));
    gbh.finalizeRows();

    // Registers for data events so that update() can refresh the available list when objects of
    // d_clazz change.
    d_data.getEvents().addObserver(this);

    // updateDesc reads d_availObjs, so the list must be filled before the first value is shown.
    updateAvailable();
    setValue(Collections.emptySet());
  }

  // =====================================================================
  // AValEditor METHODS

  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public String formatNonLiveValue() {
    return "";
  }

  // =====================================================================
  // METHODS

  @Override
  public void add(GridBagHelper gbh) {
    gbh.add(this, new Double(1.0));
  }

  /**
   * Sets the sorting criteria for the objects in the list when editing.
   * 
   * @param sorter - comparator, or null to use MerlinUtil.getSorter to determine a criteria
   */
  public void setSorter(Comparator<T> sorter) {
    // An equal sorter skips the rebuild. A null sorter makes getAllAvailableObjs pick one with
    // MerlinUtil.getSorter.
    if (Objects.equals(d_sorter, sorter)) return;
    d_sorter = sorter;
    updateAvailable();
  }

  /**
   * Sets the text for a button in the picker dialog.
   * 
   * @param id - id of button
   * @param label - new text, or null to keep the default text
   */
  public void setButtonLabel(int id, String label) {
    if (label != null) {
      d_buttonLabels.put(id, label);
    } else {
      d_buttonLabels.remove(id);
    }
  }

  public String getButtonLabel(int id) {
    return d_buttonLabels.get(id);
  }

  /**
   * Edits the objects chosen for this slot.
   */
  public boolean edit() {
    Window w = guiUtil.getWindow(this);

    // Rebuilds the list before opening, so the dialog shows current data and the value drops
    // objects that are no longer available.
    updateAvailable();
    boolean showSelected = d_availObjs.size() > SHOW_SEL_CROSSOVER && getValue() != null && !getValue().isEmpty();

    ObjDlg<T> dlg = new ObjDlg<>(w, d_desc, d_options, showSelected, d_root);
    applyButtonLabels(dlg);
    dlg.setAvailObjs(d_availObjs);
    dlg.setObjectSelectionState(getValue());
    // Any result other than 1 counts as cancel and leaves the value unchanged. The "edit" property
    // goes true to false on cancel and false to true on accept.
    if (dlg.doModal() != 1) {
      firePropertyChange("edit", true, false);
      return false;
    } else {
      setValue(dlg.getSelectedObjs(d_clazz));
      firePropertyChange("edit", false, true);
      return true;
    }
  }

  protected void applyButtonLabels(guiDialog dlg) {
    // Every stored id must name a button that exists in the dialog.
    d_buttonLabels.forEach((id, label) -> dlg.getButton(id).setText(label));
  }

  @Override
  public void update(Events events) {
    if (events.isAffected(d_clazz)) {
      updateAvailable();
    }
  }

  protected void updateAvailable() {
    d_availObjs = getAllAvailableObjs();
    Set<T> objs = getValue();
    if (objs != null && !objs.isEmpty()) {
      // Works on a copy, so the current value set itself is not changed. setValue runs even when
      // nothing was removed.
      objs = new LinkedIdentityHashSet<>(objs);
      objs.retainAll(d_availObjs);
      setValue(objs);
    }
    updateDesc();
  }

  protected List<T> getAllAvailableObjs() {
    List<T> objs = new ArrayList<>();
    for (T obj : d_root.getDeepMembers(d_clazz)) {
      if (d_filter.test(obj)) {
        objs.add(obj);
      }
    }
    Collections.sort(objs, d_sorter != null ? d_sorter : MerlinUtil.getSorter(d_data, objs));
    return objs;
  }

  public void setFilter(Predicate<? super T> filter) {
    if (Objects.equals(d_filter, filter)) return;
    d_filter = filter;
    updateAvailable();
  }

  public Predicate<? super T> getFilter() {
    return d_filter;
  }

  public void setAnyAllowed(boolean value) {
    if (value) {
      // Bit 4 of the options makes an empty selection read "[any]" instead of the empty
      // description.
      d_options |= 4;
    } else {
      d_options &= ~4;
    }
    updateDesc();
  }

  public void setObjs(Set<T> objs) {
    setValue(objs);
    setModified(false);
  }

  @Override
  protected void loadValue(Set<T> value) {
    updateDesc();
  }

  @Override
  protected Set<T> saveValue(Mediator mediator) {
    return getValue();
  }

  /**
   * Sets the set of objects which should not be selected.
   * NOTE: Only applies objects available in the picker.
   * @param objs - collection of objects to remove
   */
  public void setUnselectedObjs(Set<T> objs) {
    // Selects every available object not in objs; objects outside d_availObjs are ignored, and
    // null stays null (mixed).
    setValue(invert(objs));
  }

  public Set<T> getObjs() {
    return getValue();
  }

  /**
   * Returns the set of objects which were not selected.
   * NOTE: Only respects objects available in the picker.
   * @return collection of unselected objects
   */
  public Set<T> getUnselectedObjs() {
    return invert(getValue());
  }

  private Set<T> invert(Set<T> objs) {
    if (objs == null) return null;
    return d_availObjs.stream()
        .filter(Filters.reject(objs))
        .collect(Collectors.toCollection(LinkedIdentityHashSet::new));
  }

  protected boolean getOption(int id) {
    // True only when every bit of id is set: options 5 with id 4 gives true, options 1 gives
    // false.
    return (d_options & id) == id;
  }

  protected void updateDesc() {
    String desc;
    Set<T> objs = getValue();
    if (objs == null) {
      desc = Intl.intl("[mixed]");
    } else if (objs.isEmpty()) {
      desc = "[" + (getOption(4) ? Intl.intl("any") : d_emptyDesc) + "]";
    } else if (allSelected(objs) && objs.size() > 1) {
      desc = Intl.intl("[All]");
    } else {
      List<T> sortObjs = new ArrayList<>(objs);
      // Names are sorted ignoring case and joined with "; ", for example "alpha; Beta; gamma".
      Collections.sort(sortObjs, ObjSorter.INSTANCE);
      StringBuffer sb = new StringBuffer();
      for (T obj : sortObjs) {
        if (!sb.isEmpty()) sb.append("; ");
        sb.append(MerlinUtil.getName(obj));
      }
      desc = sb.toString();
    }

    String fullDesc = desc;
    // When shortening changes the text, the full text goes into the tooltip below.
    desc = thunderheadeng.gui.guiUtil.shorten(desc, 100, d_editor.getFontMetrics(d_editor.getFont()));
    boolean truncated = !desc.equals(fullDesc);

    // Shown as a link only when there is something to pick; otherwise it is plain text.
    if (!d_availObjs.isEmpty()) {
      desc = "<html><a href=\"blank\">" + desc + "</a></html>";
    }
    d_editor.setText(desc);

    if (truncated) {
      d_editor.setToolTipText(fullDesc);
    } else {
      d_editor.setToolTipText(null);
    }
  }

  private boolean allSelected(Set<T> objs) {
    return objs.size() == getAllAvailableObjs().size();
  }

  // =====================================================================
  // NESTED CLASSES

  /**
   * A dialog for choosing a list of merlin objects.
   */
  static class ObjDlg<T extends IMerlinObj> extends ABooleanListDlg<T> {
    private static final long      serialVersionUID = 1L;

    private final Composite<? extends ICompElement>     d_root;

    /**
     * Create a dialog for choosing a list of merlin objects.
     * 
     * @param options - options as defined in ABooleanListDlg
     */
    protected ObjDlg(Window parent, String desc, int options, boolean initShowSelected, Composite<? extends ICompElement> root) {
      super(parent, desc, desc, null, options, initShowSelected);
      d_root = root;
    }

    @Override
    public String format(T obj) {
      // With paths enabled, names carry breadcrumbs relative to d_root.
      if (isShowPath()) {
        return MerlinUtil.getNameWithBreadcrumbs(d_root, obj);
      } else {
        return MerlinUtil.getName(obj);
      }
    }
  }

  public static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {
    /**
     * Shared instance. Typed on IMerlinObj so that it can sort lists of any subtype.
     */
    public final static ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();

    protected ObjSorter() {
    }

    @Override
    public int compare(T o1, T o2) {
      return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
    }
  }

}
