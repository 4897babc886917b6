/*
 * Moves the selected geometry vertically through a modeless dialog, optionally flattening it. The
 * action enables itself when TransformAction reports valid objects. Its run method measures their
 * combined Z range, opens the dialog seeded with that range, and lets a point picked in the model
 * view set an absolute target. On OK, a write-locked undoable operation stores the dialog settings
 * for next time and calls setZ. setZ applies one of three modes: shift by an offset, move to an
 * absolute height, or snap to a grid of heights, counting the objects whose degrees of freedom
 * reject flattening.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.tools.ZPickListener;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class SetZAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set Z..."));
    /**
     * Settings from the last confirmed run, used to seed the dialog next time; this is null until
     * OK is first pressed. It lives on the action instance, so it persists across runs of that
     * instance.
     */
    IPropertySet d_lastProps = null;
    
    public SetZAction(){
        SelectionObserver.add(this, IMerlinGeomSrc.class);
        update(null);
    }
    
    @Override
    public void update(final Events events){
        Collection<?> objs2 = TransformAction.getValidObjs(MerlinApp.getApp().getData());
        this.setEnabled(!objs2.isEmpty());
    }
    
    @Override
    public void run(final MerlinApp app, final MerlinData data){
        final ModelView modelView = app.getModelView();
        final SetZDialog dialog;
        final Set<? extends IMerlinObj> validObjs = TransformAction.getValidObjs(data);
        
        // is3D becomes true as soon as any geometry has different min and max Z, and bbox
        // accumulates the union of all the bounds.
        boolean is3D = false;
        AABox bbox = new AABox();
        for(IMerlinGeomSrc src : TransformAction.getGeom(data, validObjs)){
            AABox bbox2 = src.getGeom().getBoundingBox(new AABox());
            is3D = is3D || bbox2.getMinZ() != bbox2.getMaxZ();
            bbox.add(bbox2);
        }
        
        // With no geometry the box stays invalid, and both limits default to 0.
        double minZ = bbox.isValid() ? bbox.getMinZ() : 0;
        double maxZ = bbox.isValid() ? bbox.getMaxZ() : 0;
        
        dialog = new SetZDialog(app.getMainFrame(), new UnitDouble(minZ,Geometry.LENGTH_UNIT), new UnitDouble(maxZ,Geometry.LENGTH_UNIT), is3D);
        
        // Picking a point in the model view sets it as the absolute target Z
        ZPickListener l = new ZPickListener(){
            final Set<UnitDouble> pickedHeights = new HashSet<>();
            @Override
            public void pointPicked(IMerlinGeomSrc pickedObj, UnitPoint3D worldPt) {
                // Keeps the dialog's other settings and only switches it to absolute mode, with
                // the picked point's Z as the target.
                IPropertySet props = dialog.save();
                props.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
                props.set(SetZDialog.PROP_MOVE_TO_LOCATION, worldPt.zu());
                dialog.load(props);
            }
            
            @Override
            public void stopPicking() {
            }
        };
        
        final IPropertySet lastProps;
        // The first use defaults to an absolute move to the current lowest Z, so pressing OK
        // straight away without flattening brings each object's bottom to the lowest bottom in the
        // selection.
        if(d_lastProps != null){
            lastProps = d_lastProps;
        } else {
            lastProps = new PropertySet();
            lastProps.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
            lastProps.set(SetZDialog.PROP_MOVE_TO_LOCATION, new UnitDouble(minZ, Geometry.LENGTH_UNIT));
        }
        dialog.load(lastProps);
        dialog.addDlgListener(new AbstractDlgListener(){
            @Override
            public void okPressed(){
                UIHook.run(null, "SetZAction", new AMerlinOp(){
                    @Override
                    public void run(MerlinApp app, MerlinData data) {
                        int outsideSet = 0;
                        
                        try(MerlinData.WriteLock wl = data.lockWrite()){
                            Undo.begin(Intl.intl("Set Z"));
                            // Selection state is recorded so that undo restores it together with
                            // the Z change.
                            Undo.insertUndoEntry_restoreSelection(data);
                            
                            // Settings are captured only when OK runs, so cancelling or closing
                            // the dialog keeps the previous defaults.
                            d_lastProps = dialog.save();
                            List<EgressRoom> modifiedRooms = new ArrayList<>();
                            outsideSet = setZ(app, data, validObjs, d_lastProps, modifiedRooms::add);
                            // Rooms touched by the transforms are collected through the consumer
                            // and cleaned up once, inside the same undo step.
                            EgressRoom.cleanup(data, modifiedRooms);
                            Undo.end(data);
                        }
                        // The warning is shown after the try block, so the write lock is already
                        // released while the message dialog waits.
                        if(outsideSet != 0){
                            JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("%d objects could not be flattened."), outsideSet), Intl.intl("Unflattened Objects"), JOptionPane.WARNING_MESSAGE);
                        }
                    }}, 0
                    );

                modelView.stopChoosingPoints();
            }
            @Override
            public void cancelPressed(){
                modelView.stopChoosingPoints();
            }
            @Override
            public void closePressed(){
                modelView.stopChoosingPoints();
            }
        });
        dialog.doModeless();
        // Point picking starts only after the dialog is shown, and each of the dialog's buttons
        // stops it again.
        data.ui(() -> {
            modelView.startChoosingPoints(l);
        });
    }

    /**
     * Applies the Z change described by props to the geometry of objs and returns how many
     * geometries could not be flattened; without flattening it returns 0. Every transform goes
     * through TransformAction.transform, with the room consumer passed along.
     */
    static int setZ(MerlinApp app, MerlinData data, Collection<? extends IMerlinObj> objs, IPropertySet props, Consumer<? super EgressRoom> modifiedRoomsConsumer) {
        boolean flatten = (Boolean) props.get(SetZDialog.PROP_FLATTEN);
        
        // Holds transforms keyed by target height and by whether the tiny scale is used, so
        // objects that share a height reuse one TransformInfo.
        Map<Pair<Double,Boolean>, TransformInfo> cache = new HashMap<>();
        // Moves to height v1 and flattens Z: scale 0, or a tiny non-zero scale when v2 is set
        Function<Pair<Double,Boolean>, TransformInfo> getSnappedTransform = z2o -> {
            // The tiny scale is the fallback for objects whose degrees of freedom reject a zero
            // scale.
            final double zScale = z2o.v2 ? 0.000000001 : 0;
            return TransformUtil.translate(0,0,z2o.v1).concatenate(new ScaleXform(1,1,zScale)).getInfo();
        };
        
        // A one-element array, so the lambda below can increment the count; a local int would have
        // to be effectively final.
        int cannotFlatten[] = new int[1];
        
        switch((SetZDialog.MoveOption) props.get(SetZDialog.PROP_MOVE_OPTION)){
        case MOVE_REL:
            {
                final double zOffset = ((UnitDouble) props.get(SetZDialog.PROP_OFFSET_LOCATION)).get(Geometry.LENGTH_UNIT);
                final TransformInfo zOffsetTrans = TransformUtil.translate(0,0,zOffset).getInfo();
                
                // Without flattening, all objects share one offset transform and are moved in a
                // single call.
                if(!flatten){
                    TransformAction.transform(app, data, modifiedRoomsConsumer, objs, 0, zOffsetTrans);
                    break;
                }
                
                // Each geometry is flattened at its own lowest Z, trying the zero scale first and
                // then the tiny scale. If both are rejected, it gets no flattening and is counted.
                // The chosen transform is then combined with the shared offset, so every object
                // still moves by zOffset.
                for(IMerlinGeomSrc src : new ArrayList<>(TransformAction.getGeom(data, objs))){
                    IDOF dof = src.getGeom().getDOF();
                    double z = src.getBounds().getMinZ();
                    TransformInfo zTrans = cache.computeIfAbsent(new Pair<>(z, false), getSnappedTransform);
                    if(!zTrans.isAccepted(dof)){
                        zTrans = cache.computeIfAbsent(new Pair<>(z, true), getSnappedTransform);
                        if(!zTrans.isAccepted(dof)){
                            zTrans = TransformUtil.IDENTITY_INFO;
                            cannotFlatten[0]++;
                        }
                    }
                    
                    zTrans = zOffsetTrans.concatenate(zTrans.xform);
                    TransformAction.transform(app, data, modifiedRoomsConsumer, Collections.singleton((IMerlinObj) src), 0, zTrans);
                }
            }
            break;
        case MOVE_ABS:
            {
                final double z = ((UnitDouble) props.get(SetZDialog.PROP_MOVE_TO_LOCATION)).get(Geometry.LENGTH_UNIT);
                Iterable<IMerlinGeomSrc> geoms = new ArrayList<>(TransformAction.getGeom(data, objs));
                
                // Geometries are split by which flatten transform their degrees of freedom accept.
                // The two accepted groups are each moved in one batch, and only the rejected ones
                // are left in geoms for the loop below.
                if(flatten){
                    TransformInfo zTrans = cache.computeIfAbsent(new Pair<>(z, false), getSnappedTransform);
                    TransformInfo zTrans_flat = cache.computeIfAbsent(new Pair<>(z, true), getSnappedTransform);
                    List<IMerlinGeomSrc> regular = new ArrayList<>();
                    List<IMerlinGeomSrc> flatSurfaces = new ArrayList<>();
                    List<IMerlinGeomSrc> outside = new ArrayList<>();
                    for(IMerlinGeomSrc src : geoms){
                        IDOF dof = src.getGeom().getDOF();
                        if(zTrans.isAccepted(dof)){
                            regular.add(src);
                        } else if(zTrans_flat.isAccepted(dof)){
                            flatSurfaces.add(src);
                        } else {
                            cannotFlatten[0]++;
                            outside.add(src);
                        }
                    }
                    TransformAction.transform(app, data, modifiedRoomsConsumer, theUtil.filter(regular, IMerlinObj.class), 0, zTrans);
                    TransformAction.transform(app, data, modifiedRoomsConsumer, theUtil.filter(flatSurfaces, IMerlinObj.class), 0, zTrans_flat);
                    geoms = outside;
                }
                
                // Each remaining geometry moves so its lowest point lands on z; for example, minZ
                // 2.5 and target 4 give a shift of +1.5. Without flattening, this loop covers
                // every geometry.
                for(IMerlinGeomSrc src : geoms){
                    TransformInfo zTrans = TransformUtil.translate(0,0,z - src.getBounds().getMinZ()).getInfo();
                    TransformAction.transform(app, data, modifiedRoomsConsumer, Collections.singleton((IMerlinObj) src), 0, zTrans);
                }
            }
            break;
        case MOVE_TO_MULTIPLE:
            {
                final double zStart = ((UnitDouble) props.get(SetZDialog.PROP_MULTIPLE_OFFSET)).get(Geometry.LENGTH_UNIT);
                final double zStep = ((UnitDouble) props.get(SetZDialog.PROP_MULTIPLE_SCALE)).get(Geometry.LENGTH_UNIT);
                
                Function<IMerlinGeomSrc, TransformInfo> snapZToMultiples = src -> {
                    double z = src.getBounds().getMinZ();
                    // Rounds the lowest point to the nearest value of zStart plus a whole number
                    // of steps. For example, with zStart 0.5, step 3 and minZ 7, (7-0.5)/3 is
                    // about 2.17, which rounds to 2, so snapZ is 6.5 and the plain move is -0.5.
                    final double snapZ = zStart + (Math.round((z-zStart)/zStep)*zStep);
                    
                    // When flattening, the zero scale at snapZ is tried first and then the tiny
                    // scale; if both are rejected, the object is counted and falls through to a
                    // plain move.
                    if(flatten){
                        IDOF dof = src.getGeom().getDOF();
                        TransformInfo zTrans = cache.computeIfAbsent(new Pair<>(snapZ, false), getSnappedTransform);
                        if(zTrans.isAccepted(dof))
                            return zTrans;
                        TransformInfo zTrans_flat = cache.computeIfAbsent(new Pair<>(snapZ, true), getSnappedTransform);
                        if(zTrans_flat.isAccepted(dof))
                            return zTrans_flat;
                        cannotFlatten[0]++;
                    }
                    
                    return TransformUtil.translate(0,0,snapZ - z).getInfo();
                };
                
                for(IMerlinGeomSrc src : new ArrayList<>(TransformAction.getGeom(data, objs))){
                    TransformInfo zTrans = snapZToMultiples.apply(src);
                    // Identity transforms are skipped, such as for a geometry that already sits on
                    // a multiple when it is not being flattened.
                    if(zTrans.isIdentity())
                        continue;
                    TransformAction.transform(app, data, modifiedRoomsConsumer, Collections.singleton((IMerlinObj) src), 0, zTrans);
                }
            }
            break;
        // An unknown mode changes nothing and returns 0.
        default:
            break;
        }
        return cannotFlatten[0];
    }

    interface TriFunction<T1, T2, T3, R> {
        R accept(T1 t1, T2 t2, T3 t3);
    }
}
