/*
 * Replaceable answers to choices made while reading old files; the defaults are yes, then no.
 */
package merlin.io;

import java.util.function.BooleanSupplier;

public class MerlinOIS$DecisionMaker {
	
	public BooleanSupplier pre104UseNewDefaults = () -> true;
	public BooleanSupplier pre139ConvertToSocialDistance = () -> false;

}
