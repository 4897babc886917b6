/*
 * Lists the parser states, each paired with the text token that names it. For example, OCCS
 * carries "occupants" and ATTRACTOR_RESTRICTIONS carries "attractor-filters".
 */
package inferno.parse2;

enum SimpleParser$State
{
  /**
   * UNKNOWN carries the empty token, so no non-empty string can match it.
   */
  UNKNOWN(""), VERSION("version"), 
  PARAM("param"), MATERIALS("materials"), 
  NODES("nodes"), DOORS("doors"), STAIRS("stairs"), 
  OCCS("occupants"), VERTS("verts"), NAVMESH("navmesh"), 
  GEOMMESH("geommesh"), PROFILES("profiles"), 
  BEHAVIORS("behaviors"), TAGS("tags"), 
  EDGES("edges"), FLOORS("floors"), 
  ELEVATORS("elevators"), 
  ELEVATOR_DISCHARGE("elevator-discharge"), 
  ELEVATOR_LEVEL_DATA("elevator-level-data"), 
  ELEVATOR_LINKS("elevator-links"), 
  ELEVATOR_PRIORITY("elevator-priority"), 
  ELEVATOR_TIMING_MODELS("elevator-timing-models"), 
  QUEUE_BASE("basequeues"), QUEUE_META("metaqueues"), 
  BLOCKAGES("blockages"), CAMERAS("cameras"), EVENTS("events"), 
  JSON("json"), META("meta"), DISTRIBUTIONS("distributions"), 
  FUNCTIONS("functions"), ASSISTED_EVAC_TEAMS("assisted-evac-teams"), 
  OCCSHAPES("occshapes"), OCC_SOURCES("occupant-sources"), 
  COUNTERS("counters"), GROUPS("groups"), GROUP_TEMPLATES("group-templates"), 
  COMPONENT_RESTRICTIONS("component-restrictions"), 
  ATTRACTORS("attractors"), ATTRACTOR_RESTRICTIONS("attractor-filters"), 
  OCCTARGETS("occupant-targets"), ANIMATEDGEOMS("animated-geom");

  /**
   * Tokens are lowercase, some hyphenated, and often differ from the constant name; for example
   * QUEUE_BASE is "basequeues". Matching text against a state must therefore use token, not
   * name().
   */
  public final String token;

  private SimpleParser$State(String s) { this.token = s; }
}
