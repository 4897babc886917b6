/*
 * Builds a form that asks how many occupants to place, either as a fixed count or as an area per
 * occupant picked from the listed densities or typed as a custom value, and in its full form also
 * the group name, placement and profile and behavior distributions. The two kinds of count are
 * radio buttons in one group. The density combo box drives the density field through
 * updateDensityField. set loads an existing count into the controls and getCount and get read them
 * back, telling the Custom entry apart by identity. In a count-only panel the extra controls are
 * null, and their getters fall back to an empty name, uniform placement and empty distributions.
 */
package merlin.gui;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Asks how many occupants to place: a fixed count or a density (area per occupant, predefined or
 * custom). The full panel also asks for the name of the new group, the placement (uniform or
 * random) and the profile and behavior distributions.
 */
public class OccupancyPanel extends guiPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Sentinel entry, compared by identity, for a density typed by the user. Its area is what the
     * field shows when Custom is picked.
     */
    private final IOccArea OAREA_CUSTOM = new OccArea(Intl.intl("Custom:"), new UnitDouble(5d, EnglishUS.unit(UnitSystem.OCC_DENSITY)));

    private final guiPanel d_countPnl;
    private final guiRadioButton d_rbByNumber = new guiRadioButton(Intl.intl("Count:"));
    private final guiRadioButton d_rbByDensity = new guiRadioButton(Intl.intl("Density:"));
    private final guiButtonGroup d_countGroup;
    private final ValueField<Integer> d_fldByNumber;
    private final guiComboBox<IOccArea> d_cbByDensity;
    private final MerlinUDF d_fldByDensity;

    /** The rest of the full panel; null in a count-only panel. */
    private final guiTextField d_name;
    private final guiRadioButton d_uniformRB, d_randomRB;
    private final DistributionEditor<OccProfile> d_profilesDistEd;
    private final DistributionEditor<Behavior> d_behaviorsDistEd;

    /** A panel that asks for the count only (see {@link #getCountPanel()}). */
    public OccupancyPanel(final MerlinApp app, final MerlinData data) {
        this(app, data, false);
    }

    /**
     * @param full true to also ask for the group name, placement, profiles and behaviors
     */
    public OccupancyPanel(final MerlinApp app, final MerlinData data, final boolean full) {
        // ---- count
        d_countGroup = new guiButtonGroup(d_rbByNumber, d_rbByDensity);
        // The range comes from IntVR.ge(0); an empty field still reads as null, which getCount
        // turns into a count of 0.
        d_fldByNumber = MerlinValueFields.intFld(IntVR.ge(0));
        d_fldByNumber.setColumns(6);
        LinkStatus.link(d_rbByNumber, d_fldByNumber);

        d_cbByDensity = new guiComboBox<>();
        // Custom comes first, ahead of the predefined densities that place anybody.
        d_cbByDensity.addItem(OAREA_CUSTOM);
        // Only the specs from getNonEmptySpecs are listed; containsDensity checks against this
        // list, so set shows any density missing from it as Custom.
        for (final IOccArea area : OccAreaMgr.getNonEmptySpecs())
            d_cbByDensity.addItem(area);
        d_cbByDensity.setRenderer(new OccAreaListCellRenderer.RendNoPreview());
        d_fldByDensity = new MerlinUDF(UnitSystem.OCC_DENSITY);
        // The lower bound is zero area per occupant, stated in SI units so that it holds whatever
        // unit the field shows.
        d_fldByDensity.setValueRange(UnitDoubleVR.above(new UnitDouble(0d, SIUS.unit(UnitSystem.OCC_DENSITY)), false));
        LinkStatus.link(d_rbByDensity, d_cbByDensity, d_fldByDensity);
        // Every change of selection, including the ones set makes, refreshes the field's
        // editability, value and tooltip.
        d_cbByDensity.addItemListener(e -> updateDensityField());

        d_countPnl = new guiPanel();
        final GridBagHelper cgbh = new GridBagHelper(d_countPnl);
        cgbh.addRow(d_rbByNumber, d_fldByNumber);
        cgbh.addRow(d_rbByDensity, d_cbByDensity, d_fldByDensity);
        cgbh.finalizeRows();

        // Custom was the first item added, so it is already selected and selecting it again fires
        // no item event; the explicit call below is what fills the field at start.
        d_cbByDensity.setSelectedItem(OAREA_CUSTOM);
        updateDensityField();
        // A fresh panel starts on Count, so getCount returns a ConstOccCount until the user
        // switches.
        d_rbByNumber.setSelected(true);

        final GridBagHelper gbh = new GridBagHelper(this);
        if (full) {
            d_name = new guiTextField(20);
            d_name.setToolTipText(Intl.intl("Name of the new occupant group."));

            // The pair is read as uniform first and random second; get only checks whether the
            // random button is selected.
            final Pair<guiRadioButton, guiRadioButton> spacing = guiUtil.createPlacementButtons();
            d_uniformRB = spacing.v1;
            d_randomRB = spacing.v2;

            // Both editors offer the choices held in the model's profile and behavior lists.
            d_profilesDistEd = new DistributionEditor<>(data, Intl.intl("Profile"), data.profiles, OccProfile.class, null);
            d_behaviorsDistEd = new DistributionEditor<>(data, Intl.intl("Behavior"), data.behaviors, Behavior.class, null);

            gbh.addRow(Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING);
            // The whole count panel spans the row below the name.
            gbh.addRow(d_countPnl, GridBagHelper.REMAINING, 1.0);
            gbh.addRow(Intl.intl("Placement:"), d_uniformRB, d_randomRB);
            gbh.addRow(Intl.intl("Profile:"), d_profilesDistEd, 1.0, GridBagHelper.REMAINING);
            gbh.addRow(Intl.intl("Behavior:"), d_behaviorsDistEd, 1.0, GridBagHelper.REMAINING);
        } else {
            // The full-only fields are final, so this branch must assign them null, and every
            // getter that uses them checks for null.
            d_name = null;
            d_uniformRB = null;
            d_randomRB = null;
            d_profilesDistEd = null;
            d_behaviorsDistEd = null;
            gbh.addRow(d_countPnl, 1.0);
        }
        // Rows are finalized once, after whichever branch added them.
        gbh.finalizeRows();
    }

    /**
     * A predefined density locks the field and shows its area; Custom unlocks it and starts from
     * the sentinel's area.
     */
    private void updateDensityField() {
        final IOccArea area = (IOccArea) d_cbByDensity.getSelectedItem();
        // A null selection leaves the field as it is.
        if (area == null)
            return;
        // Identity test: only the sentinel object unlocks the field, even if a listed density has
        // the same name or area.
        d_fldByDensity.setEditable(area == OAREA_CUSTOM);
        // Picking Custom again resets the field to the sentinel's area, replacing whatever was
        // typed.
        d_fldByDensity.setValue(area.getArea());
        // Set after the value so the tooltip shows the newly formatted text.
        d_fldByDensity.setToolTipText(d_fldByDensity.getText());
    }

    /**
     * The panel with the count controls only. It is part of this panel until it is added
     * elsewhere, e.g. straight into a dialog.
     */
    public guiPanel getCountPanel() {
        return d_countPnl;
    }

    /** Shows a count; null (several different counts) leaves both kinds unselected. */
    public void set(final IOccCount count, final MerlinData data) {
        // The runtime type picks the controls: a ConstOccCount fills the count field, any IOccArea
        // fills the density controls, and anything else, null included, clears both buttons.
        if (count instanceof ConstOccCount) {
            d_fldByNumber.setValue(((ConstOccCount) count).count);
            d_rbByNumber.setSelected(true);
        } else if (count instanceof IOccArea) {
            final IOccArea area = (IOccArea) count;
            // A model's custom area, or one equal to no listed item, is shown as Custom with its
            // own area; a listed, non-custom area is selected directly.
            if (data.occAreas.isCustom(area) || !containsDensity(area)) {
                d_cbByDensity.setSelectedItem(OAREA_CUSTOM);
                // Must follow the selection, because selecting Custom fires the item listener,
                // which resets the field to the sentinel's area.
                d_fldByDensity.setValue(area.getArea());
                d_fldByDensity.setToolTipText(d_fldByDensity.getText());
            } else {
                d_cbByDensity.setSelectedItem(area);
                // Refreshes the field even when this item was already selected and no item event
                // fired.
                updateDensityField();
            }
            d_rbByDensity.setSelected(true);
        } else {
            // Neither button stays selected, so getCount returns null until the user picks a kind.
            d_countGroup.clearSelection();
        }
    }

    /**
     * Uses equals rather than identity, so an area object from the model matches an equal listed
     * one.
     */
    private boolean containsDensity(final IOccArea area) {
        for (int i = 0; i < d_cbByDensity.getItemCount(); i++) {
            if (area.equals(d_cbByDensity.getItemAt(i)))
                return true;
        }
        return false;
    }

    /** The count entered, or null if no kind of count is selected. */
    public IOccCount getCount() {
        if (d_rbByNumber.isSelected()) {
            final Integer n = d_fldByNumber.getValue();
            // An empty field gives 0 occupants rather than an error.
            return new ConstOccCount(n != null ? n : 0);
        } else if (d_rbByDensity.isSelected()) {
            final IOccArea sel = (IOccArea) d_cbByDensity.getSelectedItem();
            // Custom makes a new density from the typed area; a predefined one is used as listed.
            if (sel == OAREA_CUSTOM)
                return new OccArea(d_fldByDensity.getValue());
            // A listed density is returned as the combo box's own object, so the caller shares
            // that instance.
            return sel;
        }
        // Reached only after set cleared the button group and the user has not picked a kind
        // since.
        return null;
    }

    /** The count and placement entered. */
    public OccupancySpec get() {
        final OccupancySpec spec = new OccupancySpec();
        // The count may be null when no kind is selected and is passed on as is.
        spec.setOccCount(getCount());
        // Without placement buttons (count-only panel) the placement is uniform.
        spec.setSpacing(d_randomRB != null && d_randomRB.isSelected() ? OccupancySpec.OCCSPAC_RANDOM : OccupancySpec.OCCSPAC_UNIFORM);
        return spec;
    }

    public void setGroupName(final String name) {
        // Ignored in a count-only panel.
        if (d_name != null)
            d_name.setValue(name);
    }

    /** The group name entered; empty in a count-only panel. */
    public String getGroupName() {
        // Leading and trailing spaces are dropped from the typed name.
        return d_name != null ? d_name.getValue().trim() : "";
    }

    /** The profiles to draw from; empty in a count-only panel. */
    @SuppressWarnings("unchecked")
    public IUrn<OccProfile> getProfileDist() {
        // The cast assumes the editor's value is an urn of the type the editor was built with.
        return d_profilesDistEd != null ? (IUrn<OccProfile>) d_profilesDistEd.getValue() : emptyUrn();
    }

    /** The behaviors to draw from; empty in a count-only panel. */
    @SuppressWarnings("unchecked")
    public IUrn<Behavior> getBehaviorDist() {
        return d_behaviorsDistEd != null ? (IUrn<Behavior>) d_behaviorsDistEd.getValue() : emptyUrn();
    }

    private static <T> IUrn<T> emptyUrn() {
        // An urn built from an empty weight map, so it holds no choices.
        return UrnUtil.<T>newUrn(Collections.<T, Double>emptyMap());
    }
}
