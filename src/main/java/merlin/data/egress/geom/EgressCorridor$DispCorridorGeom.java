package merlin.data.egress.geom;

/**
 * Subclass of geom for displaying (has some stuff we don't need when editing, like an arrow)
 */
public class EgressCorridor$DispCorridorGeom extends EgressCorridor$CorridorGeom {
	private static final long serialVersionUID = -6892581924242060592L;

	/**
	 * Copies every geometry field. The flag only controls whether the direction arrow is included.
	 */
	public EgressCorridor$DispCorridorGeom(EgressCorridor$CorridorGeom gg, boolean arrow) {
		super(gg.edge1, gg.edge2, gg.door1Width, gg.door2Width, gg.dirVec, gg.boundary);
		this.dirArrow = arrow;
	}

	public final boolean dirArrow;

	@Override
	protected boolean includeDirArrow() {
		return dirArrow;
	}

}
