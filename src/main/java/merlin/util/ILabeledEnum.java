/*
 * Two accessors only: a short display name and a longer description.
 */
package merlin.util;

/**
 * An enum constant with a display name and a description, as the editor's lists and combo boxes
 * show it.
 */
public interface ILabeledEnum
{
    String getName ();

    String getDescription ();
}
