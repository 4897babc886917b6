// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Asks the user a question and returns the chosen answer. */
@FunctionalInterface
public interface IResponder<T> {
	T getResponse(String title, String message, T defaultResponse, T[] options);
}
