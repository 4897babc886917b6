/*
 * Test of a path at parameter t, as bisected by findMaxTrue.
 */
package inferno.sim.path;

public interface Path$Test { public boolean test(Path pt, double t); }
