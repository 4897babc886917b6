package inferno.data2;

import inferno.sim.DoorQueue;

import javax.vecmath.Vector3d;

/**
 * Denotes a particular direction through a door.
 */
public enum DoorDir {
    POSITIVE, NEGATIVE;

    public DoorDir opposite() {
        switch (this) {
            case POSITIVE:
                return NEGATIVE;

            case NEGATIVE:
                return POSITIVE;

            default:
                throw new IllegalArgumentException("Unknown direction.");
        }
    }

    /**
     * Returns the exit direction of the given node's door queue.
     */
    public static DoorDir getExitDir(final ANode exitNode) {
        assert exitNode.doorQueue != null;
        return getExitDir(exitNode.doorQueue);
    }

    public static DoorDir getExitDir(final DoorQueue doorQueue) {
        return doorQueue.getExitDir();
    }

    public static DoorDir get(final ANode door, final Tri sourceTri) {
        // For an internal door, the direction comes from how the source triangle uses the door's
        // edge: edge-use dir 1 means POSITIVE.
        if (door.doorQueue.isInternal()) {
            for (int i = 0; i < 3; ++i) {
                final WingedEdgeUse eu = sourceTri.eu[i];
                if (eu.wedge.getDoorNode() == door) {
                    return eu.dir == 1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
                }
            }

            // With assertions disabled, a missing edge falls back to POSITIVE.
            assert false; // Should have found the door's edge in the source tri.
            return POSITIVE;
        } else {
            // Otherwise the source node is matched against the queue's two sides; a null sourceTri
            // gives a null node.
            final ANode sourceNode = sourceTri != null ? sourceTri.node : null;
            if (sourceNode == door.doorQueue.getR1()) {
                return POSITIVE;
            } else if (sourceNode == door.doorQueue.getR2()) {
                return NEGATIVE;
            }

            assert false; // Should have been either exterior side.
            return POSITIVE;
        }
    }

    /**
     * Returns the direction through the door for the given vector. With several door edges, the
     * direction with the greatest total 2D edge length wins; null if no edge gives a direction.
     */
    public static DoorDir get(final ANode door, final Vector3d dir) {
        // A door without edges is treated as POSITIVE.
        if (door.getDoorEdges().isEmpty()) {
            return POSITIVE;
        }
        // In the special case where only one door edge exists, there is no room for ambiguity.
        if (door.getDoorEdges().size() == 1) {
            return door.getDoorEdges().get(0).getDir(dir);
        }
        final double[] dirWeight = new double[values().length];
        for (final WingedEdge edge : door.getDoorEdges()) {
            final DoorDir doorDir = edge.getDir(dir);
            if (doorDir == null) {
                continue;
            }
            dirWeight[doorDir.ordinal()] += Mesh.length2d(edge);
        }
        double maxDirWeight = dirWeight[0];
        int maxDirIndex = 0;
        // Strict > sends a tie to the lower ordinal, POSITIVE. Example: a 2.0 m POSITIVE edge and
        // a 3.0 m NEGATIVE edge give NEGATIVE.
        for (int i = 1; i < dirWeight.length; ++i) {
            if (dirWeight[i] > maxDirWeight) {
                maxDirWeight = dirWeight[i];
                maxDirIndex = i;
            }
        }
        if (maxDirWeight == 0) {
            return null;
        }

        return DoorDir.values()[maxDirIndex];
    }

    public static ANode getSource(final ANode door, final DoorDir dir) {
        assert door != null;
        assert door.isDoor();
        if (door.doorQueue != null) {
            return door.doorQueue.src(dir);
        } else {
            // Without a door queue the first door edge decides: POSITIVE runs from t2's node to
            // t1's node.
            final WingedEdge edge = door.getDoorEdges().get(0);
            return DoorDir.POSITIVE == dir ? edge.t2.node : edge.t1.node;
        }
    }

    public static ANode getDest(final ANode door, final DoorDir dir) {
        assert door != null;
        assert door.isDoor();
        if (door.doorQueue != null) {
            return door.doorQueue.dest(dir);
        } else {
            // Mirror of getSource: POSITIVE ends at t1's node.
            final WingedEdge edge = door.getDoorEdges().get(0);
            return DoorDir.POSITIVE == dir ? edge.t1.node : edge.t2.node;
        }
    }
}
