/*
 * Mouse handling for the thin wall tool. It snaps only to faces of EgressRoom objects, through a
 * RoomSnapConstraint with no backup. The first left-click release stores the first point's snaps;
 * the second stores the second point's snaps and commits the split. Mouse moves after the first
 * click refresh the second point, so the preview line follows the cursor.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.Intl;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

public class ThinWallTool$Func extends AToolFunction<ThinWallTool> {
    protected ThinWallTool$Func() {
    }

    @Override
    public ISnapConstraint getSnapConstraint(ThinWallTool t) {
      return new RoomSnapConstraint(t.d_data, null, info -> {
        // Unlike the constraint's default filter, this one does not check the face normal.
        if (!(info.obj instanceof EgressRoom) || !info.searchType.fromFace) {
          return false;
        }
        return true;
      });
    }

    @Override
    public Cursor getCursor(ThinWallTool t) {
      return null;
    }

    @Override
    public void mouseDragged(ThinWallTool t, MouseEvent e) {
      // Eat drag events
    }

    @Override
    public void mousePressed(ThinWallTool t, MouseEvent e) {
      // Nothing to do on press
    }

    private void updateIsects(ThinWallTool t) {
      final Collection<IsectInfo> snaps = t.getP1().getFinalSnaps();
      if (snaps.isEmpty()) {
        return;
      }
      // The first non-empty snap set fills p0, and every later one overwrites p1; an empty set
      // leaves both unchanged.
      if (t.d_p0Isects == null) {
        t.d_p0Isects = snaps;
      } else {
        t.d_p1Isects = snaps;
      }
    }

    @Override
    public void mouseMoved(ThinWallTool t, MouseEvent e) {
      // Before the first click nothing is stored; moves only redraw.
      if (t.d_p0Isects != null) {
        updateIsects(t);
      }
      t.updateGraphics();
      t.repaintSurface();
    }

    @Override
    public void mouseReleased(ThinWallTool t, MouseEvent e) {
      // Any drag beyond zero tolerance is treated as a drag, not a click.
      if (t.dragAboveTolerance(0)) {
        return;
      }

      // Cancel on anything other than left-click
      if (e.getButton() != MouseEvent.BUTTON1) {
        t.cancelPickPoints();
        return;
      }

      // On the first click this fills p0 and leaves p1 null, so only the second click reaches the
      // commit.
      updateIsects(t);

      if (t.d_p1Isects != null) {
        t.commitPickPoints(e);
        t.finish();
      }

      t.updateGraphics();
      t.repaintSurface();
    }

    @Override
    public String getStatusMessage(ThinWallTool t) {

      // If we don't have a filtered result for some reason, just return default
      if (!t.getP1().isSnapped()) {
        return super.getStatusMessage(t);
      }

      // Status message in the form "Point N: <point>"
      final Collection<IsectInfo> snaps = t.getP1().snaps;

      // Point 1 is reported before the first pick and point 2 after it.
      int pt = t.d_p0Isects == null ? 1 : 2;
      if (!snaps.isEmpty()) {
        return String.format(Intl.intl("Point %1$d: %2$s"), pt, t.toString(snaps.iterator().next().isectPoint));
      }

      // Snapped but with no snaps gives an empty message.
      return "";
    }

  }
