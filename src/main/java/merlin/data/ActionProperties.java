/*
 * A holder for two nested types. Prop is a property key with a default value, plus a display name
 * and description. Props is the base for one action's property set. Props keeps a static cache of
 * property definitions per class: the first constructor call for a class fixes them from the props
 * passed in. getAllLocalProperties reads that cache, and scans the class's public static props
 * only when no entry exists yet.
 */
package merlin.data;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;

/**
 * Property bundles that actions keep in the model (see {@link ActionProps}), e.g. the last choices
 * made in an action's dialog.
 */
public class ActionProperties {

	/**
	 * No instances are made; only the nested types are used.
	 */
	private ActionProperties() {
	}

	/**
	 * A stored action property with a display name and a description.
	 */
	public static class Prop<T> extends IPropertySet.Prop<T> {
		private static final long serialVersionUID = 1L;

		public final String name;
		public final String description;

		public Prop(String key, String name, String description, T defVal) {
			// Key and default go to IPropertySet.Prop; name and description are for display only.
			super(key, defVal);
			this.name = name;
			this.description = description;
		}
	}

	/**
	 * The properties of one kind of action. Subclasses declare their {@link Prop}s as public static
	 * fields and pass them to the constructor.
	 */
	public static abstract class Props extends RestorableProperties {
		private static final long serialVersionUID = 1L;

		/** Property definitions by class; rebuilt from the public static props of a class read from a file. */
		private static final Map<Class<?>, PropertyDefs<Props>> s_defs = new ConcurrentHashMap<>();

		private final String d_kind;
		private final boolean d_scenariosSupported;

		@SuppressWarnings("unchecked")
		protected Props(String kind, boolean scenariosSupported, ActionProperties.Prop<?>... props) {
			d_kind = kind;
			d_scenariosSupported = scenariosSupported;
			final List<ActionProperties.Prop<?>> list = Arrays.asList(props);
			// computeIfAbsent keeps the first definitions for each class. Props passed by later
			// instances of that class are ignored, even if they differ.
			s_defs.computeIfAbsent(getClass(), c -> new PropertyDefs<>((Class<Props>)c, List.of(), list));
		}

		@Override
		public boolean getScenariosSupported() {
			return d_scenariosSupported;
		}

		@SuppressWarnings("unchecked")
		@Override
		public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
			// If no instance of this class has been built yet, the definitions come from its
			// public static props; whichever path runs first fixes them.
			return s_defs.computeIfAbsent(getClass(),
					c -> new PropertyDefs<>((Class<Props>)c, List.of(), IPropertySet.getAllDeclaredPublicStaticProps(c)));
		}

		@Override
		public String getName() {
			// The kind given at construction doubles as the name.
			return d_kind;
		}
	}
}
