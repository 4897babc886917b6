/*
 * Location fields bound to the owner's manipulator manager rather than to props. While a
 * manipulation is active, the fields show the manipulator's point and typed values move the
 * manipulator. A one-permit semaphore lets only one update run at a time; an update that arrives
 * while another holds the permit is dropped, not queued.
 */
package merlin.mv.gui;

import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;

class LocPanel extends LocationPanel<MerlinProps> {
	private static final long serialVersionUID = -6077636088698020673L;

	private final Semaphore d_lock = new Semaphore(1);
	final HandleManipPanel owner;
	
	LocPanel(HandleManipPanel owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected void updateFromProps(MerlinProps props) {
		if(!d_lock.tryAcquire()) return;
		try {
			if(!owner.d_manipMgr.isManipulating()) return;
			// Update control from manipulator
			Point3d pt = owner.d_manipMgr.getManipLast();
			// Shows the last manipulated point, falling back to the begin point; with neither, the
			// fields are left unchanged.
			if(pt == null) pt = owner.d_manipMgr.getManipBegin();
			if(pt != null) {
				setValue(new UnitPoint3D(pt, Geometry.LENGTH_UNIT));
			}
		} finally {
			d_lock.release();
		}
	}

	@Override
	protected void updateToProps(MerlinProps props) {
		if(!d_lock.tryAcquire()) return;
		try {
			// Update manipulator origin from control
			if(!owner.d_manipMgr.isManipulating()) return;	// Can only do this during manipulations
			Point3d pt = getPoint().getPoint3dValue(Geometry.LENGTH_UNIT);
			ISnapConstraint c = owner.d_manipMgr.getManipConstraint();
			if(c != null) {
				// With a snap constraint, the typed point is replaced by the first snapped
				// intersection; if nothing snaps, the point becomes null and the manipulator is
				// not moved.
				Collection<IsectInfo> sect = c.snapPoint(()->{}, pt);
				if(!sect.isEmpty())
					pt = sect.iterator().next().isectPoint;
				else pt = null;
			}
			if(pt != null) {
				owner.d_manipMgr.modify(pt);
				owner.d_renderComponent.repaint();
			}
		} catch(ManipException ignored) {} 
		catch(Throwable t) {t.printStackTrace();}
		finally {
			// Released on every path, including the early return and the caught errors, so later
			// updates are not locked out.
			d_lock.release();
		}
		
	}
	
}
