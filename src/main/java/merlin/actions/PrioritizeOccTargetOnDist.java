/*
 * Assigns a priority to each selected occupant target according to its distance from a reference
 * point. run builds a modeless dialog and turns on viewport point picking, which fills the
 * coordinate fields, and the parameters are saved in d_prevParams when OK is pressed.
 * orientAgentsOn then maps each distance onto the closest-to-farthest priority range inside one
 * undoable operation under a write lock. PriorityBins decides whether the normalized value is
 * passed through or snapped to a fixed number of levels. Either way the result is written to
 * OccTarget.PRIORITY.
 */
package merlin.actions;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.DoubleUnaryOperator;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.Util;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;

public class PrioritizeOccTargetOnDist extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new PrioritizeOccTargetOnDist(), Intl.intl("Prioritize Occ Targets on distance...,-,Assigns priorities to selected Occupant Targets based on their distance to a point."), 0);


    /**
     * Registers for selection changes on OccTarget, then calls update once so the enabled state is
     * right before any selection event arrives.
     */
    public PrioritizeOccTargetOnDist() {
        super();
        SelectionObserver.add(this, OccTarget.class);
        update(null);
    }

    /**
     * Replaced on every OK, so the next run of the dialog starts from the last accepted values;
     * until then the PrioritizeParams defaults apply.
     */
    PrioritizeParams d_prevParams = new PrioritizeParams(); //params user had previously chosen, or defaults

    @Override
    public void run(MerlinApp app, MerlinData data) {
       
        ModelView mv = app.getModelView();
        // The target set is taken once here, so OK acts on this selection even if the selection
        // changes while the modeless dialog is open.
        Set<OccTarget> targets = data.selection.getDeepSelected(OccTarget.class);       

        mv.getRenderComp().requestFocus();

        /* ==== build dialog ==== */        
        
        guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Choose Reference Point"), 
            9);                 
        guiPanel pane = dlg.getDialogPane();
            GridBagHelper gbh = new GridBagHelper(pane);                

        //point controls
        guiPanel pnlPoint = new guiPanel();
            GridBagHelper gbhp = new GridBagHelper(pnlPoint);
        MerlinUDF xfld = new MerlinUDF(d_prevParams.ref.x, Geometry.LENGTH_UNIT),
                  yfld = new MerlinUDF(d_prevParams.ref.y, Geometry.LENGTH_UNIT),
                  zfld = new MerlinUDF(d_prevParams.ref.z, Geometry.LENGTH_UNIT);

        //priority controls
        guiDoubleField fldMinPriority = new guiDoubleField(d_prevParams.minPriority), fldMaxPriority = new guiDoubleField(d_prevParams.maxPriority);


        //bin controls
        guiLabel binLabel = guiUtil.lbl(Intl.intl("Bin Priority Levels:"), "<html>" + Intl.intl(
                "Specifies whether to bin the priority levels. Binning can help reduce<br>" +
                "target reservation conflicts and may improve simulation performance."));
        guiComboBox<PriorityBins> cmbBins = guiUtil.newCombo((PriorityBins b) -> guiUtil.encodeToHtmlLabel(b.name, b.desc),
                PriorityBins.values());
            cmbBins.setSelectedItem(d_prevParams.bins);
        guiLabel fmtLabel = guiUtil.lbl(Intl.intl("Number of bins:"), "<html>" + Intl.intl(
                "The number of priority levels to generate. Smaller values will reduce<br>" + 
                "the number of reservation conflicts and may increase simulation performance."));
        guiIntField fmtNumBins = new guiIntField(d_prevParams.numLevels, IntVR.above(2, true));

        // Enables the level-count controls only for binned modes (DISTANCE and EVENLY), because
        // NONE ignores numLevels in getBinner.
        final Runnable updateFormatEnabled = () -> {
            boolean bSpeciyFmt = ((PriorityBins) cmbBins.getSelectedItem()).isBinned;
            fmtLabel.setEnabled(bSpeciyFmt);
            fmtNumBins.setEnabled(bSpeciyFmt);
        };
        // Run once up front so the initial combo value sets the enabled state before any item
        // event fires.
        updateFormatEnabled.run();
        cmbBins.addItemListener((ItemEvent e) -> {
            // Switching items fires both DESELECTED and SELECTED events; reacting only to SELECTED
            // runs the update once per change.
            if(e.getStateChange() == ItemEvent.SELECTED) 
                updateFormatEnabled.run();        
        });

        gbhp.addRow(new Object[] { Intl.intl("X:"), xfld, 1d });
        gbhp.addRow(new Object[] { Intl.intl("Y:"), yfld, 1d });
        gbhp.addRow(new Object[] { Intl.intl("Z:"), zfld, 1d });
        gbhp.finalizeRows();
        

        gbh.addRow(new Object[] {  
            "<html>" + Intl.intl("Enter a reference point or select one <br>by clicking on the navigation mesh.") + "</html>" , 0, 1d });
        gbh.addIdentRow(new Object[] { pnlPoint , 0, 1d });


        gbh.addRow(new Object[] { guiUtil.lbl(Intl.intl("Closest priority:"), Intl.intl("The priority to assign to the closest target.")), fldMinPriority, 1d });
        gbh.addRow(new Object[] { guiUtil.lbl(Intl.intl("Farthest priority:"), Intl.intl("The priority to assign to the farthest target.")), fldMaxPriority, 1d });

        //bins
        gbh.addRow(new Object[] { binLabel ,  cmbBins, 1d });
        //row to set bins
        gbh.addIdentRow(new Object[] {  fmtLabel, fmtNumBins, 1d });

        gbh.finalizeRows();
            
        dlg.addDlgListener(new AbstractDlgListener(){

            @Override public void okPressed() {
                // Point picking was started after the dialog opened, and each of the three exit
                // paths stops it.
                mv.stopChoosingPoints();

                //save point
                Point3d pt = new Point3d(
                    ((UnitDouble) xfld.getValue()).getValue(Geometry.LENGTH_UNIT),
                    ((UnitDouble) yfld.getValue()).getValue(Geometry.LENGTH_UNIT),
                    ((UnitDouble) zfld.getValue()).getValue(Geometry.LENGTH_UNIT)
                );                
                // The field values are read as UnitDouble and converted into Geometry.LENGTH_UNIT,
                // so ref is always in model length units whatever units the fields display.
                d_prevParams = new PrioritizeParams(
                    pt, 
                    fldMinPriority.getValue(), fldMaxPriority.getValue(), 
                    (PriorityBins) cmbBins.getSelectedItem(), fmtNumBins.getValue()
                );

                //prioritize                
                orientAgentsOn(app, data, targets, d_prevParams);
            }

            @Override public void cancelPressed() { mv.stopChoosingPoints(); }
            @Override public void closePressed() { mv.stopChoosingPoints(); }            
        });
            

        //lets the user take a new point by clicking on the viewport
        IPointPickListener sl = new IPointPickListener() {
            @Override public void pointPicked(IMerlinGeomSrc gsrc, UnitPoint3D pt) {                                        
                // A pick that yields no point leaves the fields unchanged; a valid pick overwrites
                // all three coordinates.
                if(pt != null) {
                    xfld.setValue(pt.xu());
                    yfld.setValue(pt.yu());
                    zfld.setValue(pt.zu());
                }
            }
            @Override public void stopPicking() { }
            @Override public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
                return new Pair<>(SnapMode.ANY, null);
            }
            @Override public boolean allowPickFromFloorZ() { return true; }
        };

        // The dialog is modeless, so run returns at once and the work happens later in okPressed;
        // picking is enabled only after the dialog is shown.
        dlg.doModeless();
        mv.startChoosingPoints(sl);
    }


    /** Carries out the prioritization provided the given parameters. */
    static void orientAgentsOn(MerlinApp app, MerlinData data, final Set<? extends OccTarget> targets, PrioritizeParams params) {
        // The work is wrapped in an AMerlinOp and dispatched through UIHook.run rather than
        // executed directly.
        AMerlinOp op = new AMerlinOp() {
            @Override public void run(MerlinApp app, MerlinData data) {

                Undo.begin(Intl.intl("Prioritize on Distance"));
                try(MerlinData.WriteLock lck = data.lockWrite()) {

                    // Records the current PRIORITY of every target before any are changed, so
                    // undoing this operation restores the old values.
                    Undo.insertUndoEntry_propRestore(data, targets, OccTarget.PRIORITY);

                    //lambda for setting 
                    BiConsumer<OccTarget, Double> setPriority = 
                        (OccTarget targ, Double priority) -> { targ.set(OccTarget.PRIORITY, priority); } ;
                        
                    //special case, if only one target is selected, assign to lowest priority.
                    if(targets.size() == 1) {
                        // A lone target always gets minPriority; this also keeps the EVENLY branch
                        // from computing i/(size-1) as 0/0.
                        setPriority.accept(targets.iterator().next(), params.minPriority);
                    } else {


                    //get distances
                    List<Pair<OccTarget, Double>> targDists = new ArrayList<>(targets.size());                    
                    // Both extremes come from the same pass that collects distances, so the
                    // DISTANCE and NONE modes can normalize without a second loop.
                    double farthest = Double.NEGATIVE_INFINITY, closest = Double.POSITIVE_INFINITY;
                    for(OccTarget ot: targets) {
                        double d = ot.get(OccTarget.LOCATION).distance(params.ref);
                        if(d < closest) closest = d;
                        if(d > farthest) farthest = d;             
                        targDists.add(new Pair<>(ot, d));
                    }

                    // Both branches use this binner: NONE passes values through, while the binned
                    // modes snap them to numLevels steps.
                    final DoubleUnaryOperator binner = params.bins.getBinner(params.numLevels);                    
                    double k;

                    //specialized case for even spacing
                    if(params.bins == PriorityBins.EVENLY) {

                        //sort targets by closeness
                        Collections.sort(targDists, (Pair<OccTarget, Double> p1, Pair<OccTarget, Double> p2) -> 
                            Double.compare(p1.v2, p2.v2)
                        );

                        //assign priorities evenly spaced
                        k = params.maxPriority - params.minPriority;
                        // Priorities depend only on sorted rank. For example, 5 targets give
                        // i/(size-1) = 0, 0.25, 0.5, 0.75, 1; with numLevels 10, 0.25 snaps to
                        // 2/9, so with priorities 0..10 the second-closest target gets about 2.22.
                        for(int i = 0 ; i < targDists.size(); i++) {                            
                            //bin if configured
                            double pinc = ((double)i) / (targDists.size() - 1);
                            double priority = params.minPriority + k * binner.applyAsDouble(pinc);                                
                            setPriority.accept(targDists.get(i).v1, priority);
                        }

                    } else {  //else general case, done by relative distance
                        
                        //normalize distances to within 0 to 1
                        double fDenom = 1 / (farthest - closest), maxp_minp = params.maxPriority - params.minPriority;
                        // Distance is normalized to 0..1. For example, closest 2, farthest 12 and
                        // a target at 7 give 0.5; the DISTANCE binner with 10 levels maps that to
                        // 5/9, so a 0..10 range yields about 5.56.
                        for(Pair<OccTarget, Double> targDist : targDists) {
                            
                            //try to assign based on normalized distance
                            double dpinc = binner.applyAsDouble(farthest > closest ? (targDist.v2 - closest) * fDenom : 0d);
                            double priority = params.minPriority + maxp_minp * dpinc;

                            //write priority to node
                            setPriority.accept(targDist.v1, priority);
                        }
                    } 
                    }

                }

                // The selection restore entry and the reselection of targets happen after the
                // write lock is released but before Undo.end closes the operation.
                Undo.insertUndoEntry_restoreSelection(data);
                data.selection.selectAll(targets);
                Undo.end(data);
            }
        };
        
        UIHook.run(app.getMainFrame(), "PrioritizeOccTargetOnDist.run", op, 0);
    }


    @Override
    public void update(Events evts) {
        // The action is enabled whenever the deep selection contains at least one OccTarget.
        setEnabled(! MerlinApp.getApp().getData().selection.isDeepEmpty(OccTarget.class));
    }


    static class PrioritizeParams {

        public final Point3d ref;

        public final double minPriority, maxPriority;

        public final PriorityBins bins;

        public final int numLevels;

        /**
         * Defaults are a reference point at the origin, priorities 0 to 10, DISTANCE binning and
         * 10 levels.
         */
        public PrioritizeParams() { this(new Point3d(), 0d, 10d, PriorityBins.DISTANCE, 10); }

        public PrioritizeParams(Point3d ref, double minPriority, double maxPriority, PriorityBins bins, int numLevels) {
            this.ref = ref;
            this.minPriority = minPriority;
            this.maxPriority = maxPriority;
            this.bins = bins;
            this.numLevels = numLevels;
        }    
    }


    /**
     * Each constant carries a display name and tooltip for the combo box, plus whether its values
     * are snapped to levels.
     */
    enum PriorityBins {
        NONE(Intl.intl("Disabled"), Intl.intl(
            "Binning is disabled. Each Occupant Target receives its own\n" + 
            "priority level, which can lead to excessive reservation conflicts\n" +
            " and negatively affect simulation performance."), false),

        DISTANCE(Intl.intl("By Distance"), Intl.intl(
            "Priority levels are binned according to each target's distance, normalized\n" +
            "against the targets closest and farthest from the reference point."), true),

        EVENLY(Intl.intl("Evenly"), Intl.intl(
            "Priority levels are binned such that the levels are distributed evenly\n" +
            "among the selected Occupant Targets."), true);


        public final String name;
        public final String desc;
        public boolean isBinned; 
        private PriorityBins(String name, String desc, boolean isBinned) {
            this.name = name; this.desc = desc; this.isBinned = isBinned;
        }


        /** Generates binning parameters based on number of levels. */
        DoubleUnaryOperator getBinner(final int numLevels) {
        
            //pass-thru case
            if(!isBinned) return (double x) -> x;

            //else generic bin case.        
            final double dbin = 1d / numLevels;                     //bin width
            // The value x is floored into one of numLevels buckets of width dbin, and the bucket
            // index is scaled by dlev so that bucket 0 maps to 0 and bucket numLevels-1 maps to 1.
            // With 4 levels, x=0.3 gives bucket 1, which is 1/3, and x=0.99 gives bucket 3, which
            // is 1.
            final double dlev = 1d / (numLevels - 1);   //spacing of each bin (1 / number of "gaps" )
            return (double x) -> {
                double bin = Math.floor(x / dbin);          //bin value
                // The clamp is needed at x=1, where the floor gives bucket numLevels. With 4
                // levels that would be 4/3, which is pulled back to 1.
                return Util.clampT(bin * dlev, 0d, 1d);              //returns bin value scaled into priority range as above, clamped
            };
        }
    }
}
