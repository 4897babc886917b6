/*
 * Holds the only blockage option that getBlockageOptions sets can contain.
 */
package merlin.geom;

public enum IMerlinDispProps$BlockageOptions {SHOW_CAD_SEARCH}
