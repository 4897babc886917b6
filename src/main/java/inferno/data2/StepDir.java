/*
 * Names the two directions of travel on a slope or stair.
 */
package inferno.data2;

/** Direction of travel on a slope or stair */
public enum StepDir {
	UP,
	DOWN;
}
