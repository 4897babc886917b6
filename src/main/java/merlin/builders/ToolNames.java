/*
 * Holds the display text of the 3D view's tools and view buttons, grouped by purpose. Every value
 * passes through Intl.intl when the class loads, so the text is in the user's language and is also
 * the key tools are looked up by.
 */
package merlin.builders;

import merlin.Intl;

/**
 * Names of the 3D view's tools and view buttons. The model view registers each tool under its
 * name, and the action map finds the tools to bind shortcuts to by the same names, so every name
 * must be distinct.
 */
public class ToolNames
{
    // navigation
    public static final String SELECT = Intl.intl("Select");
    /**
     * The names must stay distinct after translation too, since lookups use the translated text.
     */
    public static final String ORBIT = Intl.intl("Orbit");
    public static final String ROAM = Intl.intl("Roam");
    public static final String PAN = Intl.intl("Pan");
    public static final String ZOOM = Intl.intl("Zoom");
    public static final String ZOOM_BOX = Intl.intl("Zoom Box");

    // views
    public static final String PERSPECTIVE_VIEW = Intl.intl("Perspective View");
    public static final String TOP_VIEW = Intl.intl("Top View");
    public static final String FRONT_VIEW = Intl.intl("Front View");
    public static final String LEFT_VIEW = Intl.intl("Left View");

    // editing
    public static final String MOVE = Intl.intl("Move");
    /**
     * ROTATE's text is "Rotate Objects", which differs from its field name.
     */
    public static final String ROTATE = Intl.intl("Rotate Objects");
    public static final String MIRROR = Intl.intl("Mirror");
    /**
     * MEASURE ("Measure") is a separate tool from DRAW_MEASURE_REGION ("Measurement Region").
     */
    public static final String MEASURE = Intl.intl("Measure");

    // geometry
    public static final String NEW_POLY_ROOM = Intl.intl("Polygonal Room");
    public static final String NEW_RECT_ROOM = Intl.intl("Rectangular Room");
    public static final String ADD_THIN_WALL = Intl.intl("Thin Wall");
    public static final String ADD_THICK_WALL = Intl.intl("Thick Wall");
    /**
     * The two-point and one-point stair and ramp tools differ only by their prefix, which keeps
     * all four names apart.
     */
    public static final String NEW_TWO_CLICK_STAIR = Intl.intl("Two-Point Stairs");
    public static final String NEW_ONE_CLICK_STAIR = Intl.intl("One-Point Stairs");
    public static final String NEW_TWO_CLICK_RAMP = Intl.intl("Two-Point Ramp");
    public static final String NEW_ONE_CLICK_RAMP = Intl.intl("One-Point Ramp");
    public static final String DRAW_DOOR = Intl.intl("Door");
    /**
     * ADD_BLOCKAGE is shown to the user as "Obstacle".
     */
    public static final String ADD_BLOCKAGE = Intl.intl("Obstacle");
    public static final String EXTRACT_ROOM = Intl.intl("Extract Room");
    public static final String DRAW_MEASURE_REGION = Intl.intl("Measurement Region");

    // occupants
    public static final String DRAW_OCCUPANT = Intl.intl("Occupant");
    public static final String DRAW_OCCUPANT_GROUP = Intl.intl("Occupant Region");
    public static final String DRAW_OCCUPANT_SOURCE = Intl.intl("Occupant Source");
    /**
     * ADD_SINGLE_OCC_LOC is shown as "Occupant Target".
     */
    public static final String ADD_SINGLE_OCC_LOC = Intl.intl("Occupant Target");
    /**
     * ADD_ATTRACTOR is shown as "Trigger".
     */
    public static final String ADD_ATTRACTOR = Intl.intl("Trigger");
}
