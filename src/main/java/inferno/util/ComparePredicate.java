/*
 * Tests a value against a fixed right operand by passing the sign of lval.compareTo(rval) to the
 * chosen Type's IntPredicate, with equality and hashing based on the type and the operand.
 */
package inferno.util;

import java.io.Serializable;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class ComparePredicate<RType, LType extends Comparable<RType>> implements Serializable, Predicate<LType> {
	
	// ======================== fields
	
	static final long serialVersionUID = 1L;
	
	public final Type type;
	
	public final RType rval;
	
	// ======================== constructor
	
	public ComparePredicate(Type type, RType rval) {
		this.type = type;
		this.rval = rval;
	}
	
	// ======================== Public methods
	
	@Override
	public boolean test(LType lval) {
		// Example: GEQUAL with rval 5 tested on 7 gives a positive compareTo result, and 7 >= 0
		// holds, so it returns true.
		return this.type.test.test(lval.compareTo(this.rval));
	}
	
	@Override
	public boolean equals(Object o) {
		return o == this ||
				o instanceof ComparePredicate && ((ComparePredicate)o).type == this.type &&
				((ComparePredicate)o).rval.equals(rval);
	}
	
	@Override
	public int hashCode() {
		return 0xaff983 ^ (this.type.hashCode() + this.rval.hashCode());
	}
	
	// ======================== Types
	
	public enum Type {
		/**
		 * Each constant only inspects the sign of the compareTo result, never its size.
		 */
		LESS((int i) -> i < 0),
		LEQUAL((int i) -> i <= 0),
		GREATER((int i) -> i > 0),
		GEQUAL((int i) -> i >= 0),
		EQUAL((int i) -> i == 0);
		
		public final IntPredicate test;
		
		private Type(IntPredicate test) {
			this.test = test;
		}
	}
}
