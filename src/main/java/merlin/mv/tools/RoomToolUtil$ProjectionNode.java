/*
 * A link in a chain of projections that points back to its parent; flatten recurses to the root
 * first, so it appends segments in path order from root to this node.
 */
package merlin.mv.tools;

import java.util.List;

public class RoomToolUtil$ProjectionNode {
    public final RoomToolUtil$ProjectionNode parent;
    public final RoomToolUtil$Projection projection;

    public RoomToolUtil$ProjectionNode(final RoomToolUtil$ProjectionNode parent,
        final RoomToolUtil$Projection projection) {
      this.parent = parent;
      this.projection = projection;
    }

    public void flatten(List<RoomToolUtil$Projection> out) {
      if (parent != null) {
        parent.flatten(out);
      }
      out.add(projection);
    }
  }
