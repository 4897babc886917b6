/*
 * Edits a piecewise function of one variable as a two-column table of x and y values, with a graph
 * beside it, buttons that fill the table from predefined functions, and, when the property defines
 * an integration, a label showing the integral. Every table change re-validates the rows and, if
 * they are valid, redraws a blue "New Values" series built by saveValue. The first non-null value
 * loaded is also drawn in red for comparison. A one-permit semaphore is shared by loadValue and
 * the table listener that calls updateValue, so filling the table during a load does not feed
 * values back.
 */
package merlin.gui.value;

import static merlin.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp$PredefFunction;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTable.UnitDoubleEditor;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * Simple editor for a {@code PiecewiseFunction1d}.
 */
public class PiecewiseFunction1dEditor extends AValEditor<PiecewiseFunction1d> {

    private static final long serialVersionUID = 1L;

    private final Function1dProp d_prop;
    /**
     * Package-private rather than private, so code in the same package can reach the table.
     */
    final guiTable d_table;
    private final Graph d_graph;
    private final guiLabel d_integratedValue;
    /**
     * Set only by the first non-null load and then kept, so later loads do not replace the red
     * reference curve.
     */
    private LWSeries d_loadedSeries;
    /**
     * Used as a non-blocking reentrancy guard: holders use tryAcquire and skip their work when the
     * permit is taken.
     */
    private final Semaphore d_valLock;

    /**
     * Resolved once in the constructor from the application's unit system, and reused for the cell
     * editors, the axis titles and the integration.
     */
    private Unit d_xUnit;
    private Unit d_yUnit;

    public PiecewiseFunction1dEditor(Function1dProp prop) {
        super(PiecewiseFunction1d.class);

        d_prop = prop;

        // The label exists only when the property defines an integration, and every use of it
        // checks for null.
        d_integratedValue = d_prop.integration != null ? new guiLabel() : null;
        d_valLock = new Semaphore(1);

        // set up table
        String[] colNames = new String[] { d_prop.x.desc, d_prop.y.desc };
        guiTableEditor tablePnl = new guiTableEditor(guiTableUtil.fixedColumnTable(colNames, UnitDouble.class, UnitDouble.class), 30);
        d_table = tablePnl.getTable();
        d_table.setNullValuesAllowed(true);

        // predefined functions
        List<JButton> predefBtns = new ArrayList<>(d_prop.predef.length);
        // Each button has its own listener that captures its predefined-function item.
        for (Function1dProp$PredefFunction item : d_prop.predef) {
            JButton btn = new JButton(item.longDesc);
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Anything other than an explicit Yes, including closing the dialog, leaves
                    // the table untouched.
                    if (JOptionPane.showConfirmDialog(PiecewiseFunction1dEditor.this,
                            intl("The current values will be overwritten. Do you want to continue?"),
                            intl("Reset Values?"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                        return;
                    }
                    // An open cell edit is cancelled first, so its pending value cannot be
                    // committed over the newly loaded rows.
                    TableCellEditor cellEditor = d_table.getCellEditor();
                    if (cellEditor != null) {
                        cellEditor.cancelCellEditing();
                    }
                    // The function supplier is given a parent component, which falls back to the
                    // active frame when the event source is not a component.
                    Component comp = e.getSource() instanceof Component ?
                            (Component) e.getSource() : Application.getApp().getActiveFrame();
                    IFunction1d f = item.getFunction.apply(comp);
                    // A null result, for example from a cancelled prompt, leaves the current value
                    // as it is.
                    if (f != null) {
                        setValue(f.toPiecewise(prop));
                    }
                }
            });
            predefBtns.add(btn);
        }

        // set up default units
        UnitSystem unitSystem = MerlinApp.getApp().getUnitSystem();
        d_xUnit = unitSystem.getUnit(d_prop.x.unitType);
        d_yUnit = unitSystem.getUnit(d_prop.y.unitType);
        // Each column gets an editor bound to its axis unit, so typed numbers are read in the unit
        // system's current units.
        d_table.getColumnModel().getColumn(0).setCellEditor(new UnitDoubleEditor(d_xUnit));
        d_table.getColumnModel().getColumn(1).setCellEditor(new UnitDoubleEditor(d_yUnit));

        // auto-size the columns and make them wider
        d_table.autoSizeColumns(700);
        d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
        d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
        // The viewport is kept at least 300 pixels tall, however few rows the table has.
        d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
                Math.max(300, d_table.getPreferredSize().height)));

        // build the graph
        d_graph = new Graph();
        d_graph.setTitle(d_prop.desc);
        d_graph.setAutoRangeX(true);
        d_graph.setAutoRangeY(true);
        d_graph.setLegendVisible(true);
        // The unit is appended in parentheses only when its string form is non-empty; a
        // dimensionless axis shows the bare description.
        d_graph.setXTitle(d_xUnit.toString().isEmpty() ? d_prop.x.desc : String.format("%s (%s)", d_prop.x.desc, d_xUnit.toString()));
        d_graph.setYTitle(d_yUnit.toString().isEmpty() ? d_prop.y.desc : String.format("%s (%s)", d_prop.y.desc, d_yUnit.toString()));
        guiPanel graphPnl = new guiPanel();
        graphPnl.add(d_graph, BorderLayout.CENTER);
        graphPnl.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // The height of 1 is a nominal value. The width is one and a half times the table panel's
        // width, and the MigLayout "grow" constraint sizes the rest.
        graphPnl.setPreferredSize(new Dimension(tablePnl.getPreferredSize().width * 3 / 2, 1));

        // monitor the table for changes - hold onto the series object so we can remove it when it's replaced
        LWSeries[] existingSeries = new LWSeries[] { null };
        // Validation runs silently, without error dialogs or selection. Invalid intermediate table
        // states leave the previous blue series on screen.
        d_table.getModel().addTableModelListener((ev) -> {
            if (!validateData(false, false)) {
                return;
            }

            // The one-element array lets the lambda replace the series it drew last time, so each
            // edit swaps out the old curve instead of stacking a new one.
            PiecewiseFunction1d f = saveValue(null);
            removeSeries(existingSeries[0]);
            existingSeries[0] = toSeries(d_graph, prop, f, intl("New Values"), Color.BLUE);
            addSeries(existingSeries[0]);
        });

        // we need to update the value whenever the table is modified
        d_table.getModel().addTableModelListener((ev) -> {
            // While loadValue holds the permit, its row edits skip updateValue. The listener also
            // holds the permit while updateValue runs, so any loadValue reached during that time
            // returns at once.
            if (!d_valLock.tryAcquire()) {
                return;
            }
            updateValue();
            d_valLock.release();
        });

        // At construction the table is empty, so saveValue yields no entries and the label shows
        // 0.0.
        updateIntegratedValue();

        // now put the pieces into the panel
        guiPanel controlPnl = new guiPanel();
        // Each button fills its own row. The integration row appears only when the label exists.
        GridBagHelper gbl = new GridBagHelper(controlPnl);
        for (JButton btn : predefBtns) {
            gbl.addRow(new Object[] { btn, 1.0, 0 });
        }
        if (d_integratedValue != null) {
            gbl.addRow(new Object[] { prop.integration.desc, d_integratedValue });
        }
        gbl.finalizeRows();

        setLayout(new MigLayout("insets 0, gap 6"));
        add(tablePnl, "grow");
        add(graphPnl, "grow, wrap");
        add(controlPnl);
    }

    /**
     * The editor reports itself as live, so there is no separate text form and formatNonLiveValue
     * returns an empty string.
     */
    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    /**
     * The whole editor is added as a single row with a weight of 1.0 instead of as a label and
     * field pair.
     */
    @Override
    public void add(GridBagHelper gbl) {
        gbl.addRow(new Object[] { this, 1.0 });
    }

    /**
     * Skipping when the label is absent also ensures integrateFunction is only reached when
     * d_prop.integration is non-null.
     */
    private void updateIntegratedValue() {
        if (d_integratedValue == null) {
            return;
        }
        d_integratedValue.setText(String.format("%.1f", integrateFunction()));
    }

    /**
     * The series leaves the graph at once, but closing it, repainting and recomputing the integral
     * are deferred to the event queue, after the current event has finished.
     */
    private void removeSeries(LWSeries series) {
        if (series == null) {
            return;
        }
        d_graph.removeSeries(series);
        EventQueue.invokeLater(() -> series.close());
        EventQueue.invokeLater(() -> d_graph.repaint());
        EventQueue.invokeLater(() -> updateIntegratedValue());
    }

    /**
     * The series is opened before it is attached to the graph, and the repaint and integral update
     * are queued together for later.
     */
    private void addSeries(LWSeries series) {
        if (series == null) {
            return;
        }
        series.open();
        d_graph.addSeries(series);
        EventQueue.invokeLater(() -> {
            d_graph.repaint();
            updateIntegratedValue();
        });
    }

    /**
     * The function needs at least one entry, because the first and last entries are read without
     * checking. The series has n+2 points: points 0 and n+1 take their x from the graph's current
     * draw bounds and copy the y of the first and last entries, so the curve runs flat out to both
     * edges.
     */
    private static LWSeries toSeries(Graph graph, Function1dProp prop, PiecewiseFunction1d function, String seriesLbl, Color color) {
        UnitSystem unitSystem = MerlinApp.getApp().getUnitSystem();
        Unit xUnit = unitSystem.getUnit(prop.x.unitType);
        Unit yUnit = unitSystem.getUnit(prop.y.unitType);

        // calculate how wide the graph should go
        final UnitDouble delta = function.entries[function.entries.length - 1].x.sub(function.entries[0].x);

        // calculate the x values for the series
        final Supplier<IntStream> xCoords = () -> IntStream.range(0, function.entries.length + 2);
        final Supplier<IntFunction<Double>> xVals = () -> (i) -> {
            // When the index is one of the two padding points, the x is the left or right draw
            // bound instead of an entry.
            if (i == 0 || i == function.entries.length + 1) {
                Rectangle2D.Double bnds = graph.getDrawBounds();
                return i == 0 ? bnds.getMinX() : bnds.getMaxX();
            }
            return function.entries[i - 1].x.get(xUnit);
        };

        // ... and the y values
        final Supplier<IntFunction<Double>> yVals = () -> (i) -> {
            // Shifting a padding index onto its neighbour reuses the edge entry's y. For example,
            // with 3 entries, index 0 reads entry 0 and index 4 reads entry 2.
            if (i == 0) {
                i++;
            } else if (i == function.entries.length + 1) {
                i--;
            }
            return function.entries[i - 1].y.get(yUnit);
        };

        // have some padding on the right
        final double maxX = delta.get(xUnit) * .1 + function.entries[function.entries.length - 1].x.get(xUnit);

        // create the series
        return new LWSeries(xCoords, xVals, yVals, seriesLbl, color, 14, 0, 1) {
            // The maximum x is the last x plus 10% of the span. For entries from x=0 to x=10 this
            // gives 11. The minimum x and minimum y are fixed at 0, so the origin is always in
            // range.
            @Override
            public double getMaxX() {
                return maxX;
            }

            public double getMinX() {
                return 0.0;
            }

            public double getMinY() {
                return 0.0;
            }

        };
    }

    /**
     * The segments are integrated exactly as straight lines. Constant tails are then added from 0
     * to the first x and from the last x to the integration range's upper bound. With a single
     * entry, only the tails contribute.
     */
    private double integrateFunction() {
        // and find the integral
        // Entries come sorted by x, with incomplete rows left out.
        PiecewiseFunction1d.Entry[] entries = saveValue(null).entries;
        int rowCount = entries.length;
        if (rowCount == 0) {
            return 0.0;
        }
        double integral = 0.0;
        // The loop relies on saveValue's sorting, so x0 < x1 for every pair of adjacent entries.
        for (int k = 0; k < rowCount - 1; ++k) {
            UnitDouble xVal0 = entries[k].x;
            UnitDouble xVal1 = entries[k + 1].x;
            UnitDouble yVal0 = entries[k].y;
            UnitDouble yVal1 = entries[k + 1].y;
            double x0 = xVal0.getValue(d_xUnit);
            double x1 = xVal1.getValue(d_xUnit);
            double y0 = yVal0.getValue(d_yUnit);
            double y1 = yVal1.getValue(d_yUnit);
            // A flat segment is just a rectangle, so no slope is needed.
            if (y0 == y1) {
                integral += y0 * (x1 - x0);
            } else {
                // The line y = m t + b has the antiderivative m/2 t² + b t. For example, from
                // (0,0) to (2,4): m=2, b=0, and poly(2)−poly(0)=4, the area of the triangle.
                double m = (y1 - y0) / (x1 - x0);
                double b = y0 - m * x0;
                Function<Double, Double> poly = t -> {
                    return m / 2.0 * t * t + b * t;
                };
                integral += poly.apply(x1) - poly.apply(x0);
            }
        }
        // account for piecewise constant tail regions
        double x0 = entries[0].x.getValue(d_xUnit);
        // Only a positive first x adds a left tail, holding the first y constant from 0.
        if (x0 > 0.0) {
            integral += entries[0].y.getValue(d_yUnit) * x0;
        }
        // The right bound comes from the property's integration range evaluated against the
        // current application data. If it lies left of the last x, this term is negative.
        double xn = d_prop.integration.getRange.apply(MerlinApp.getApp().getData()).get(d_xUnit);
        integral += entries[rowCount - 1].y.getValue(d_yUnit)
                * (xn - entries[rowCount - 1].x.getValue(d_xUnit));
        return integral;
    }

    @Override()
    public boolean validateData(boolean showErrors, boolean requireValue) {
        // The base class checks run first; the table checks follow only if those pass.
        if (!super.validateData(showErrors, requireValue)) {
            return false;
        }
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int rowCount = model.getRowCount();

        // The filter check is skipped when both filters are the very acceptAll instances; the
        // comparison is by reference, not equality.
        if (d_prop.x.filter != Filters.acceptAll(UnitDouble.class) || d_prop.y.filter != Filters.acceptAll(UnitDouble.class)) {
            for (int k = 0; k < rowCount; ++k) {
                for (int col = 0; col < 2; ++col) {
                    UnitDouble val = (UnitDouble) model.getValueAt(k, col);
                    if (val == null) {
                        continue;
                    }
                    // Empty cells are not filtered; each filled cell is tested against its own
                    // column's filter.
                    @SuppressWarnings("unchecked") Predicate<UnitDouble> filter = col == 0 ? d_prop.x.filter : d_prop.y.filter;
                    if (!filter.test(val)) {
                        // Only the first failing cell is reported. It is selected only when a
                        // value is required, and flagged with a message only when errors are
                        // shown.
                        if (requireValue) {
                            d_table.setRowSelectionInterval(k, k);
                            d_table.setColumnSelectionInterval(col, col);
                        }
                        if (showErrors) {
                            String msg = String.format(intl("Error in table at row %d, col %d:%n%s"), k + 1, col + 1, filter.toString());
                            d_table.flagInvalidCell(k, col, showErrors, requireValue, msg);
                        }
                        return false;
                    }
                }
            }
        }

        // check for duplicate entries (with the same 'x' value) 
        Map<UnitDouble, UnitDouble> inputVals = new HashMap<>();
        // Rows with the same x and the same y are accepted as duplicates. Only a conflicting y for
        // an x already seen fails.
        for (int k = 0; k < rowCount; ++k) {
            UnitDouble xVal = (UnitDouble) model.getValueAt(k, 0);
            UnitDouble yVal = (UnitDouble) model.getValueAt(k, 1);
            // Rows missing either value are ignored here and in saveValue alike.
            if (xVal == null || yVal == null) {
                continue; // single values are okay for piecewise functions - just keep going
            }
            if (inputVals.get(xVal) != null && !inputVals.get(xVal).equals(yVal)) {
                String msg = String.format(intl("Multiple values specified for %1$s=%2$s"), d_prop.x.desc, MerlinUtil.format(xVal, d_prop.x.unitType));
                d_table.flagInvalidCell(k, 0, showErrors, requireValue, msg);
                return false;
            }
            inputVals.put(xVal, yVal);
        }

        // The count is of distinct x values among complete rows. For example, rows (1,5), (1,5),
        // (2,3) give 2 and pass.
        if (inputVals.size() < 2) {
            if (showErrors) {
                JOptionPane.showMessageDialog(this, intl("There must be at least two entries."),
                        intl("Not Enough Entries"), JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }

        return true;
    }

    @Override()
    protected void loadValue(PiecewiseFunction1d value) {
        // If the permit is held by an earlier load or by the updating listener, the call returns
        // without touching the table.
        if (!d_valLock.tryAcquire()) {
            return;
        }
        if (d_loadedSeries == null && value != null) {
            d_loadedSeries = toSeries(d_graph, d_prop, value, intl("Previous Values"), Color.RED);
            addSeries(d_loadedSeries);
        }

        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        // Rows are removed from the last to the first, so the remaining indices stay valid while
        // the table shrinks.
        for (int k = model.getRowCount() - 1; k >= 0; --k) {
            model.removeRow(k);
        }
        // A null value leaves the table empty.
        if (value != null) {
            PiecewiseFunction1d.Entry[] entries = value.entries;
            for (int k = 0; k < entries.length; ++k) {
                PiecewiseFunction1d.Entry entry = entries[k];
                // Values are converted into the current display units before they go into the
                // cells.
                Unit xUnit = MerlinApp.getApp().getUnitSystem().getUnit(d_prop.x.unitType);
                Unit yUnit = MerlinApp.getApp().getUnitSystem().getUnit(d_prop.y.unitType);
                model.setValueAt(entry.x.convert(xUnit), k, 0);
                model.setValueAt(entry.y.convert(yUnit), k, 1);
            }
        }
        // clear modified status
        setModified(false);

        d_valLock.release();
    }

    /**
     * Incomplete rows are skipped, and for a repeated x the later row's y wins, because it
     * overwrites the earlier map entry.
     */
    @Override()
    protected PiecewiseFunction1d saveValue(Mediator mediator) {
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int rowCount = model.getRowCount();
        //results are not necessarily in order
        Map<UnitDouble, UnitDouble> inputVals = new HashMap<>();
        for (int k = 0; k < rowCount; ++k) {
            UnitDouble xVal = (UnitDouble) model.getValueAt(k, 0);
            UnitDouble yVal = (UnitDouble) model.getValueAt(k, 1);
            if (xVal == null || yVal == null) {
                continue;  // single values are okay for piecewise functions
            }
            inputVals.put(xVal, yVal);
        }

        // The HashMap loses row order, so the entries are sorted by their natural order before
        // they are returned.
        List<PiecewiseFunction1d.Entry> entries = new ArrayList<>(theUtil.map(inputVals.entrySet(), (e) -> {
            return new PiecewiseFunction1d.Entry(e.getKey(), e.getValue());
        }));
        Collections.sort(entries);
        return new PiecewiseFunction1d(theUtil.toArray(entries, PiecewiseFunction1d.Entry.class));
    }

}
