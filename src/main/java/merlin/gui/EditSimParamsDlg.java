/*
 * Dialog that shows six EditorPanel tabs over one SimParams; load and store pass the parameters to
 * every tab in insertion order. It also holds the override state for the active scenario. The
 * static helper factories give each tab's labels and checkboxes a predicate that queries this
 * dialog's current state, so their override marks follow d_overrides. The override button opens a
 * scenario setup dialog. When that dialog is confirmed, current edits are copied into scratch
 * parameters, properties that are no longer overridden are reset to their default-scenario values,
 * and every tab is reloaded.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;

public class EditSimParamsDlg extends guiDialog {
  private static final long serialVersionUID = 1L;
  private MerlinData d_md;
  /**
   * Starts EMPTY, is recomputed by a non-dirty load and is replaced when the override dialog is
   * confirmed.
   */
  private MixedOverrideState d_overrides = MixedOverrideState.EMPTY;
  private JButton d_overrideBtn;
  /**
   * Tab title to panel; the LinkedHashMap order decides both the tab order and the order of load
   * and store calls.
   */
  private Map<String, EditorPanel> d_tabs;

  public EditSimParamsDlg(final JFrame guiParent, MerlinData md) {
    super(guiParent, Intl.intl("Simulation Parameters"), 9);
    d_md = md;

    // LinkedHashMap keeps the tab order
    d_tabs = new LinkedHashMap<>();
    d_tabs.put(Intl.intl("Time"), new TimeEditor(this));
    d_tabs.put(Intl.intl("Output"), new OutputEditor(this));
    d_tabs.put(Intl.intl("Paths"), new PathingEditor(this));
    d_tabs.put(Intl.intl("Behavior"), new BehaviorEditor(this));
    d_tabs.put(Intl.intl("FDS Data"), new FdsOutputLinkageEditor(this));
    d_tabs.put(Intl.intl("Misc"), new MiscEditor(this));

    JTabbedPane tabs = new JTabbedPane();
    for (Map.Entry<String, EditorPanel> me : d_tabs.entrySet())
      tabs.addTab(me.getKey(), me.getValue());

    final guiPanel dpane = getDialogPane();
    dpane.setLayout(new BorderLayout());
    dpane.add(tabs, BorderLayout.CENTER);

    d_overrideBtn = new JButton(new ScenarioSetupAction(e -> {
      final SimParams presb = d_md.simParams;
      ScenarioSetupDlg ssdlg = new ScenarioSetupDlg(EditSimParamsDlg.this, 0, false);
      // sort property entries
      final List props = ScenarioUtil.getSortedAvailableDisplayProps(presb);
      ssdlg.setAvailObjs(props);

      ssdlg.setObjectSelectionState(d_overrides.toDisplay(props));
      int result = ssdlg.doModal();
      // A result of 1 is treated as confirmation; any other result leaves the parameters and
      // overrides as they were.
      if (result == 1) {
        // props on this page have defaults, reset to default what is no longer overridden,
        // then load overrides of active scenario

        SimParams sptmp = new SimParams();
        // With tempTemplate true, store skips the undo entry and scenario override handling and
        // only copies the tabs' current edits into sptmp.
        store(d_md, sptmp, true);

        final MixedOverrideState ostate = ssdlg.getObjectSelectionState().toStorage();
        Set oset = ostate.overrides();
        // Each property that was overridden before but is no longer selected gets the default
        // scenario's value, if that value is supported, so the page shows the default again.
        for (IDisplayProp oo : d_overrides.overrides())
          if (!oset.contains(oo)) {
            Property p = d_md.scenarios.getDefault().getObjValue(presb, oo);
            if (p.isSupported())
              sptmp.setProperty(oo.asProp(), p.get());
          }

        // dirty is true here, so load keeps d_overrides as is; the new state is assigned only
        // after the reload.
        load(sptmp, d_md.scenarios.getActive(), true);

        d_overrides = ostate;
        setModified(true);
      }
      repaint();
    }));

    final guiPanel buttonPane = new guiPanel(new GridBagLayout());
    GridBagUtil.add(buttonPane, d_overrideBtn, 0, 0, 1, 1, 6, 12, 0, 12, 0, 0, 0);
    GridBagUtil.add(buttonPane, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, 2, 1.0, 0);
    GridBagUtil.add(buttonPane, getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, 0, 0, 0);
    getRootPane().getContentPane().add(buttonPane, BorderLayout.SOUTH);

  }

  /**
   * When dirty is false, the override state is recomputed from the active scenario. The override
   * button is enabled only for a non-default scenario, and the modified flag is set to dirty.
   */
  public void load(SimParams p, Scenario active, boolean dirty) {
    if (!dirty) {
      d_overrides = ScenarioUtil.getScenarioOverrideState(active, Collections.singleton(p));
    }

    d_overrideBtn.setEnabled(!active.isDefault());
    // load everything
    for (Map.Entry<String, EditorPanel> me : d_tabs.entrySet())
      me.getValue().load(p);
    setModified(dirty);
  }

  /**
   * When tempTemplate is false, an undo entry is recorded first. For a non-default active scenario
   * the override state is then applied, and after that every tab writes its values into p.
   */
  public void store(MerlinData md, SimParams p, boolean tempTemplate) {
    assert tempTemplate == (p.getDomain() == null);

    if (!tempTemplate) {
      Undo.insertUndoEntry_restore(md, p);

      Scenario active = md.scenarios.getActive();
      if (!active.isDefault()) {
        ScenarioUtil.applyScenarioOverrideState(md, active, Collections.singleton(p), getOverrides());
      }
    }
    // store everything
    for (Map.Entry<String, EditorPanel> me : d_tabs.entrySet())
      me.getValue().store(p);
  }

  public MixedOverrideState getOverrides() {
    return d_overrides;
  }


  public static guiUtil.ScenarioComp<guiLabel> lblOverride(EditSimParamsDlg pd, IDisplayProp<?> p) {
    // The predicate reads getOverrides each time it runs, so it sees later reassignments of
    // d_overrides.
    return guiUtil.lbl(p, i -> pd.getOverrides().overrides().contains(i));
  }

  public static guiUtil.ScenarioComp<guiMultiStateCheckBox> checkboxOverride(EditSimParamsDlg pd,
      IDisplayProp<?> p, boolean triState) {
    return guiUtil.newCheckBox(p, i -> pd.getOverrides().overrides().contains(i), triState);
  }

  public static <T> guiUtil.ScenarioComp<guiComboBox<T>> comboOverride(EditSimParamsDlg pd,
      Function<T, Pair<String, String>> choiceMapper, Collection<T> ts, IDisplayProp<?> p) {
    // Unlike the label and checkbox helpers, the supplier ignores any argument and tests the
    // property p that was passed here.
    return guiUtil.newCombo(choiceMapper, ts, () -> pd.getOverrides().overrides().contains(p));
  }

  /**
   * Removes the first element of each row from a copy of the names and is true only when every
   * name was matched. Since remove drops one occurrence, a name given twice needs two matching
   * rows. For example, names a and b with rows starting a and c leave [b], so the result is false.
   */
  static boolean containsQuantities(final List<String[]> nvec, String... paramNames) {
    List<String> l = new ArrayList<>(Arrays.asList(paramNames));
    for (String[] s : nvec)
      l.remove(s[0]);
    return l.isEmpty();
  }

  /**
   * Sums the consecutive differences, which telescope to last minus first, then divides by the
   * number of gaps. For 0, 2, 6 this gives (2 + 4) / 2 = 3; with a single value the result is 0/0,
   * which is NaN.
   */
  private static double getAverageInterval(final Float[] vals) {
    double sum = 0.0;
    for (int i = 1; i < vals.length; i++)
      sum += vals[i] - vals[i - 1];
    return sum / (vals.length - 1);
  }

  private static double getAverageInterval(Set<Float> s) {
    // Converts the set to an array in its iteration order before averaging.
    return getAverageInterval(s.toArray(new Float[s.size()]));
  }
}
