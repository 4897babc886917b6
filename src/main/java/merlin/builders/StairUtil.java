/*
 * Declares an empty class with no fields or methods of its own.
 */
package merlin.builders;

public class StairUtil {
}
