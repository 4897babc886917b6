/*
 * Path history that reports no node as visited; PathChange shares one instance of it as the
 * default history whenever no history is passed in.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Serializable singleton; readResolve keeps a single instance after deserialization.
 */
public final class PathChange$EmptyHistory implements IPathHistory, Serializable
{
	private static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException
	{
		return PathChange.EMPTY_HISTORY;
	}

	@Override
	public boolean isVisited(final ANode node)
	{
		return false;
	}
}
