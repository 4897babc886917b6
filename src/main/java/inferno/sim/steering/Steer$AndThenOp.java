/*
 * Chains two post-ops into one, running prev then next with the same KB and agent.
 */
package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

final class Steer$AndThenOp implements Steer$IPostOp {
    static final long serialVersionUID = 1;
    
    public final Steer$IPostOp prev, next;
    
    public Steer$AndThenOp(Steer$IPostOp prev, Steer$IPostOp next) {
        this.prev = prev;
        this.next = next;
    }
    
    @Override
    public void accept(KB kb, OccAgent occ) {
        // If prev throws, next is never run.
        prev.accept(kb, occ);
        next.accept(kb, occ);
    }
}
