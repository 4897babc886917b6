/*
 * Labels a link to a destination node with a type code; equality compares the node by reference
 * together with the type, and hashing combines the same two values.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * Edge data between Nodes
 *
 */
public class EdgeData implements Serializable {
	static final long serialVersionUID = 1L;

	public static final int EDGE_NORMAL = 0;
	public static final int EDGE_DOOR = 1;
	public static final int EDGE_EXIT_DOOR = 3;
	public static final int EDGE_BOUNDARY = 4;
	
	public final ANode node;
	
	public final int type;

	public EdgeData(){
		this(null, EDGE_NORMAL);
	}
	public EdgeData(ANode dest, int type){
		this.node = dest;
		this.type = type;
	}
	
	@Override
	public int hashCode(){
		return theUtil.hashCode(node) + type;
	}
	
	@Override
	public boolean equals(Object obj){
		if(obj == this) return true;
		if(!( obj instanceof EdgeData) ) return false;
		EdgeData ed = (EdgeData) obj;
		// The node is compared with == rather than equals, so two links count as equal only when
		// they name the same node object.
		return node == ed.node && type == ed.type;
	}
	/**
	 * Tests bit 0 only, so EDGE_DOOR (1) and EDGE_EXIT_DOOR (3) are doors, while EDGE_NORMAL (0)
	 * and EDGE_BOUNDARY (4) are not.
	 */
	public boolean isDoor(){
		return (type & EDGE_DOOR) > 0;
	}
}
