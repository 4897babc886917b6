/*
 * Declares the display settings that rendering code asks for: face and edge primitive properties
 * chosen per object and IMerlinDispProps$EgressType, the curve and face tessellation error
 * targets, and the corridor, door and blockage draw options.
 */
package merlin.geom;

import java.awt.Color;
import java.util.EnumSet;

import merlin.data.IMerlinObj;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IMerlinDispProps extends IDisplayProps
{
	/**
	 * DDO_ONEWAY has the same value as CDO_EDGES, so an int alone does not tell which group it
	 * belongs to.
	 */
	public static final int CDO_EDGES = 1, CDO_DIR_ARROW=2, DDO_ONEWAY = 1;
	
	IPrimProps getFaceProps(IMerlinObj mo, IMerlinDispProps$EgressType key, IMaterial mat, Color c, float alpha);
	IPrimProps getEdgeProps(IMerlinObj mo, IMerlinDispProps$EgressType key, Color c, float lineWidth);
	
	/**@return Returns the current curve tessellation error.*/
	double getCurveError();
	
	/**@return Returns the current face tessellation error target.*/
	double getFaceError();
	
	int getCorridorDrawOptions(); 
	
	int getDoorDrawOptions(); 
	
	EnumSet<IMerlinDispProps$BlockageOptions> getBlockageOptions();
}
