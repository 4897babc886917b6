/*
 * Concrete builder for plain DisplayProp values, with the self type fixed.
 */
package merlin.data.property;

public class DisplayProps$Builder<T> extends DisplayProps$TBuilder<T, DisplayProp<T>, DisplayProps$Builder<T>>
{
}
