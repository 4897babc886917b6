// Replacement for the maker's thunderheadeng library (display properties of the 3D scene), written from this project's calls.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.image.IImage;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/** The attributes of a material: a color and a texture per channel, and a shininess. */
public interface IMatAttrs extends Serializable {

	/** One attribute: its key in saved files, its value type and default. */
	class MatProp<T> extends IPropertySet.Prop<T> {
		private static final long serialVersionUID = 1L;

		public final String strKey;
		public final Class<T> type;

		public MatProp(String strKey, Class<T> type, T defVal) {
			super(strKey, defVal);
			this.strKey = strKey;
			this.type = type;
		}

		/** Writes val into props under strKey (textures: the name given by imgNamer and their options). */
		public void save(TeciProps props, Function<IImage, String> imgNamer, T val) {
			if (val == null) {
				props.remove(strKey);
				return;
			}
			if (val instanceof Texture) {
				Texture t = (Texture) val;
				props.setProperty(strKey, imgNamer.apply(t.image));
				props.setProperty(strKey + ".mode", t.mode.name());
				props.setProperty(strKey + ".wrapS", t.wrapS.name());
				props.setProperty(strKey + ".wrapT", t.wrapT.name());
				props.setProperty(strKey + ".uvset", t.uvSet == null ? "" : t.uvSet);
				if (t.borderColor != null) props.setProperty(strKey + ".border", colorStr(t.borderColor));
			} else if (val instanceof Color) {
				props.setProperty(strKey, colorStr((Color) val));
			} else if (val instanceof Enum) {
				props.setProperty(strKey, ((Enum<?>) val).name());
			} else {
				props.setProperty(strKey, val.toString());
			}
		}

		/** Reads the value from props, or null when props has no entry for it. */
		public T load(TeciProps props, Function<String, IImage> imgLoader) {
			String s = props.getProperty(strKey);
			if (s == null) return null;
			Object v;
			if (type == Texture.class) {
				IImage img = imgLoader.apply(s);
				if (img == null) return null;
				String border = props.getProperty(strKey + ".border");
				v = new Texture(img,
						Texture.Mode.valueOf(props.getProperty(strKey + ".mode", Texture.Mode.MODULATE.name())),
						Texture.Wrap.valueOf(props.getProperty(strKey + ".wrapS", Texture.Wrap.REPEAT.name())),
						Texture.Wrap.valueOf(props.getProperty(strKey + ".wrapT", Texture.Wrap.REPEAT.name())),
						border == null ? null : parseColor(border),
						props.getProperty(strKey + ".uvset", "uvset"));
			} else if (type == Color.class) {
				v = parseColor(s);
			} else if (type == Double.class) {
				v = Double.valueOf(s);
			} else if (type == Integer.class) {
				v = Integer.valueOf(s);
			} else {
				throw new IllegalArgumentException("Unsupported attribute type " + type);
			}
			return type.cast(v);
		}

		/** The value as JSON: colors as [r, g, b, a] in 0..1, textures as their file name. */
		@SuppressWarnings("unchecked")
		Object toJson(Object val, Function<IImage, String> imgNamer) {
			if (val instanceof Texture) return imgNamer.apply(((Texture) val).image);
			if (val instanceof Color) {
				JSONArray a = new JSONArray();
				for (float f : ((Color) val).getRGBComponents(null)) a.add((double) f);
				return a;
			}
			if (val instanceof Enum) return ((Enum<?>) val).name();
			return val;
		}

		@Override public String toString() { return strKey; }
	}

	MatProp<Color> DIFFUSE_COLOR = new MatProp<>("diffuse.color", Color.class, Color.WHITE);
	MatProp<Texture> DIFFUSE_TEX = new MatProp<>("diffuse.tex", Texture.class, null);
	MatProp<Color> SPECULAR_COLOR = new MatProp<>("specular.color", Color.class, Color.BLACK);
	MatProp<Texture> SPECULAR_TEX = new MatProp<>("specular.tex", Texture.class, null);
	MatProp<Double> SHININESS = new MatProp<>("shininess", Double.class, 0.0);

	/** Every attribute, in the order they are saved. */
	List<MatProp<?>> ALL = Collections.unmodifiableList(new ArrayList<>(List.of(
			DIFFUSE_COLOR, DIFFUSE_TEX, SPECULAR_COLOR, SPECULAR_TEX, SHININESS)));

	/** The value of prop, or null when the attributes do not set it. */
	<T> T get(MatProp<T> prop);

	default Color getColor(MatChannel channel) { return get(channel.colorProp()); }

	default Texture getTexture(MatChannel channel) { return get(channel.textureProp()); }

	/** Whether any channel has a texture. */
	default boolean hasTexture() {
		for (MatChannel c : MatChannel.values()) if (getTexture(c) != null) return true;
		return false;
	}

	/** The UV sets named by the textures. */
	default Set<String> getUVSets() {
		Set<String> res = new java.util.LinkedHashSet<>();
		for (MatChannel c : MatChannel.values()) {
			Texture t = getTexture(c);
			if (t != null && t.uvSet != null) res.add(t.uvSet);
		}
		return res;
	}

	/** Writes every attribute into props; images are named by imgNamer. */
	default void save(TeciProps props, Function<IImage, String> imgNamer) {
		for (MatProp<?> p : ALL) saveOne(props, imgNamer, p);
	}

	private <T> void saveOne(TeciProps props, Function<IImage, String> imgNamer, MatProp<T> p) {
		p.save(props, imgNamer, get(p));
	}

	/** The attributes as JSON, keyed by each attribute's strKey; unset attributes are left out. */
	@SuppressWarnings("unchecked")
	default JSONObject toJson(Function<IImage, String> imgNamer) {
		JSONObject o = new JSONObject();
		for (MatProp<?> p : ALL) {
			Object v = get(p);
			if (v != null) o.put(p.strKey, p.toJson(v, imgNamer));
		}
		return o;
	}

	/**
	 * Writes the texture images into dir as PNG files and gives attributes whose textures refer
	 * to those files.
	 */
	default IMatAttrs saveImagesTo(File dir) {
		MatAttrs res = this instanceof MatAttrs ? (MatAttrs) this : MatAttrs.copyOf(this);
		for (MatChannel c : MatChannel.values()) {
			Texture t = getTexture(c);
			if (t != null) res = res.applyTexture(c, t.withImage(MatUtil.saveImage(t.image, dir)));
		}
		return res;
	}

	/** Reads the attributes saved by {@link #save}; images are read by imgLoader. */
	static IMatAttrs load(TeciProps props, Function<String, IImage> imgLoader) {
		List<Object> vals = new ArrayList<>();
		for (MatProp<?> p : ALL) {
			vals.add(p);
			vals.add(p.load(props, imgLoader));
		}
		return new MatAttrs(vals);
	}

	static String colorStr(Color c) {
		return c.getRed() + " " + c.getGreen() + " " + c.getBlue() + " " + c.getAlpha();
	}

	static Color parseColor(String s) {
		String[] t = s.trim().split("[\\s,]+");
		int a = t.length > 3 ? Integer.parseInt(t[3]) : 255;
		return new Color(Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]), a);
	}
}
