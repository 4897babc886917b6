/*
 * Holds what openModel returns: the loaded model together with the warnings collected while
 * reading it.
 */
package merlin.io;

import merlin.data.MerlinData;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

public class MerlinIO$OpenResult {
	
	public final MerlinData data;
	public final WarningReport<? extends IWarning> warnings;
	
	public MerlinIO$OpenResult(MerlinData data, WarningReport<? extends IWarning> warnings) {
		this.data = data;
		this.warnings = warnings;
	}
	
}
