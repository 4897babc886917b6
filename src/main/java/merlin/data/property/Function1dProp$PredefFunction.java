/*
 * Named predefined function that can be offered for a one-dimensional function property. It is
 * either created on demand from a Component or held as a fixed instance.
 */
package merlin.data.property;

import java.awt.Component;
import java.util.function.Function;

import merlin.data.value.IFunction1d;

public class Function1dProp$PredefFunction
{
    public final String shortDesc;
    public final String longDesc;
    public final Function<Component, IFunction1d> getFunction;
    public final IFunction1d func;

    public Function1dProp$PredefFunction(final String shortDesc, final String longDesc, final Function<Component, IFunction1d> getFunction)
    {
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
        this.getFunction = getFunction;
        // With no fixed instance, func stays null, and Function1dProp.formatValue cannot match
        // this entry by value.
        this.func = null;
    }

    public Function1dProp$PredefFunction(final String shortDesc, final String longDesc, final IFunction1d func)
    {
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
        // The supplier ignores the component and always returns the same fixed instance.
        getFunction = (c) -> func;
        this.func = func;
    }

}
