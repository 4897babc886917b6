package results.api;

/**
 * A results session: the results attached to it and the state of their display. Sessions are made
 * by {@link IApi#newRootSession(String)} and handed back to the api, which casts them to its own
 * implementation.
 */
public interface ISession {
}
