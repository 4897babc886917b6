package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;

/**
 * Model that tracks information of a polygon that is being drawn.
 */
public class PolyBuilder extends PlanarGeomBuilder {
	/** A point has been added */
	public static final Object POINT_ADDED = 
		"PolyBuilder.POINT_ADDED";
	
	/** A point has been removed */
	public static final Object POINT_REMOVED =
		"PolyBuilder.POINT_REMOVED";
	
	/**
	 * Committed points sit below test points; the top d_numTestPoints entries are always test
	 * points.
	 */
	private final Stack<Point2d> d_points = new Stack<Point2d>();
	
	/**
	 * Points removed by undo, available for redo.
	 */
	private final Stack<Point2d> d_undoRedoStack = new Stack<Point2d>();
	
	/** number of currently active test points. */
	private int d_numTestPoints = 0;
	
	// Whether the geometry has been completed already.
	private boolean d_isComplete = true;
	
	public PolyBuilder(MerlinData mdl, 
			WorkingPlane workingPlane,
			IGeomBuilder builder) {
		super(mdl, workingPlane, builder);
		
		reset();
	}
	
	protected void reset() {
		this.d_points.clear();
		this.d_undoRedoStack.clear();
		
		this.d_isComplete = false;
		this.d_numTestPoints = 0;
		this.firePropChanged(POINT_REMOVED);
	}

	
	/**
	 * We're ready to begin a new shape when no non-test points have been placed
	 * down.
	 */
	public boolean isReadyToBegin() {
		// Counts committed points only; pending test points do not block a new shape.
		return (d_points.size() - d_numTestPoints) == 0;
	}
		
	// Add a test point to the d_points stack.
	public boolean addTestPoint(Point2d p) {
		this.d_points.push(p);
		this.d_numTestPoints++;
		
		this.firePropChanged(POINT_ADDED);
		return true;
	}
	
	// Add a point to the d_points stack and clear everything from the 
	// redo/undo stack.
	public boolean addPoint(Point2d p) {
		// Pending test points are dropped first, so the new point lands directly on the committed
		// points before it is committed. A new point makes earlier undone points unavailable for
		// redo.
		pause();
		cancelTestPoints();
		addTestPoint(p);
		commitTestPoints();

		this.d_undoRedoStack.clear();
		resume();
		
		return false;
	}
	
	/**
	 * Removes the last test point only
	 */
	public void cancelTestPoint() {
		// No-op once the shape is complete or when no test point is pending.
		if(this.d_isComplete ) return;
		if(this.d_numTestPoints <= 0) return;
		
		this.d_points.pop();
		this.d_numTestPoints--;
        
		this.firePropChanged(POINT_REMOVED);
	}
	
	public void cancelTestPoints() {
		pause();
		// Copied first because cancelTestPoint decrements d_numTestPoints during the loop.
		int count = d_numTestPoints;
		for(int i = 0; i < count; i++) {
			cancelTestPoint();
		}
		resume();
	}
	
	public void commitTestPoints() {
		this.d_numTestPoints = 0;
		this.firePropChanged(POINT_ADDED);
	}
	
	/**
	 * Completes the current poly by adding the test points to the d_points and 
	 * seting the current poly in the model.
	 */
	public void closePoly(Component context) {
		if(!canClosePoly()) return;
		
		pause();
		// Test points are dropped so only committed points form the shape; d_isComplete is set
		// before addGeom so getShape closes the path.
		cancelTestPoints();
		d_isComplete = true;

		addGeom(context);
		
		// fire a finished edge event.
		this.firePropChanged(COMPLETED);
		resume();
		
		// clear everything after the above has executed.
		reset();
	}
	
    public List<Point2d> getPoints() {
        return Collections.unmodifiableList(d_points);
    }
    
    public boolean isComplete() {
        return d_isComplete;
    }
    
    public boolean canClosePoly() {
        // A polygon needs at least three committed points; test points do not count.
        return !d_isComplete && (d_points.size() - d_numTestPoints >= 3);
    }
    
    public boolean canCancelPoly() {
    	return !d_isComplete && (d_points.size() - d_numTestPoints > 0);
    }
	
	
	public boolean isUndoAvailable() {
        return canCancelPoly();
	}

	public void undo() {
		
		if(!isUndoAvailable()) {
			assert(false); 
			return;
		}
		
		// Check that the redo only redoes points up to what has
		// been commited already. That is, if the user hits undo
		// after placing a removable test point, it not be seen on
		// the redo.
		Stack<Point2d> testPoints = this.stashTestPoints();
		
		// With test points stashed, this pops the last committed point.
		Point2d p = d_points.pop();
		
		this.d_undoRedoStack.push(p);
				
		this.restoreTestPoints(testPoints);

		this.firePropChanged(POINT_REMOVED);
	}
	
	public boolean isRedoAvailable() {
		return !this.d_undoRedoStack.isEmpty();
	}
	
	public void redo() {
		if(!isRedoAvailable()) {
			assert(false); 
			return;
		}

		Stack<Point2d> testPoints = this.stashTestPoints();

		Point2d p = this.d_undoRedoStack.pop();
		// Pushes onto the top of the committed points, below the test points restored next.
		this.d_points.add(p);

		this.restoreTestPoints(testPoints);

		this.firePropChanged(POINT_ADDED);
	}
	
	// Saves and re-adds the active test points to maintain consistency when
	// undo/redoing
	private Stack<Point2d> stashTestPoints() {
		// Pops test points from the top, so the topmost ends up deepest in out; restoreTestPoints
		// pops them back in their original order.
		Stack<Point2d> out = new Stack<Point2d>();
		for(int i = 0; i < d_numTestPoints; i++) {
			out.push(d_points.pop());
		}
		return out;
	}
	
	/**
	 * Relies on d_numTestPoints being unchanged since the matching stashTestPoints call.
	 */
	private void restoreTestPoints(Stack<Point2d> pnts) {
		for(int i = 0; i < d_numTestPoints; i++) {
			d_points.push(pnts.pop());
		}
	}


	@Override
	public Shape getShape() {
		final Path2D.Double out = Geometry.pointsToPath(getPoints());
		
		// If the shape is complete then either pointsToPath or the edge list
		// needs to be closed.
		if(d_isComplete)
			out.closePath();
		
		return out;
	}
}
