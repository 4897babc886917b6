package inferno.data2;

/**
 * Marks the steering properties of Occupant.
 */
@interface Occupant$Steering
{

}
