/*
 * Fixes the builder's product to TypedProp and self-type to itself.
 */
package merlin.data.property;

import thunderheadeng.util.TypedProp;

public class TypedProps$Builder<T> extends TypedProps$TBuilder<T, TypedProp<T>, TypedProps$Builder<T>> {
}
