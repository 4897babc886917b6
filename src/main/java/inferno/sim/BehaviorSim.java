/*
 * Holds a named, colored list of goals and walks the graph formed by the behaviors that
 * ChangeBehaviorGoal goals point to. getReferencedBehaviors gathers the behaviors reachable
 * through those targets. The two profile methods pass one shared visited set down into every goal,
 * so a cycle stops at a behavior that is already in the set. deepFlatten runs a depth-first walk
 * over the same graph with an explicit stack and collects goals of a given class only from a
 * chosen target behavior onward.
 */
package inferno.sim;

import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class BehaviorSim implements Serializable, Iterable<IGoal> {
	static final long serialVersionUID = 1L;

	/**
	 * Not final: initGoals can replace the list. The list is kept as passed, not copied, so get,
	 * size and iteration all see later changes made through it.
	 */
	public List<IGoal> goals;
	public final String name;
	public final Color color;

	public BehaviorSim(String name, Color color, List<IGoal> goals) {
		this.name = name;
		this.goals = goals;
		this.color = color;
	}

	public void initGoals(List<IGoal> goals) {
		this.goals = goals;
	}

	/**
	 * Shallow copy, so adding to or removing from the result leaves this behavior's goals
	 * unchanged.
	 */
	public List<IGoal> copyGoals() {
		return new ArrayList<IGoal>(goals);
	}

	public IGoal get(int i) {
		return goals.get(i);
	}

	public boolean isEmpty() {
		return goals.isEmpty();
	}

	public int size() {
		return goals.size();
	}

	@Override
	public Iterator<IGoal> iterator() {
		return goals.iterator();
	}

	@Override
	public String toString() {
		return String.format("%s: %s", name, goals.toString());
	}

	public Set<BehaviorSim> getReferencedBehaviors() {
		LinkedIdentityHashSet<BehaviorSim> triggers = new LinkedIdentityHashSet<BehaviorSim>();
		getReferencedBehaviors(triggers);
		return triggers;
	}

	public void getReferencedBehaviors(Set<BehaviorSim> triggers) {
		for (IGoal g : goals) {
			if (g instanceof ChangeBehaviorGoal) {
				ChangeBehaviorGoal cg = (ChangeBehaviorGoal) g;

				for (BehaviorSim b : cg.getAllTargetBehaviors()) {
					// Checking before recursing stops cycles between behaviors from recursing
					// forever, and each behavior is added at most once. The starting behavior
					// appears in the result only if some path leads back to it.
					if (triggers.contains(b)) {
						continue;
					}

					triggers.add(b);
					b.getReferencedBehaviors(triggers);
				}
			}
		}
	}

	public void getReferencedProfiles(Set<? super BehaviorSim> triggers, Consumer<? super OccProfileSim> sink) {
		// add returns false for a behavior already visited on this walk, which ends cycles that
		// goals lead back into.
		if (!triggers.add(this)) {
			return;
		}

		for (IGoal g : goals) {
			g.getReferencedProfiles(triggers, sink);
		}
	}

	public <T> void getFutureProfileValues(Set<? super BehaviorSim> triggers, OccProfileSim$IOccProp<T> prop, Consumer<? super T> sink) {
		if (!triggers.add(this)) {
			return;
		}

		for (IGoal g : goals) {
			g.getFutureProfileValues(triggers, prop, sink);
		}
	}

	public <T extends IGoal> Collection<T> deepFlatten(Class<T> cls) {
		return deepFlatten(cls, this, 0, Predicates.alwaysTrue(), false);
	}

	public Collection<IGoal> deepFlatten() {
		return deepFlatten(IGoal.class);
	}

	public <T extends IGoal> boolean deepContainsAny(Class<T> cls) {
		return !deepFlatten(cls, this, 0, Predicates.alwaysTrue(), true).isEmpty();
	}

	/**
	 * Depth-first search from this behavior. Goals are collected only once target has been
	 * reached, and then from every behavior visited after it. seen is identity-based, so each
	 * behavior is expanded at most once. If target is never reached, the result is empty.
	 */
	public <T extends IGoal> Collection<T> deepFlatten(Class<T> cls, BehaviorSim target, int initGoalIdx, Predicate<T> filter, boolean stopAtFirst) {
		Set<T> ret = new LinkedIdentityHashSet<T>();
		Deque<BehaviorSim$Node> behaviors = new ArrayDeque<BehaviorSim$Node>();
		Set<BehaviorSim> seen = new IdentityHashSet<BehaviorSim>();

		// The root has no parent and an empty sibling set, so the path walk below stops at it.
		behaviors.push(new BehaviorSim$Node(this, Collections.<BehaviorSim> emptySet(), null));

		boolean frontier = false;
		boolean frontierInit = false;
		while (!behaviors.isEmpty()) {
			BehaviorSim$Node c = behaviors.pop();
			BehaviorSim behavior = c.behavior;

			if (!seen.add(behavior)) {
				continue;
			}

			if (!frontier && behavior == target) {
				frontier = true;
				// Marks every alternative at each branch on the path to the target as seen.
				// Example: A targets {B, C} and target is B. When B is popped, C is marked seen,
				// so C's goals are never collected, even if B itself leads to C.
				for (BehaviorSim$Node p = c; p != null; p = p.parent) {
					seen.addAll(p.siblings);
				}
			}

			if (frontier) {
				int idx = 0;
				for (IGoal g : behavior) {
					// only start at the initial goal index in the initial behavior
					if (frontierInit || idx >= initGoalIdx) {
						if (cls.isAssignableFrom(g.getClass()) && filter.test((T) g)) {
							ret.add((T) g);
							if (stopAtFirst) {
								return ret;
							}
						}
					}
					idx++;
				}
			}

			// Set only after the target's own goals have been scanned, so initGoalIdx skips goals
			// in the target behavior alone.
			frontierInit |= frontier;

			for (IGoal g : behavior) {
				if (g instanceof ChangeBehaviorGoal) {
					ChangeBehaviorGoal cg = (ChangeBehaviorGoal) g;

					Set<BehaviorSim> rs = cg.getAllTargetBehaviors();
					// Each node carries the whole target set as its siblings, including target1
					// itself. Because this is a stack, the last target pushed is explored first.
					rs.forEach(target1 -> behaviors.push(new BehaviorSim$Node(target1, rs, c)));
				}
			}
		}

		return ret;
	}
}
