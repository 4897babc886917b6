/*
 * Callback shape: two typed arguments plus a double, yielding a double.
 */
package inferno.sim;

interface BiAndDoubleToDoubleFunction<T1, T2> {
	double applyAsDouble(T1 x1, T2 x2, double x3);

}
