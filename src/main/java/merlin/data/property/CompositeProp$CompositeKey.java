/*
 * Record that identifies a composite property by its member keys, in member order.
 */
package merlin.data.property;

import java.io.Serializable;
import java.util.List;

public record CompositeProp$CompositeKey(List<Object> keys) implements Serializable
{
}
