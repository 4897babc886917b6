/*
 * Hooks on the host side that the session mediator and its views call: units through getUnit, and
 * default file locations through getRootDir and getRootName, which Filenames combines into
 * proposed paths.
 */
package results.api;

import java.io.File;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;

/**
 * What the host application supplies to the results api: its display units, where new files go by
 * default, and the preferences the results windows keep their settings in.
 */
public interface ICallbacks {
	/** The unit values of the given kind are shown in. */
	public IUnitSrc getUnit(UnitType type);
	
	/** The folder new files (movies, screenshots) are proposed in. */
	public File getRootDir();
	
	/** The base name of new files, e.g. the model's name. */
	public String getRootName();
	
	public TeciProps getPreferences();
}
