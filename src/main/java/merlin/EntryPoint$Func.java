/*
 * Common supertype of the per-element callback interfaces that EntryPoint stores.
 */
package merlin;

public interface EntryPoint$Func<T> {}
