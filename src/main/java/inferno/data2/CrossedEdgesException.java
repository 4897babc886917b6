/*
 * Checked exception whose message always reports an unfinished edge crossing.
 */
package inferno.data2;

public class CrossedEdgesException extends Exception {
	private static final long serialVersionUID = 1L;

	@Override
	public String getLocalizedMessage() {
		return "Could not finish edge crossing";
	}
}
