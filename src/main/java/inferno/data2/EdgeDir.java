/*
 * Names a crossing direction over a winged edge: POSITIVE goes from t2 into t1, NEGATIVE from t1
 * into t2; getTo and getFrom derive it from a known destination or source triangle.
 */
package inferno.data2;

public enum EdgeDir {
	POSITIVE, NEGATIVE;
	public Tri getDest(WingedEdge we){
		switch(this){
		case POSITIVE: return we.t1;
		case NEGATIVE: return we.t2;
		}
		assert false;
		return null;
	}
	public Tri getSource(WingedEdge we){
		switch(this){
		case POSITIVE: return we.t2;
		case NEGATIVE: return we.t1;
		}
		assert false;
		return null;
	}
	public static EdgeDir getTo(final WingedEdge we, final Tri t_dest){
		if(we.t1 == t_dest){ return POSITIVE; }
		// With assertions off, a triangle on neither side falls through to NEGATIVE.
		assert we.t2 == t_dest;
		return NEGATIVE;
	}
	public static EdgeDir getFrom(final WingedEdge we, final Tri t_from){
		if(we.t2 == t_from){ return POSITIVE; }
		assert we.t1 == t_from;
		return NEGATIVE;
	}
}
