// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** Something that attaches itself to its sources on connect and detaches on disconnect. */
public interface IBindable {
	void connect();

	void disconnect();
}
