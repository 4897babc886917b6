package merlin.data;

/**
 * An object that is handed to the simulator as a JSON text.
 */
public interface IGetJson {

	/** Returns the JSON text describing this object. */
	String getJson();
}
