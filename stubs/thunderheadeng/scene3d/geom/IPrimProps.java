// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

/**
 * Immutable drawing properties of one primitive (vertex, edge or face). Values compare by content,
 * so equal props can be pooled and used as map keys. As a props source they give themselves for
 * every primitive.
 */
public interface IPrimProps extends IPropsSrc {
	/** Solid line: factor 1, all 16 pattern bits set. */
	int DEF_STIPPLE = Edge.makeStipple(1, (short) 0xffff);

	/** White generic props, 1 pixel lines and points. */
	IPrimProps DEF = new GenericProps(Color.WHITE, null, 1.0, DEF_STIPPLE, 1.0, 0);

	/** Option bit: faces are drawn on both sides. */
	int OPT_DOUBLE_SIDED = 2;

	Color getColor();

	IMaterial getMaterial();

	double getEdgeWidth();

	int getEdgeStipple();

	double getPointSize();

	int getOptions();

	IPrimProps setColor(Color c);

	IPrimProps setMaterial(IMaterial m);

	IPrimProps setOptions(int options);

	/** As a props source, the same props for every primitive. */
	@Override
	default IPrimProps get(int idx) { return this; }

	@Override
	default int getUniformCount(int start, int max) { return Math.max(1, max); }

	/** Base of the props kinds: holds every value, the kinds differ in what they draw. */
	abstract class AProps implements IPrimProps {
		private static final long serialVersionUID = 1L;

		protected final Color color;
		protected final IMaterial material;
		protected final double edgeWidth;
		protected final int stipple;
		protected final double pointSize;
		protected final int options;

		protected AProps(Color color, IMaterial material, double edgeWidth, int stipple, double pointSize, int options) {
			this.color = color;
			this.material = material;
			this.edgeWidth = edgeWidth;
			this.stipple = stipple;
			this.pointSize = pointSize;
			this.options = options;
		}

		protected abstract AProps with(Color c, IMaterial m, int opts);

		@Override public Color getColor() { return color; }
		@Override public IMaterial getMaterial() { return material; }
		@Override public double getEdgeWidth() { return edgeWidth; }
		@Override public int getEdgeStipple() { return stipple; }
		@Override public double getPointSize() { return pointSize; }
		@Override public int getOptions() { return options; }
		@Override public IPrimProps setColor(Color c) { return with(c, material, options); }
		@Override public IPrimProps setMaterial(IMaterial m) { return with(color, m, options); }
		@Override public IPrimProps setOptions(int opts) { return with(color, material, opts); }

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (o == null || o.getClass() != getClass()) return false;
			AProps p = (AProps) o;
			return Objects.equals(color, p.color) && Objects.equals(material, p.material)
					&& Double.compare(edgeWidth, p.edgeWidth) == 0 && stipple == p.stipple
					&& Double.compare(pointSize, p.pointSize) == 0 && options == p.options;
		}

		@Override
		public int hashCode() {
			return Objects.hash(getClass().getName(), color, material, edgeWidth, stipple, pointSize, options);
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[color=" + color + ", material=" + material + ", edgeWidth=" + edgeWidth
					+ ", stipple=" + Integer.toHexString(stipple) + ", pointSize=" + pointSize + ", options=" + options + "]";
		}
	}

	/** Props that apply to any kind of primitive. */
	class GenericProps extends AProps {
		private static final long serialVersionUID = 1L;

		public GenericProps(Color color, IMaterial material, double edgeWidth, int stipple, double pointSize, int options) {
			super(color, material, edgeWidth, stipple, pointSize, options);
		}

		@Override protected AProps with(Color c, IMaterial m, int opts) {
			return new GenericProps(c, m, edgeWidth, stipple, pointSize, opts);
		}

		/**
		 * The props of the one kind of primitive given (1: faces, 2: edges, 4: vertices) with these
		 * values; other kinds keep these generic props.
		 */
		public IPrimProps optimize(int primType) {
			switch (primType) {
			case 1: return new Face(color, material, options);
			case 2: return new Edge(color, edgeWidth, stipple, options);
			case 4: return new Vertex(color, pointSize);
			default: return this;
			}
		}
	}

	/** Props of faces. */
	class Face extends AProps {
		private static final long serialVersionUID = 1L;

		public Face(Color color, IMaterial material, int options) {
			super(color, material, 1.0, DEF_STIPPLE, 1.0, options);
		}

		@Override protected AProps with(Color c, IMaterial m, int opts) {
			return new Face(c, m, opts);
		}
	}

	/** Props of edges (lines). */
	class Edge extends AProps {
		private static final long serialVersionUID = 1L;

		public Edge(Color color, double width, int stipple, int options) {
			super(color, null, width, stipple, 1.0, options);
		}

		/** Packs a line stipple: repeat factor in the high 16 bits, bit pattern in the low 16 bits. */
		public static int makeStipple(int factor, short pattern) {
			return ((factor & 0xffff) << 16) | (pattern & 0xffff);
		}

		@Override protected AProps with(Color c, IMaterial m, int opts) {
			return new Edge(c, edgeWidth, stipple, opts);
		}
	}

	/** Props of points. */
	class Vertex extends AProps {
		private static final long serialVersionUID = 1L;

		public Vertex(Color color, double pointSize) {
			super(color, null, 1.0, DEF_STIPPLE, pointSize, 0);
		}

		@Override protected AProps with(Color c, IMaterial m, int opts) {
			return new Vertex(c, pointSize);
		}
	}
}
