package merlin.mv.gui;

import java.awt.BorderLayout;
import java.util.Collection;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Read-only summary of the selection: total area, total occupant count, and occupants per area.
 */
class SelectionEditorPanel$RoomInfoSect extends SelectionEditorPanel$EditorPanel {
    guiUnitDoubleField d_fldArea;
    guiIntField d_fldOccs;
    guiUnitDoubleField d_fldDens;
    
    /** Refrence to the most-recently-spawned prop-enumeration thread, for comparisons with the current one so we can terminate slightly early if the thread has already been canceled */
    volatile Thread d_lastUpdaterThread = null;
    
    public SelectionEditorPanel$RoomInfoSect() {
        d_labArea = new guiLabel(IEgressOccupiable.AREA.getNameWithColon());
        // Display-only fields, filled by PropUpdater.
        d_fldArea = new MerlinUDF(4);
        d_fldArea.setEditable(false);
        d_labOccs = new guiLabel(IEgressOccupiable.OCC_COUNT.getNameWithColon());
        d_fldOccs = new guiIntField(0);
        d_fldOccs.setEditable(false);
        d_labDens = new guiLabel(Intl.intl("Density:"));
        d_fldDens = new MerlinUDF(3);
        d_fldDens.setEditable(false);
        
        // just to make sure they're all the same size for alignment
        final java.awt.Dimension dim = d_fldArea.getPreferredSize();
        // Compound assignment truncates the product back to int, so the width grows by about 15%,
        // rounded down.
        dim.width *= 1.15;
        d_fldArea.setPreferredSize(dim);
        d_fldOccs.setPreferredSize(dim);
        d_fldDens.setPreferredSize(dim);
        
        // kludge in the visible space between the columns and the top of the widget bounds
        final guiPanel internal = new guiPanel(new java.awt.GridBagLayout());
        GridBagUtil.add(internal,
                d_labArea, 0, 0, 1, 1, 0, 6, 0, 0,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(internal,
                d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(internal,
                d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(internal,
                d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(internal,
                d_labDens, 0, 2, 1, 1, 3, 6, 0, 0,
                0, 0.0, 0.0, 17);
        GridBagUtil.add(internal,
                d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0,
                0, 0.0, 0.0, 17);
        setLayout(new java.awt.BorderLayout());
        add(internal, BorderLayout.CENTER);
        
        // This connection is what starts the background totals whenever the selection binds or
        // changes.
        addConnection(new SelectionEditorPanel$RoomInfoSect$Updater(this));
    }// RoomInfoSect()
    
    /**
     * Every pushSpacing must be matched by the popSpacing below, or the wider column spacing
     * carries over into later sections.
     */
    public void addToLayout(GridBagHelper gbHelp) {
        // kludge to put more space between columns
        gbHelp.pushSpacing(gbHelp.colSpace, 3);

        gbHelp.addRow(new Object[] {d_labArea, d_fldArea, 1.0, 0});
        gbHelp.addRow(new Object[] {d_labOccs, d_fldOccs, 1.0, 0});
        gbHelp.addRow(new Object[] {d_labDens, d_fldDens, 1.0, 0});

        gbHelp.popSpacing();
    }// addToLayout()
    
    /** May return null to indicate an overly-eager thread */
    final UnitDouble accumulateUD(
            final Object prop, final Collection<ICompElement> data, final Unit<?> unit) {
        UnitDouble ud = null;
        // Composites are flattened here, so callers may pass them unexpanded.
        for (final ICompElement ce : MerlinUtil.flattenComposites(data)) {
            // interrupted by a subsequent request?
            if (d_lastUpdaterThread != Thread.currentThread()) {
                return null;
            }
            Object propVal = ce.getProperty(prop);
                // skip blanks
            if (null == propVal || ICompElement.NOT_SUPPORTED == propVal) { continue; }
            // Any other non-null value type throws ClassCastException.
            UnitDouble curUd = (UnitDouble) propVal;
            // The first value is taken as-is, so the result keeps its unit. Later values are added
            // to it.
            if (null == ud) { ud = curUd; }
            else            { ud = ud.add(curUd); }
        }// foreach
        // With an empty selection or only blanks, the total is zero in the given unit. The unit is
        // used only in that case.
        if (null == ud) {
            ud = new UnitDouble(0.0, unit);
        }
        return ud;
    }// accumulateUD()
    
    /** May return garbage to indicate an overly-eager thread */
    final int accumulateInt(final Object prop, final Collection<ICompElement> data) {
        int ret = 0;
        for (final ICompElement ce : MerlinUtil.flattenComposites(data)) {
            // interrupted by a subsequent request?
            if (d_lastUpdaterThread != Thread.currentThread()) {
                // This 0 looks like a real empty total. The caller must recheck the thread before
                // trusting it.
                return 0;
            }
            Object propVal = ce.getProperty(prop);
                // skip blanks
            if (null == propVal || ICompElement.NOT_SUPPORTED == propVal) { continue; }
            Integer curInt = (Integer) propVal;
            if (null != curInt) {
                // The int sum wraps silently on overflow.
                ret += curInt;
            }
        }// foreach
        return ret;
    }// accumulateInt()
    
    private static final long serialVersionUID = -7471856652914712994L;
    private guiLabel d_labArea;
    private guiLabel d_labOccs;
    private guiLabel d_labDens;
}// RoomInfoSect
