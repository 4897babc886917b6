/*
 * Empty interface declaring no methods or constants.
 */
package merlin.legacy.v0023.geom;

public interface IPropsSrc
{
}
