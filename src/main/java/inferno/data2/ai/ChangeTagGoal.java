/*
 * Immediate idle goal that adds a fixed collection of tags to the occupant or removes them. Its
 * begin method returns an instance whose end step does the work. Equality and hashing both run the
 * tags through GoalUtil's set helpers together with the operator.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Consumer;

import thunderheadeng.util.Sets;

public class ChangeTagGoal implements IIdleGoal, Serializable{
	private static final long serialVersionUID = 1L;
	
	public final Collection<Tag> tags;
	public final ChangeTagGoal$Op operator;
	
	public ChangeTagGoal(ChangeTagGoal$Op op, Tag... tags){
		// Varargs tags are collected through Sets.fromArrayLHS before they are stored.
		this(op, Sets.fromArrayLHS(tags));
	}
	
	public ChangeTagGoal(ChangeTagGoal$Op op, Collection<Tag> tags) {
		this.tags = tags;
		operator = op;
	}
	
	public static ChangeTagGoal tag(Tag...tags){
		return new ChangeTagGoal(ChangeTagGoal$Op.TAG, tags);
	}
	
	public static ChangeTagGoal untag(Tag...tags){
		return new ChangeTagGoal(ChangeTagGoal$Op.UNTAG, tags);
	}


	@Override
	public boolean equals(Object thatobj) {
		if(thatobj == this) return true;
		return thatobj instanceof ChangeTagGoal 
				&& ((ChangeTagGoal)thatobj).operator.equals(operator)
				&& GoalUtil.setsEqual(((ChangeTagGoal) thatobj).tags, tags);
	}

	@Override
	public int hashCode() {
		// Addition binds tighter than XOR, so this is the constant XOR the sum of the operator
		// hash and the tag-set hash.
		return 0x12398fa ^ operator.hashCode() + GoalUtil.setHashCode(tags);
	}
	
	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public void getTagRefs(Consumer<? super Tag> tagsOut) {
		// Only a tagging goal reports tag references, so an untag goal contributes none.
		if(operator == ChangeTagGoal$Op.TAG){
			tags.forEach(tagsOut);
		}
	}
	
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent owner) {
		return new ChangeTagGoal$Instance(this);
	}
}
