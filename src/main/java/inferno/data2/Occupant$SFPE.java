package inferno.data2;

/**
 * Marker for Occupant properties.
 */
@interface Occupant$SFPE
{

}
