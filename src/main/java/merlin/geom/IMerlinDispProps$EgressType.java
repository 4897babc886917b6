package merlin.geom;

/**
 * Key passed to getFaceProps and getEdgeProps to choose the props for each kind of element drawn.
 */
public enum IMerlinDispProps$EgressType
{
	
	BOUNDARY			//Color for boundary.	
	, ROOM				//Room surfaces
	, CORRIDOR			//Corridor seam.
	, THIN_DOOR			//Thin door marker
	, THICK_DOOR		//Surface seam in thick door.
	, EXIT_DOOR			//Exit door
	, BLOCKAGE			//Blockage seam
	, BLOCKAGE_SEARCH	//Search area for blockage.
	, QUEUE_PATH		//Queue paths.
	, QUEUE_SERV		//Queue service spots.
	, OCC_TARGET		//An occasion target area.
}
