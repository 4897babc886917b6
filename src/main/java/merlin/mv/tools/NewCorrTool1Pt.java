/*
 * Builds a corridor from two end points, showing a preview while it is drawn. Hovering sets the
 * first point from the current snaps, and pressing the left button sets it at the press. Dragging
 * sets the second point, and the release hands both to the builder's finish. Any property change
 * replaces the preview in the first tool scene, until the builder reports COMPLETED and the tool
 * finishes. SnapFilter limits snaps to faces, edges and vertices of occupiable objects other than
 * corridors.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;

import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * This tool, valid for any corridor builder, allows the user to either single-click
 * the first corridor end point, then single-click the second end point (useful for tripointed
 * and multipointed corridors) or single-click, hold, drag, and release after the first end point.
 */
public class NewCorrTool1Pt<T extends CorridorBuilder> extends MerlinTool<T>
{

//
//   Members:
//

   private GeomDispMgr.Display   d_lastDisplay = null;



//
//   Constructor:
//

   public NewCorrTool1Pt(ModelView p)
   {
      super(p, new Func<T>());

      setSnapInfo(SnapMode.FILTERED_TWO_PASS, new SnapFilter(this));
   }



//
//   Tool state:
//

   @Override
   public void activate()
   {
      super.activate();
   }

   @Override
   public void deactivate()
   {
      // Repaint is paused so removing the preview and deactivating cause one repaint.
      pauseRepaint();

      removeLastDisplay();
      super.deactivate();

      resumeRepaint();
   }

   @Override
   protected void propsChanged(T o, Object pid)
   {
      // Once completed, the tool finishes without rebuilding the preview.
      if(props().aPropChanged(CorridorBuilder.COMPLETED))
      {
         finish();
         return;
      }
      updateDisplay();
   }

   @Override
   public boolean cancel()
   {
      props().cancel();
      return super.cancel();
   }



//
//   Package support:
//

   final void updateP1(Iterable<IsectInfo> ni)
   {
      props().pause();

      props().setPoint(0, null, true);     // have to clear first point first to get appropriate snap
      props().setPoint(1, null, true);

      // Candidates are tried in order and the first that makes the builder valid is kept. For
      // candidates A, B, C where only B is valid, point 0 ends as B. If none is valid, point 0 is
      // C; with no candidates, both points stay null.
      for (IsectInfo info : ni)
      {
         props().setPoint(0, info.isectPoint, true);
         if (props().isValid()) break;
      }
      props().resume();

      repaintSurface();
   }

   private boolean isOnePoint() { return !isDragging(); }

   private boolean isTwoPoint() { return isDragging(); }

   private void removeLastDisplay()
   {
      if (d_lastDisplay != null)
      {
         // Previews live only in the first tool scene.
         getModelView().getToolScenes()[0]
            .removeSceneObjects(new ISceneObject[] { d_lastDisplay });

         d_lastDisplay = null;

         repaintSurface();
      }
   }

   private void updateDisplay()
   {
      pauseRepaint();

      removeLastDisplay();
      // When build returns null, for example with too few points, no preview is shown.
      if(props().build() != null)
      {
         GeomDispMgr.Display disp = new GeomDispMgr.Display(((ModelView) getModelView()).getDisplayProps(), props().build());
         getModelView().getToolScenes()[0].addSceneObjects(new ISceneObject[] { disp });
         d_lastDisplay = disp;

         repaintSurface();
      }

      resumeRepaint();
   }



public static class Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool1Pt<PropT>>
{

//
//   Supported operations:

   protected Func() { }



   @Override
   public Cursor getCursor(NewCorrTool1Pt<PropT> pt) { return null; }

   @Override
   public void mouseMoved(NewCorrTool1Pt<PropT> pt, MouseEvent e)
   {
      // Hovering previews the first point at the current cursor snaps.
      pt.updateP1(pt.getP1().snaps);
   }

   @Override
   public void mousePressed(NewCorrTool1Pt<PropT> pt, MouseEvent e)
   {
      if (e.getButton() != MouseEvent.BUTTON1) return;

      // Pressing uses the snaps from the press position.
      pt.updateP1(pt.getP0().snaps);
   }

   @Override
   public void mouseDragged(NewCorrTool1Pt<PropT> pt, MouseEvent e)
   {
      if (!pt.isDragging(MouseEvent.BUTTON1)) return;

      pt.props().pause();

      // Same first-valid search as updateP1, applied to the second point.
      for (IsectInfo info: pt.getP1().snaps)
      {
         pt.props().setPoint(1, info.isectPoint, true);
         if (pt.props().isValid()) break;
      }

      pt.props().resume();
   }

   @Override
   public void mouseReleased(NewCorrTool1Pt<PropT> pt, MouseEvent e)
   {
      if (e.getButton() != MouseEvent.BUTTON1) return;

      pt.props().pause();

      // With a zero-pixel tolerance between the press and release screen positions, a release in
      // place clears the second point, so the builder receives a single click.
      boolean aboveTolerance = CursorTool.aboveTolerance(0, pt.getP1().referenceSnapSc, pt.getP0().referenceSnapSc);
      if (!aboveTolerance)
      {
         pt.props().setPoint(1, null, true);
      }
      // The builder decides whether the corridor is done; if so it reports COMPLETED, and
      // propsChanged ends the tool.
      pt.props().finish(e.getComponent());

      pt.props().resume();
   }
}



/**
 * Accepts occupiable objects at faces, face edges and face vertices, but rejects corridors, so a
 * new corridor cannot snap onto an existing one.
 */
static class SnapFilter extends DefaultFilter
{
   public SnapFilter(NewCorrTool1Pt t)
   {
      super(new Class<?>[]{IEgressOccupiable.class},
                  new GeomType[] { GeomType.FACE_EDGE, GeomType.FACE_VERTEX, GeomType.FACE });
   }

   @Override
   public boolean acceptPickObjType(Class<?> objType)
   {
      return super.acceptPickObjType(objType) &&
             !EgressCorridor.class.isAssignableFrom(objType);
   }
}
}
