package results.api;

import java.io.IOException;
import java.util.List;

import thunderheadeng.gui.Mediator;

public interface IApi {
	/**
	 * Api sends the ordinal of this value to native code, so reordering or inserting constants
	 * changes which results type is requested.
	 */
	public enum ResultsType {FDS, PATHFINDER};
	
	public ISession newRootSession(String rootDirPath);
	
	/**
	 * Creates a mediator for a session.
	 * @param session the session
	 * @param callback callbacks for the mediator
	 * @return the mediator
	 */
	public Mediator newMediator(ISession session, ICallbacks callback);
	
	/**
	 * Attaches results to a session.
	 * @param session the session
	 * @param type type of results to attach
	 * @param path path to the results
	 * @param problems receives the problems reported while attaching
	 * @throws IOException if the results could not be attached
	 */
	public void attachResults(ISession session, ResultsType type, String path, List<String> problems) throws IOException;
	
	/**
	 * The native implementation runs the command, and the buffered call is flushed before this
	 * returns.
	 */
	public void executeCommand(ISession session, String command);
}
