/*
 * Mutable record of one path step: the triangle entered, the edge crossed and the history carried
 * along. Its kind is derived from which of tri and edge are non-null, and every PathFilters
 * predicate tests instances of it. The set methods overwrite all three fields and return the same
 * object, so one instance can be reused across steps.
 */
package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

public class PathChange implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared default history for the two-argument constructor and set overload, so those calls do
	 * not allocate a history.
	 */
	public static final PathChange$EmptyHistory EMPTY_HISTORY = new PathChange$EmptyHistory();

	public Tri tri;
	public WingedEdge edge;

	public IPathHistory history;

	public PathChange() {}

	public PathChange(final Tri _tri, final WingedEdge _edge)
	{
		this(_tri, _edge, PathChange.EMPTY_HISTORY);
	}

	public PathChange(final Tri _tri, final WingedEdge _edge, final IPathHistory _history)
	{
		this.tri = _tri;
		this.edge = _edge;
		this.history = _history;
	}

	/**
	 * Returns null unless both tri and edge are set; otherwise the edge's direction as seen from
	 * the entered triangle.
	 */
	public DoorDir getDir() {

		if(this.edge != null && this.tri != null) {
			return this.edge.getDir(this.tri);
		}

		return null;
	}

	public PathChange set(final Tri _tri, final WingedEdge _edge)
	{
		return this.set(_tri, _edge, PathChange.EMPTY_HISTORY);
	}

	public PathChange set(final Tri _tri, final WingedEdge _edge, final IPathHistory _history)
	{
		this.tri = _tri;
		this.edge = _edge;
		this.history = _history;
		return this;
	}

	/**
	 * Both set gives TRI_ENTER, edge only gives EDGE_ENTER, and no edge gives PATH_BEGIN whether
	 * or not tri is set.
	 */
	public PathChange$Type getType() {

		if(this.edge != null && this.tri != null) {
			return PathChange$Type.TRI_ENTER;
		}
		if(this.edge != null) {
			return PathChange$Type.EDGE_ENTER;
		}
		return PathChange$Type.PATH_BEGIN;
	}

	@Override
	public boolean equals(final Object o)
	{
		// Compares tri and edge by identity and ignores history, so two steps with different
		// histories are equal.
		return o == this || (o instanceof PathChange
				&& ((PathChange)o).tri == this.tri && ((PathChange)o).edge == this.edge);
	}

	@Override
	public int hashCode()
	{
		// Addition binds tighter than XOR, so the constant is XORed with the sum of the two
		// hashes; history is left out to match equals.
		return 0xFE342A ^ theUtil.hashCode(this.tri) + theUtil.hashCode(this.edge);
	}
}
