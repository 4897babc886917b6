/*
 * Lists the parameterless behavior actions that SimpleActionBuilder can create.
 */
package merlin.builders;

public enum SimpleActionBuilder$Type {
    RESUME_PRIOR,
    REMOVE_OCC,
    WAIT_UNTIL_END,
    LOOK_AHEAD;
}
