// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Warnings gathered for display as a table: each column shows one info index of the warnings,
 * under a header, and the rows sort on one column.
 */
public class WarningReport<T extends IWarning> {
	private final Class<T> d_type;
	private final int[] d_infoTypes;
	private final String[] d_headers;
	private final int d_sortColumn;
	private final List<T> d_warnings = new ArrayList<>();

	public WarningReport(Class<T> type, int[] infoTypes, String[] headers, int sortColumn) {
		d_type = type;
		d_infoTypes = infoTypes.clone();
		d_headers = headers.clone();
		d_sortColumn = sortColumn;
	}

	public synchronized void addWarning(T warning) {
		d_warnings.add(warning);
	}

	public synchronized boolean isEmpty() {
		return d_warnings.isEmpty();
	}

	public synchronized List<T> getWarnings() {
		return Collections.unmodifiableList(new ArrayList<>(d_warnings));
	}

	public Class<T> getType() {
		return d_type;
	}

	/** The info index shown in each column. */
	public int[] getInfoTypes() {
		return d_infoTypes.clone();
	}

	public String[] getHeaders() {
		return d_headers.clone();
	}

	public int getSortColumn() {
		return d_sortColumn;
	}
}
