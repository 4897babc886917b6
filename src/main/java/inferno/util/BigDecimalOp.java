/*
 * Wraps one BigDecimal arithmetic step as a unary operator whose right operand is fixed, with
 * equality and hashing based on the operation type and that operand.
 */
package inferno.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public class BigDecimalOp implements Serializable, UnaryOperator<BigDecimal> {
	
	// ======================== Fields
	
	static final long serialVersionUID = 1L;
	
	public final Type type;
	
	public final BigDecimal rval;
	
	// ======================== Constructor
	
	public BigDecimalOp(Type identifier, BigDecimal argument) {
		this.type = identifier;
		this.rval = argument;
	}
	
	// ======================== Public Methods
	
	@Override
	public boolean equals(Object o) {
		// BigDecimal.equals also compares scale, so operands 1.0 and 1.00 give unequal ops.
		return o == this ||
				(o instanceof BigDecimalOp && 
				((BigDecimalOp)o).type == this.type && 
				((BigDecimalOp)o).rval.equals(this.rval)); 
	}
	
	@Override
	public int hashCode() {
		return 0x1192834 ^ (this.type.hashCode() + this.rval.hashCode());
	}
	
	@Override
	public BigDecimal apply(BigDecimal bd) {
		// The input is the left operand, e.g. SUBTRACT with rval 2 applied to 5 gives 3; DIVIDE
		// throws ArithmeticException when the quotient does not terminate, such as 1 divided by 3.
		return this.type.op.apply(bd, this.rval);
	}
	
	// ======================== Types
	
	public enum Type {
		ADD(BigDecimal::add),
		SUBTRACT(BigDecimal::subtract),
		MULTIPLY(BigDecimal::multiply),
		DIVIDE(BigDecimal::divide);
		
		public final BiFunction<BigDecimal, BigDecimal, BigDecimal> op;
		
		private Type(BiFunction<BigDecimal, BigDecimal, BigDecimal> type) {
			this.op = type;
		}
	}
}
