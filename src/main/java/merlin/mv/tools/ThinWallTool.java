/*
 * Splits egress rooms along a line between two picked points. ThinWallTool$Func fills d_p0Isects
 * and d_p1Isects; updateGraphics draws a dashed yellow preview between their first points once
 * both exist. commitPickPoints projects the segment across rooms under a read lock, then under a
 * write lock adds each room's segments as boundaries, replaces split rooms with their pieces and
 * records undo entries. Both pick fields return to null after a commit or a cancel.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class ThinWallTool extends AMerlinTool {

  // Snapped points for pick points
  Collection<IsectInfo> d_p0Isects = null;
  /**
   * Package-visible so the tool function can set them; null means that point has not been picked
   * yet.
   */
  Collection<IsectInfo> d_p1Isects = null;

  final MerlinData d_data;
  private final ModelScene d_scene;
  private final GenericActor d_actor;

  public ThinWallTool(ModelView v, MerlinData md) {
    super(v, new ThinWallTool$Func());
    d_data = md;
    d_scene = v.getMainScene();

    d_actor = new GenericActor();
    d_actor.setColor(Color.YELLOW);
    d_actor.setLineWidth(3.0);
    d_actor.setLineStipplePattern(1, (short) 0xFF00); // dashed
    d_actor.setPointSize(10.0);

    setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
  }

  @Override
  public boolean cancel() {
    cancelPickPoints();
    return super.cancel();
  }

  @Override
  public void activate() {
    // The preview actor is in the scene only while the tool is active.
    d_scene.addRenderableObjects(new IRenderable[] { d_actor });
    super.activate();
  }

  @Override
  public void deactivate() {
    d_scene.removeRenderableObjects(new IRenderable[] { d_actor });
    super.deactivate();
  }

  final void commitPickPoints(MouseEvent ev) {
    // Local copies keep these collections for the op, because resetIsects clears the fields right
    // after UIHook.run returns.
    final Collection<IsectInfo> p0Isects = d_p0Isects;
    final Collection<IsectInfo> p1Isects = d_p1Isects;

    UIHook.run(ev.getComponent(), "ThinWallTool.commitPickPoints", new AMerlinOp() {
      @Override
      public void run(MerlinApp app, MerlinData md) {
        List<RoomToolUtil$Projection> projections = new ArrayList<>();
        // Projection only reads the model, so it runs under the read lock; all edits run later
        // under the write lock.
        try (MerlinData.ReadLock l = md.lockRead()) {
          RoomToolUtil.project(md, p0Isects.iterator().next().isectPoint, p1Isects.iterator().next().isectPoint,
              projections);
        }

        boolean valueChanged = false;
        try (MerlinData.WriteLock l = md.lockWrite()) {
          Undo.begin(Intl.intl("Room Split"));
          Map<EgressRoom, List<LineSeg>> rooms = RoomToolUtil.convertToMap(projections);
          Set<EgressRoom> toDelete = new HashSet<>();
          List<EgressRoom> allRooms = new ArrayList<>();
          for (Map.Entry<EgressRoom, List<LineSeg>> entry : rooms.entrySet()) {
            EgressRoom r = entry.getKey();
            // The restore entry is recorded before addBoundary changes the room, so undo can bring
            // the original back.
            Undo.insertUndoEntry_restore(md, r);
            List<EgressRoom> addedRooms = r.addBoundary(entry.getValue(), 0);
            // new rooms == added rooms + original
            if (addedRooms.size() > 1) {
              // A split room is queued for deletion and its pieces join its parent, which must be
              // a Composite; each piece gets separated properties and a name from roomNameGen.
              Composite parent = (Composite) md.hierarchy.getParent(r);
              toDelete.add(r);
              Undo.insertUndoEntry_delete(md, parent, addedRooms);
              RoomUtil.assignSeparatedProps(addedRooms, md.roomNameGen);
              parent.addAll(addedRooms);
              allRooms.addAll(addedRooms);
            } else {
              allRooms.add(r);
            }

            // This is set for every room processed, split or not.
            valueChanged = true;
          }

          // Deletion happens once after the loop, and cleanup then covers both the new pieces and
          // the rooms that were not split.
          Delete.headlessDelete(md, toDelete, false);
          EgressRoom.cleanup(md, allRooms);

          Undo.end(md, valueChanged);
        }
      }
    }, 4);

    resetIsects();
  }

  final void cancelPickPoints() {
    resetIsects();
    updateGraphics();
  }

  private void resetIsects() {
    // The chained assignment sets both fields to null.
    d_p1Isects = d_p0Isects = null;
  }

  final void updateGraphics() {
    // With fewer than two points the actor is finalized empty, which clears the preview.
    d_actor.resetData();

    if (d_p0Isects != null && d_p1Isects != null) {
      d_actor.addLine(d_p0Isects.iterator().next().isectPoint, d_p1Isects.iterator().next().isectPoint);
    }

    d_actor.finalizeData();
  }

}
