/*
 * Concrete composite builder that fixes the builder's self type.
 */
package merlin.data.property;

public class CompositeProps$CompositePropBuilder extends CompositeProps$CompositePropTBuilder<CompositeProps$CompositePropBuilder>
{
}
