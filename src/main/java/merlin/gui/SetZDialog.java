/*
 * Shows a dialog that collects how to change the Z position of selected objects. It displays the
 * selection's read-only Z bounds, a flatten check box, and a list of MoveOption choices. Below
 * them, a card panel shows the input fields for the selected option. load copies an IPropertySet
 * into the widgets, and save builds a new set from them, both keyed by the PROP_ constants whose
 * defaults apply to absent values. The choice list and its tooltips depend on the flatten state,
 * so updateChoices and updateTooltip are re-run whenever that state or the selection changes.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * A dialog for setting the Z-position / height of objects.
 */
public class SetZDialog extends guiDialog {
  // =====================================================================
  // CONSTANTS / ENUMS
  
  private static final long   serialVersionUID = -1067617725256271244L;
  
  /**
   * Each property has its own id from 0 to 5; every length defaults to zero metres.
   */
  public static final IPropertySet.Prop<MoveOption> PROP_MOVE_OPTION = new IPropertySet.Prop<>(0, MoveOption.MOVE_ABS);
  public static final IPropertySet.Prop<Boolean> PROP_FLATTEN = new IPropertySet.Prop<>(1, false);
  public static final IPropertySet.Prop<UnitDouble> PROP_MOVE_TO_LOCATION = new IPropertySet.Prop<>(2, new UnitDouble(0, SI.METER));
  public static final IPropertySet.Prop<UnitDouble> PROP_OFFSET_LOCATION = new IPropertySet.Prop<>(3, new UnitDouble(0, SI.METER));
  public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_OFFSET = new IPropertySet.Prop<>(4, new UnitDouble(0, SI.METER));
  public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_SCALE = new IPropertySet.Prop<>(5, new UnitDouble(0, SI.METER));
  
  // =====================================================================
  // FIELDS
  
  private final boolean             d_anyHeight;
  /**
   * Read-only displays of the incoming bounds; save never reads them.
   */
  private final ValueField<UnitDouble> d_boundsMinZ;
  private final ValueField<UnitDouble> d_boundsMaxZ;
  private final guiComboBox<MoveOption> d_moveChoices;
  final guiCheckBox                   d_flattenCB;
  private final ValueField<UnitDouble> d_absZ;
  private final ValueField<UnitDouble> d_relZ;
  private final ValueField<UnitDouble> d_multipleOffset;
  private final ValueField<UnitDouble> d_multipleScale;
  
  // =====================================================================
  // CREATION
  
  /**
   * Creates a dialog for changing the Z properties of objects.
   * 
   * @param parent - parent window
   * @param minZ - the lowest available Z coordinate of the selected objects
   * @param maxZ - the highest available Z coordinate of the selected objects
   * @param anyHeight - ignored; the flatten option is always shown
   */
  public SetZDialog(Window parent, UnitDouble minZ, UnitDouble maxZ, boolean anyHeight) {
    super(parent, Intl.intl("Set Z"), 9);
    d_anyHeight = true;
    // One unit source is shared by all Z fields, so they display and parse in the same units.
    IUnitSrc type = UnitSystem.getType(0, true);
    d_boundsMinZ = ValueFields.udFld(minZ, type);
    d_boundsMinZ.setEnabled(false);
    d_boundsMaxZ = ValueFields.udFld(maxZ, type);
    d_boundsMaxZ.setEnabled(false);
    d_flattenCB = new guiCheckBox(Intl.intl("Flatten Objects"));
    d_flattenCB.setToolTipText(Intl.intl("Whether to flatten the geometry of the selected objects."));
    // Only checking the box rebuilds the choice list here; load calls updateChoices itself after
    // restoring the state.
    d_flattenCB.addItemListener(g -> { if (g.getStateChange() == ItemEvent.SELECTED) updateChoices(); });
    d_moveChoices = new guiComboBox<>();
    // shows each option's description, with the tooltip matching the flatten state
    d_moveChoices.setRenderer(new DefaultListCellRenderer() {
      private static final long   serialVersionUID = -5109338203680122774L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                    boolean cellHasFocus) {
        Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        MoveOption option = (MoveOption) value;
        setText(option.desc);
        // The flatten state is read each time a cell is rendered, so the popup tooltips follow the
        // check box without a rebuild.
        setToolTipText(d_flattenCB.isSelected() ? option.flattenTT : option.unflattenTT);
        return comp;
      }
    });
    d_moveChoices.addItemListener(g -> { if (g.getStateChange() == ItemEvent.SELECTED) updateTooltip(); });
    
    d_absZ = ValueFields.udFld(type);
    d_relZ = ValueFields.udFld(type);
    d_multipleOffset = ValueFields.udFld(type);
    d_multipleScale = ValueFields.udFld(type);
    
    guiPanel fixedPanel = new guiPanel();
    GridBagHelper fixedLayout = new GridBagHelper(fixedPanel);
    fixedLayout.addRow(Intl.intl("Z = "), d_absZ, 0);
    fixedLayout.finalizeRows();
    
    guiPanel relPanel = new guiPanel();
    GridBagHelper relLayout = new GridBagHelper(relPanel);
    relLayout.addRow(Intl.intl("Z Distance:"), d_relZ, 0);
    relLayout.finalizeRows();
    
    guiPanel multiplePanel = new guiPanel();
    GridBagHelper multipleLayout = new GridBagHelper(multiplePanel);
    multipleLayout.addRow(Intl.intl("Z Offset:"), d_multipleOffset, 0);
    multipleLayout.addRow(Intl.intl("Z Multiplier:"), d_multipleScale, 0);
    multipleLayout.finalizeRows();
    
    Function<guiPanel, guiPanel> doNothing = p -> p;
    CardLayout layout = new CardLayout();
    guiPanel moveTo = new guiPanel(layout);
    // Each card is keyed by the name() of its enum constant, which is the key the selection
    // listener below passes to show, so the keys and the constants stay in step.
    moveTo.add(doNothing.apply(fixedPanel), MoveOption.MOVE_ABS.name());
    moveTo.add(doNothing.apply(relPanel), MoveOption.MOVE_REL.name());
    moveTo.add(doNothing.apply(multiplePanel), MoveOption.MOVE_TO_MULTIPLE.name());
    d_moveChoices.addItemListener(g -> { if (g.getStateChange() == ItemEvent.SELECTED) layout.show(moveTo, ((MoveOption) g.getItem()).name()); });
    
    guiPanel pane = getDialogPane();
    GridBagHelper layoutPane = new GridBagHelper(pane);
    layoutPane.addFilledRow(new TitleSeparator(Intl.intl("Selection Bounds")));
    guiPanel bounds = new guiPanel();
    GridBagHelper layoutBounds = new GridBagHelper(bounds);
    layoutBounds.addRow(Intl.intl("Min. Z:"), d_boundsMinZ, 0);
    layoutBounds.addRow(Intl.intl("Max. Z:"), d_boundsMaxZ, 0);
    layoutBounds.finalizeRows();
    layoutPane.indent();
    layoutPane.addFilledRow(bounds);
    layoutPane.unindent();
    if (d_anyHeight) layoutPane.addRow(d_flattenCB, 0);
    layoutPane.addRow(Intl.intl("Move to:"), d_moveChoices, 0);
    layoutPane.indent();
    layoutPane.addFilledRow(moveTo);
    layoutPane.unindent();
    layoutPane.finalizeRows();
    GridBagUtil.addGlue(pane);
    
    // Fills the empty combo. No previous selection exists, and flatten starts unchecked, so the
    // first available option, MOVE_ABS, is selected.
    updateChoices();
  }
  
  // =====================================================================
  // METHODS
  
  /**
   * Loads properties into the dialog for showing to the user.
   * @param properties - properties to load
   */
  public void load(IPropertySet properties) {
    // The option is set before the flatten state; updateChoices then rebuilds the list for that
    // state and keeps this option if it is still offered.
    d_moveChoices.setSelectedItem(properties.get(PROP_MOVE_OPTION));
    d_flattenCB.setSelected(properties.get(PROP_FLATTEN));
    d_absZ.setValue(properties.get(PROP_MOVE_TO_LOCATION));
    d_relZ.setValue(properties.get(PROP_OFFSET_LOCATION));
    d_multipleOffset.setValue(properties.get(PROP_MULTIPLE_OFFSET));
    d_multipleScale.setValue(properties.get(PROP_MULTIPLE_SCALE));
    updateChoices();
    // Called directly, because the selection listener fires only when the selected item actually
    // changes.
    updateTooltip();
  }
  
  /**
   * Saves properties entered by the user.
   * @return saved properties
   */
  public IPropertySet save() {
    // Each call returns a new set; values are taken from the fields as they currently stand,
    // including fields for options that are not selected.
    IPropertySet properties = new PropertySet();
    properties.set(PROP_MOVE_OPTION, (MoveOption) d_moveChoices.getSelectedItem());
    boolean flatten = d_anyHeight ? d_flattenCB.isSelected() : false;
    properties.set(PROP_FLATTEN, flatten);
    properties.set(PROP_MOVE_TO_LOCATION, d_absZ.getValue());
    properties.set(PROP_OFFSET_LOCATION, d_relZ.getValue());
    properties.set(PROP_MULTIPLE_OFFSET, d_multipleOffset.getValue());
    properties.set(PROP_MULTIPLE_SCALE, d_multipleScale.getValue());
    return properties;
  }
  
  private void updateTooltip() {
    MoveOption option = (MoveOption) d_moveChoices.getSelectedItem();
    // Uses the same rule as the renderer, so the closed combo's tooltip matches the text shown in
    // the popup.
    String  tooltip = d_flattenCB.isSelected() ? option.flattenTT : option.unflattenTT;
    d_moveChoices.setToolTipText(tooltip);
  }
  
  private void updateChoices() {
    // The selection is captured before setItems replaces the list contents, so it can be restored
    // afterwards.
    MoveOption selectedBefore = (MoveOption) d_moveChoices.getSelectedItem();
    if (d_flattenCB.isSelected()) {
      d_moveChoices.setItems(MoveOption.values());
      d_moveChoices.setSelectedItem(selectedBefore);
    } else {
      // Options marked flattenOnly are hidden while flatten is off. No current constant sets that
      // flag, so all three stay listed.
      Collection<MoveOption> available = theUtil.filter(Arrays.asList(MoveOption.values()), m -> !m.flattenOnly);
      d_moveChoices.setItems(available);
      // Falls back to the first offered option when the previous choice is no longer listed, or
      // when none was selected yet.
      if (!available.contains(selectedBefore)) selectedBefore = available.iterator().next();
      d_moveChoices.setSelectedItem(selectedBefore);
    }
  }
  
  // =====================================================================
  // NESTED CLASSES
  
  /**
   * Defines possible ways of setting an element's Z position.
   */
  public enum MoveOption {
    /**
     * The first tooltip is shown while flatten is checked and the second while it is not; MOVE_REL
     * uses the three-argument constructor, so it shows one text in both states.
     */
    MOVE_ABS(false, Intl.intl("Absolute Z"), Intl.intl("Moves all flattened objects to an absolute Z location."), Intl.intl("Moves the bottom of all objects to an absolute Z location.")),
    MOVE_REL(false, Intl.intl("Z Offset"), Intl.intl("Moves each object by a Z distance.")),
    MOVE_TO_MULTIPLE(false, Intl.intl("Z Multiple"), Intl.intl("Moves each flattened object to the nearest multiple of a Z location."), Intl.intl("Moves the bottom of each object to the nearest multiple of a Z location."));
    
    /**
     * When true, the option is listed only while the flatten box is checked.
     */
    public final boolean flattenOnly;
    public final String desc;
    public final String flattenTT;
    public final String unflattenTT;
    
    /**
     * Uses the same tooltip for both flatten states.
     */
    MoveOption(boolean flattenOnly, String desc, String flattenTT) {
      this(flattenOnly, desc, flattenTT, flattenTT);
    }
    
    MoveOption(boolean flattenOnly, String desc, String flattenTT, String unflattenTT) {
      this.flattenOnly = flattenOnly;
      this.desc = desc;
      this.flattenTT = flattenTT;
      this.unflattenTT = unflattenTT;
    }
  }
  
}
