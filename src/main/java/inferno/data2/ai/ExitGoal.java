package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.util.theUtil;

/** A goal for an agent to go to an exit door.
 * 
 * Can use to go to a specific exit door, or to go to any arbitrary exit door. */
public class ExitGoal implements ISeekGoal, Serializable {
    static final long serialVersionUID = 1;
    
    /** Nullable (if so, go to any exit) collection of exit door nodes */
    public final Collection<ANode> exits;
    
    /** @param exits If non-null, must be safe against later changes */
    public ExitGoal(Collection<ANode> exits) {
        this.exits = exits;
    }
    
    @Override
    public int hashCode() {
        // Must stay consistent with equals, which compares exits through GoalUtil.setsEqual.
        return 7819907 + GoalUtil.setHashCode(exits);
    }
    
    @Override
    public boolean equals(Object o) {
        return o == this
                || (o instanceof ExitGoal &&
                GoalUtil.setsEqual(exits, ((ExitGoal) o).exits));
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }
    

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new ExitGoal$ExitGoalInstance(this);
    }
    
    /** Cache */
    private transient List<WingedEdge> d_edges;
    
    /** Nonnull list of door edges in allowed exits */
    public synchronized List<WingedEdge> getEdges(KB kb) {
        // Built once from getExits, so later changes to the doors' edges are not seen.
        if (d_edges == null) {
            List<ANode> exits = getExits(kb);
            ArrayList<WingedEdge> accum = new ArrayList<>();
            for (ANode n : exits) {
                accum.addAll(n.getDoorEdges());
            }
            accum.trimToSize();
            // Unmodifiable so callers cannot alter the shared cache.
            d_edges = Collections.unmodifiableList(accum);
        }
        return d_edges;
    }
    
    /** Cache */
    private transient List<ANode> d_exits;
    
    /** List of exit door node(s) actually allowed */
    public synchronized List<ANode> getExits(KB kb) {
        if (d_exits == null) {
            if (exits == null) {
                //all exits
                d_exits = new ArrayList<>(theUtil.filter(kb.getDoorNodes(),
                        ANode::isExitDoor));
            } else {
                //our list
                d_exits = (exits instanceof List) ? (List<ANode>) exits
                        : new ArrayList<>(exits);
            }
        }
        return d_exits;
    }
}
