/*
 * Four-argument counterpart of BiConsumer that returns nothing.
 */
package merlin.io;

interface MerlinOIS$QuadConsumer<T1,T2,T3,T4> {
	
	public void accept(T1 t1, T2 t2, T3 t3, T4 t4);
	
}
