/*
 * Point-pick listener that assigns a clicked ImportedGeom as the display geometry of the blockages
 * captured when picking began. The work runs as an operation that asks up to three yes/no/cancel
 * questions: whether to overwrite existing geometry, whether to move the geometry to each
 * obstacle, and whether to delete the source. It then builds blockage/geometry pairs and applies
 * them under a write lock as one undoable step. Point choosing in the model view ends in a finally
 * block, so it stops whether the operation finishes, is cancelled or throws.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.framework.Deletion$DelStatus;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

class SelectionEditorPanel$BlockageVisSect$1 implements IPointPickListener {
    final List blockages;
    final ModelView mv;
    
    SelectionEditorPanel$BlockageVisSect$1( SelectionEditorPanel$BlockageVisSect visSelectionEditorPanel , List list , ModelView mv2 ) {
      this.blockages = list;
      this.mv = mv2;
    }

    @Override
    public Pair<SnapMode,IIsectFilter> getSnapInfo(CursorTool tool ) {
      // Picking uses a single filtered pass that accepts ImportedGeom objects only.
      return new Pair<SnapMode,IIsectFilter>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter( new Class[] { ImportedGeom.class }));
    }

    @Override
    public void pointPicked(IMerlinGeomSrc geom, UnitPoint3D point ) {

      // The filter restricts what can be picked, but the type is still checked before the cast
      // below.
      if ( ! (geom instanceof ImportedGeom) )
        return;

      ImportedGeom importGeom = (ImportedGeom)geom;

      // Returning early from this lambda at any prompt leaves every blockage unchanged, and the
      // finally block still stops point choosing.
      MerlinOpImpl op = new MerlinOpImpl( (app,data) -> {
        try {
          List<Pair<EgressBlockage,DisplayGeom>> setList = new ArrayList<>();
          // geom will be deleted if delete source is selected
          Runnable onFinish = () -> {};

          // A blockage counts as having CAD geometry only when its display type is CAD_GEOM and
          // that geometry's node is not empty.
          Predicate<EgressBlockage> hasCAD = (b) -> b.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM && ! b.getProp(EgressBlockage.CAD_GEOM).get().node.isGeomEmpty(false);
          // Cancel, or closing the dialog, gives neither answer, and the operation then returns.
          IntPredicate validAnswer = (i) -> i == JOptionPane.YES_OPTION || i == JOptionPane.NO_OPTION;

          // Do not overwrite geometry
          boolean overwrite = false;
          // The overwrite question is asked only when some blockage already has CAD geometry;
          // otherwise overwrite stays false, and no blockage is skipped for it.
          if (blockages.stream().anyMatch(hasCAD)) {
            int answer = (Integer) data.ui( () -> JOptionPane.showConfirmDialog( app.getActiveFrame(),
                                                                                 Intl.intl("Do you want to overwrite the existing imported geometry in the selected obstacles?"),
                                                                                 Intl.intl("Overwrite Existing Imported Geometry?"),
                                                                                 JOptionPane.YES_NO_CANCEL_OPTION,
                                                                                 JOptionPane.QUESTION_MESSAGE));
            if (! validAnswer.test(answer) )
              return;
            overwrite = answer == JOptionPane.YES_OPTION;
            
            if ( ! overwrite ) {
              if (theUtil.filter(blockages, hasCAD).isExclusive())
                return;
            }
          }

          // A blockage's location source is the bounding box of its search geometry. If that box
          // is invalid and the set search geometry is a different object, the set search
          // geometry's box is used instead; the result can still be invalid.
          Function<EgressBlockage,AABox> srcOf = (b) -> {
            AABox src = b.getSearchGeom().getBoundingBox(new AABox());
            if (src.isValid())
              return src;
            if (b.getSetSearchGeom() != b.getSearchGeom())
              src = b.getSetSearchGeom().getBoundingBox(new AABox());
            return src;
          };

          Predicate<EgressBlockage> hasSrc = (b) -> srcOf.apply(b).isValid();

          // The move question is asked only when at least one blockage has a valid source box;
          // otherwise the geometry keeps its position.
          boolean moveToSrc = false;
          if ( blockages.stream().anyMatch(hasSrc)) {
            int answer = (Integer) data.ui( () -> JOptionPane.showConfirmDialog( app.getActiveFrame(),
                                                                                 Intl.intl("Would you like to move the imported geometry to the selected obstacle's location?"),
                                                                                 Intl.intl("Move Imported Geometry?"),
                                                                                 JOptionPane.YES_NO_CANCEL_OPTION,
                                                                                 JOptionPane.QUESTION_MESSAGE));
            if (! validAnswer.test(answer) )
              return;
            moveToSrc = answer == JOptionPane.YES_OPTION;
          }

          // Delete source geometry
          int answer = (Integer) data.ui( () -> JOptionPane.showConfirmDialog( app.getActiveFrame(),
                                                                               String.format(Intl.intl("Do you want to delete the source object, \"%s\"?"), importGeom.getName()),
                                                                               Intl.intl("Delete Imported Object?"),
                                                                               JOptionPane.YES_NO_CANCEL_OPTION,
                                                                               JOptionPane.QUESTION_MESSAGE));
          // The delete question is asked every time, so this point is reached only after answers
          // to all the earlier prompts.
          if (! validAnswer.test(answer) )
            return;
          boolean deleteGeom = answer == JOptionPane.YES_OPTION;

          if (deleteGeom) {
            // A cancelled deletion aborts before any blockage changes; otherwise the deletion's
            // finishing runnable is kept and run later, inside the undo step.
            Pair<Deletion$DelStatus,Runnable> result = Delete.startUiDelete(app, data, Collections.singleton(importGeom), false);
            if (result.v1 == Deletion$DelStatus.CANCELLED)
              return;
            onFinish = result.v2;
          }

          // srcPnt is the bottom-centre of the imported geometry's bounds (centre x and y, minimum
          // z); it is read only when moveToSrc is true.
          AABox source = moveToSrc ? importGeom.getBounds() : new AABox();
          Point3d srcPnt = new Point3d(source.getCenter());
          srcPnt.z = source.getMinZ();
          for (EgressBlockage blockage : (List<EgressBlockage>) blockages) {
            // Do not overwrite geometry
            if ( ! overwrite && hasCAD.test(blockage) )
              continue;

            if (moveToSrc && hasSrc.test(blockage)) {

              // The translation is built from srcPnt and a target point. The target is the
              // bottom-centre of the blockage's current CAD geometry when that geometry is linked
              // to the search geometry and its box is valid; otherwise it is the centre of the
              // srcOf box.
              Vector3d trans = Util3D.vector(srcPnt, ((Supplier<Point3d>) () -> {
                if (blockage.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
                    blockage.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get()) { 
                  AABox dest = blockage.getProp(EgressBlockage.CAD_GEOM).get().node.getBoundingBox(new AABox());
                  if (dest.isValid()) {
                    Point3d pnt = dest.getCenter();
                    pnt.z = dest.getMinZ();
                    return pnt;
                  }
                }
                return srcOf.apply(blockage).getCenter();
              }).get());

              ITransform translate = TransformUtil.translate(trans);
              // Each moved blockage gets its own node from quickTransform, with the source's
              // display properties. Blockages that are not moved share importGeom's display
              // geometry.
              IGeomNode newNode = importGeom.getGeom().quickTransform( translate.getInfo());
              setList.add( new Pair<>(blockage, new DisplayGeom(newNode, importGeom.getDisplayProps())));
            }
            else {
              setList.add( new Pair<>(blockage, importGeom.getDisplayGeom()));
            }
          }

          // The undo entry, the property sets and the deletion callback all happen under one write
          // lock and one undo step. The restore entry covers only the blockages in setList.
          try( MerlinData.WriteLock lock = data.lockWrite() ) {
            Undo.begin(Intl.intl("Set obstacle imported geometry"));
            Undo.insertUndoEntry_restore(data, (Collection) setList.stream().map( (p) -> p.v1).collect(Collectors.toList()));

            for ( var p : setList ) {
              p.v1.setProp(EgressBlockage.CAD_GEOM, p.v2);
            }
            
            // The source deletion finishes inside the same undo step, after the blockages hold the
            // new geometry.
            onFinish.run();
            
            Undo.end(data);        
          }
        }
        finally {
          // This runs on every exit path, including the early returns after a cancelled prompt.
          mv.stopChoosingPoints();
          stopPicking();
        }
      } );

      // The operation is launched through UIHook with the active frame and the same title as the
      // undo step.
      UIHook.run( MerlinApp.getApp().getActiveFrame(), "Set obstacle imported geometry", op, 4 );
      
    }

    @Override
    public void stopPicking() {}
  }
