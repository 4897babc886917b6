// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

/** How a cursor tool snaps the mouse to geometry. */
public enum SnapMode {
	/** No snapping. */
	NONE,
	/** Snaps to anything pickable. */
	ANY,
	/** Snaps only to what the filter accepts; other objects don't hide it. */
	FILTERED_ONE_PASS,
	/** Picks everything, so that all objects hide what is behind them, then keeps what the filter accepts. */
	FILTERED_TWO_PASS
}
