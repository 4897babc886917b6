package merlin.actions.floorextract;

import java.util.Map;

import merlin.data.ImportedGeom;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Model.Group;

/**
 * Contains the results of face extraction for a specific operation; include the marker id to geom mapping
 */
class FaceExtraction
{
	private final Map<ImportedGeom, Integer> geomGroupidMap;

	private final Model model;

	public FaceExtraction( final Map<ImportedGeom, Integer> geomGroupidMap, final Model model )
	{
		this.geomGroupidMap = geomGroupidMap;
		this.model = model;
	}

	/**
	 * Group ids are the indices assigned in extractFaces. Returns null for geometry that was not
	 * part of this extraction.
	 */
	public Group getGroup( final ImportedGeom geom )
	{
		final Integer groupIdx = geomGroupidMap.get( geom );
		if( groupIdx == null )
		{
			// geom was not extracted as part of this operation
			return null;
		}
		return model.getGroup( groupIdx );
	}
}
