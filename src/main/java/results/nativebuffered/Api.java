/*
 * Bridges the results API to a native side. Each call is dispatched through the shared
 * Native.manager, with this object as the target and the ordinal of a Methods constant as the
 * method index. newRootSession reads the native reply back as a session. attachResults reads a
 * problem count, followed by that many strings, into the caller's list. executeCommand sends a
 * command and reads no reply. The two calls that change a session end with Native.manager.flush(),
 * while newMediator stays on the Java side and wraps the session in a SessionMediator.
 */
package results.nativebuffered;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import results.api.IApi;
import results.api.ICallbacks;
import results.api.ISession;
import results.api.IApi.ResultsType;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.Mediator;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.io.nativexfer.NativeManager;

public class Api extends ANativeObject implements IApi {
	private static final long serialVersionUID = 3236686815661398523L;

	@Override
	public Class<?> resolveNativeClass() { return Api.class; }

	/**
	 * The exec overloads differ only in how the reply is handled: ignored, turned into a value by
	 * a Function, or passed to a Consumer. In every case the ordinal of fn selects the method.
	 */
	protected void     exec(Methods fn, Object...params)                                                     { Native.manager.execMethod(Api.class, this, fn.ordinal(), params);           }
	protected <T> T    exec(Methods fn, Function<NativeManager, T> rtnRead, Object...params)                 { return (T) Native.manager.exec(Api.class, this, fn.ordinal(), rtnRead, params); }
	protected void     exec(Methods fn, Consumer<NativeManager> fn2, Object...params)                        { Native.manager.exec(Api.class, this, fn.ordinal(), fn2, params);            }
	protected void     execThrowable(Methods fn, Consumer<NativeManager> fn2, Object...params) throws Throwable { Native.manager.execThrowable(Api.class, this, fn.ordinal(), fn2, params);  }
	protected <T> T execThrowable(Methods fn, Function<NativeManager, T> rtnRead, Object...params) throws Throwable { return (T) Native.manager.exec(Api.class, this, fn.ordinal(), rtnRead, params); }

	/**
	 * Casts the session to its native implementation; throws ClassCastException if it is not one.
	 */
	private Session nsession(ISession session) { return (Session) session; }
	
	@Override
	public ISession newRootSession(String rootDirPath) {
		// The reply is read as one object and cast to ISession, so a reply of any other type fails
		// here with ClassCastException.
		return exec(Methods.newSession, (m)->(ISession)m.read(), rootDirPath);
	}
	
	@Override
	public Mediator newMediator(ISession session, ICallbacks callback) {
		return new SessionMediator(nsession(session), callback);
	}
	
	@Override
	public void attachResults(ISession session, ResultsType type, String path, List<String> problems) throws IOException {
		// A session that is not the native Session returns without any call, without adding
		// problems and without throwing.
		if(!(session instanceof Session)) return;
		try {
			execThrowable(Methods.attachResults,
					m -> {
						// Reply layout is an int count followed by that many strings, appended in
						// order to problems. A count of zero or below adds nothing.
						int nProblems = Native.manager.readInt();
						for(int n = 0; n < nProblems; ++n) {
							problems.add(Native.manager.readString());
						}
					},
					session, type.ordinal(), path);
		} catch(IOException iox) {
			// An IOException passes through unchanged. Any other Throwable, errors included, is
			// wrapped, so callers only ever see IOException. The flush below runs only when no
			// exception was thrown.
			throw iox;
		} catch(Throwable t) {
			throw new IOException(t);
		}
		
		Native.manager.flush();
	}

	@Override
	public void executeCommand(ISession session, String command) {
		exec(Methods.executeCommand, session, command);
		
		Native.manager.flush();
	}
	
	/**
	 * Constants are sent by ordinal, so reordering them or inserting one changes the method index
	 * each call sends.
	 */
	enum Methods { newSession, attachResults, executeCommand };
}
