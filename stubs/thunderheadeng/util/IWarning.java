// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

/** A warning shown as a row of a WarningReport: one piece of information per column index. */
public interface IWarning {
	Comparable<?> getWarningInfo(int index);
}
