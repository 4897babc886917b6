/*
 * Immutable, serializable flag recording whether an occupant is separating; DEFAULT, with false,
 * is the neutral value InvSteerMeta compares against.
 */
package inferno.sim.steering.inverse;

import java.io.Serializable;

public class InvSteerMeta$Memento implements Serializable {
  static final long serialVersionUID = 1L;
  public static final InvSteerMeta$Memento DEFAULT = new InvSteerMeta$Memento(false);

  public final boolean separating;

  public InvSteerMeta$Memento(boolean separating) {
    this.separating = separating;
  }

  @Override
  public boolean equals(Object o) {
    return o == this || (o instanceof InvSteerMeta$Memento &&
      ((InvSteerMeta$Memento) o).separating == separating);
  }
}
