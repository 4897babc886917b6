// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

/** The kind of primitive a pick hit. */
public enum GeomType {
	/** A face of a solid or surface. */
	FACE(true, false),
	/** An edge of a face. */
	FACE_EDGE(true, false),
	/** A corner of a face. */
	FACE_VERTEX(true, false),
	/** A line primitive. */
	EDGE(false, false),
	/** A point primitive. */
	VERTEX(false, false),
	/** A point computed by snapping (such as the middle of an edge), not a primitive of the object. */
	CALCULATED(false, true);

	/** Whether the hit lies on a face (or its boundary). */
	public final boolean fromFace;
	/** Whether the hit is computed rather than a primitive of the object. */
	public final boolean isCalculated;

	GeomType(boolean fromFace, boolean isCalculated) {
		this.fromFace = fromFace;
		this.isCalculated = isCalculated;
	}
}
