/*
 * Holds the background images of the scene as one flat group: the shared filter admits only
 * RasterImage members, no subgroups can be made, and the name property is answered directly rather
 * than through GeomComposite.
 */
package merlin.data.image;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.TypeFilter;

/**
 * The group of background images in the scene geometry.
 */
public class ImageGroup extends GeomComposite<RasterImage> {
	/** Older files hold this class with another id; MerlinOIS maps that id onto this one. */
	private static final long serialVersionUID = 9212342643049677319L;

	/** Accepts images only. */
	private static final Predicate<ICompElement> s_filter = new TypeFilter<>(RasterImage.class);

	public ImageGroup() { this(Intl.intl("Images")); }
	public ImageGroup(String nm) { super(nm); }

	@Override public Predicate<ICompElement> getFilter() { return s_filter; }

	/** Image groups don't nest. */
	@Override public Composite<?> newGroup(String name) {
		return null;
	}

	/**
	 * The name property comes straight from getName; every other property goes to GeomComposite,
	 * so any other property special to images would have to be added here.
	 */
	@Override
	public Object getProperty(Object prop) {
		if (prop == NamedMerlinObj.NAME) return getName();
		return super.getProperty(prop);
	}
}
