/*
 * Signals an unreadable file version; tooNew is true when the file is newer, false when older.
 */
package merlin.io;

public class MerlinIO$BadVersionException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	
	
	public final boolean tooNew;
	
	
	public MerlinIO$BadVersionException(String s, boolean tooNew) {
		super(s);
		
		this.tooNew = tooNew;
	}
	
}
