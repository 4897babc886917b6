/*
 * Lists the behaviors scored per direction; each ordinal indexes the cost and max-speed arrays in
 * DirData, and desc holds a short label.
 */
package inferno.data2;

// Behavior value with its description string.
public enum Behavior {
	SEEK ("seek"),
	SEEKSEP ("seekSep"),
	SEEKWALLSEP ("seekWallSep"),
	SEP ("sep"),
	SOCIALDIST ("socialDist"),
	AVOIDWALLS ("avoidWalls"),
	AVOIDOCCS ("avoidOccs"),
	AVOIDOBSTACLES ("avoidObstacles"),
	LANEBEHAVIOR ("laneBehavior"),
	CORNERBEHAVIOR ("cornerBehavior"),
	PASS ("pass"),
	ADDITIONAL ("cc");
	
	public final String desc;
	
	Behavior(String desc) {
		this.desc = desc;
	}
}
