// Stand-in for the maker's native renderer (its preferences): plain Swing, nothing of the scene is drawn.
package thunderheadeng.scene3d.gui;

import java.awt.Component;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.nativebuffered.IRenderSurface;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;
import thunderheadeng.scene3d.nativebuffered.RenderPanel;
import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;
import thunderheadeng.scene3d.nativebuffered.SurfaceProps;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/** Rendering preferences: their keys, preset sets, and the panel that edits them. */
public class RenderPrefs {
	private RenderPrefs() {
	}

	public static final TypedProp<Boolean> PREF_USEVERTEXBUFFERS = TypedProps.newProp("Render.UseVertexBuffers", true);
	public static final TypedProp<Boolean> PREF_SCENESHADERS = TypedProps.newProp("Render.SceneShaders", true);
	public static final TypedProp<Integer> PREF_MULTISAMPLES = TypedProps.newProp("Render.Multisamples", 0);
	public static final TypedProp<Integer> PREF_ANISOTROPIC_FILTERING = TypedProps.newProp("Render.AnisotropicFiltering", 0);
	public static final TypedProp<Boolean> PREF_GAMMA_CORRECT = TypedProps.newProp("Render.GammaCorrect", true);
	public static final TypedProp<Boolean> INTEL_WARNING_SHOWN = TypedProps.newProp("Render.IntelWarningShown", false);
	public static final TypedProp<Boolean> INTEL_SAFE_MODE = TypedProps.newProp("Render.IntelSafeMode", false);

	/** The surface settings the preferences ask for. */
	public static SurfaceProps getDefaultSurfaceProps(IPropertySet prefs) {
		SurfaceProps p = new SurfaceProps();
		p.gammaCorrect = prefs.get(PREF_GAMMA_CORRECT);
		p.multisamples = prefs.get(PREF_MULTISAMPLES);
		return p;
	}

	/** What a surface of comp supports (the stand-in renderer uses no graphics features). */
	private static IRenderSurface.SurfPrefs surfPrefs(RenderComponent comp) {
		return new IRenderSurface.SurfPrefs(false, false, 0);
	}

	/** The preferences that suit the surface of comp; local adds the application's own. */
	public static TeciProps getDefaultPrefs(RenderComponent comp, BiConsumer<TeciProps, IRenderSurface.SurfPrefs> local) {
		IRenderSurface.SurfPrefs sp = surfPrefs(comp);
		TeciProps p = new TeciProps();
		p.set(PREF_USEVERTEXBUFFERS, sp.vertexBuffers);
		p.set(PREF_SCENESHADERS, sp.shaders);
		p.set(PREF_MULTISAMPLES, sp.maxMultisamples);
		p.set(PREF_ANISOTROPIC_FILTERING, 0);
		if (local != null) local.accept(p, sp);
		return p;
	}

	/** The preferences for the best look. */
	public static TeciProps getPreferredPrefs() {
		TeciProps p = new TeciProps();
		p.set(PREF_USEVERTEXBUFFERS, true);
		p.set(PREF_SCENESHADERS, true);
		p.set(PREF_MULTISAMPLES, 4);
		p.set(PREF_ANISOTROPIC_FILTERING, 4);
		return p;
	}

	/** The preferences that work on most graphics hardware. */
	public static TeciProps getCompatibilityPrefs() {
		TeciProps p = new TeciProps();
		p.set(PREF_USEVERTEXBUFFERS, false);
		p.set(PREF_SCENESHADERS, false);
		p.set(PREF_MULTISAMPLES, 0);
		p.set(PREF_ANISOTROPIC_FILTERING, 0);
		return p;
	}

	/**
	 * Sets in prefs the defaults for the surface of comp when asked to (retest) or in safe mode;
	 * true when prefs changed.
	 */
	public static boolean detectVideoAdapter(TeciProps prefs, boolean safeMode, RenderComponent comp, boolean retest,
			BiConsumer<TeciProps, IRenderSurface.SurfPrefs> local) {
		if (!retest && !safeMode) return false;
		TeciProps defs = safeMode ? getCompatibilityPrefs() : getDefaultPrefs(comp, local);
		if (safeMode && local != null) local.accept(defs, surfPrefs(comp));
		boolean changed = false;
		for (String key : defs.stringPropertyNames()) {
			String v = defs.getProperty(key);
			if (!v.equals(prefs.getProperty(key))) {
				prefs.setProperty(key, v);
				changed = true;
			}
		}
		return changed;
	}

	/** Tells the user that Intel graphics may draw badly; shown tells whether not to show it again. */
	public static void showIntelWarning(Component parent, String appName, Supplier<IRenderSurface.OpenGLInfo> info,
			Consumer<Boolean> shown, boolean safeMode) {
		JCheckBox again = new JCheckBox("Do not show this again");
		Object[] msg = { appName + " may not display correctly with Intel graphics." + (safeMode ? "" : " Consider safe mode."), again };
		JOptionPane.showMessageDialog(parent, msg, appName, JOptionPane.WARNING_MESSAGE);
		shown.accept(again.isSelected());
	}

	/** Applies prefs to render components, scenes and scene options. */
	public static void applyPrefs(IPropertySet prefs, Stream<RenderComponent> comps, Stream<? extends ModelScene> scenes,
			Stream<SceneRenderOptions> options) {
		boolean immediate = !prefs.get(PREF_USEVERTEXBUFFERS);
		boolean gamma = prefs.get(PREF_GAMMA_CORRECT);
		comps.forEach(c -> {
			RenderPanel p = c.getRootPanel();
			p.setOptions(gamma ? p.getOptions() | RenderPanel.OPT_GAMMA_CORRECT : p.getOptions() & ~RenderPanel.OPT_GAMMA_CORRECT);
			c.repaint();
		});
		scenes.forEach(s -> s.forceImmediate(immediate));
		options.forEach(o -> {
			// the scene options hold no rendering preference
		});
	}

	/** Buttons that load the default, preferred and compatible sets into load. */
	public static guiPanel getRenderPrefsBtns(Supplier<IPropertySet> defaults, Supplier<IPropertySet> preferred,
			Supplier<IPropertySet> compatible, Consumer<IPropertySet> load) {
		guiPanel p = new guiPanel();
		JButton d = new JButton("Defaults");
		d.addActionListener(e -> load.accept(defaults.get()));
		JButton pr = new JButton("Best Looking");
		pr.addActionListener(e -> load.accept(preferred.get()));
		JButton c = new JButton("Most Compatible");
		c.addActionListener(e -> load.accept(compatible.get()));
		p.add(d);
		p.add(pr);
		p.add(c);
		return p;
	}

	/** The controls that edit the rendering preferences. */
	public static class PrefsUI {
		private final String d_appName;
		private final JCheckBox d_vertexBuffers = new JCheckBox();
		private final JCheckBox d_shaders = new JCheckBox();
		private final JCheckBox d_gamma = new JCheckBox();
		private final JComboBox<Integer> d_multisamples = new JComboBox<>(new Integer[] { 0, 2, 4, 8 });
		private final JComboBox<Integer> d_aniso = new JComboBox<>(new Integer[] { 0, 2, 4, 8, 16 });

		public PrefsUI(String appName) {
			d_appName = appName;
		}

		public void addTo(GridBagHelper gbh) {
			gbh.addRow("Use Vertex Buffers:", d_vertexBuffers, 1.0);
			gbh.addRow("Use Shaders:", d_shaders, 1.0);
			gbh.addRow("Gamma Correction:", d_gamma, 1.0);
			gbh.addRow("Multisamples:", d_multisamples, 1.0);
			gbh.addRow("Anisotropic Filtering:", d_aniso, 1.0);
		}

		public boolean validateData(boolean reportErrors, boolean warningsAsErrors) {
			return true;
		}

		/** Shows the values of set (only those it defines unless override). */
		public void loadData(IPropertySet set, boolean override, boolean migrating) {
			if (override || set.isDefined(PREF_USEVERTEXBUFFERS)) d_vertexBuffers.setSelected(set.get(PREF_USEVERTEXBUFFERS));
			if (override || set.isDefined(PREF_SCENESHADERS)) d_shaders.setSelected(set.get(PREF_SCENESHADERS));
			if (override || set.isDefined(PREF_GAMMA_CORRECT)) d_gamma.setSelected(set.get(PREF_GAMMA_CORRECT));
			if (override || set.isDefined(PREF_MULTISAMPLES)) d_multisamples.setSelectedItem(set.get(PREF_MULTISAMPLES));
			if (override || set.isDefined(PREF_ANISOTROPIC_FILTERING)) d_aniso.setSelectedItem(set.get(PREF_ANISOTROPIC_FILTERING));
		}

		public void saveData(IPropertySet set) {
			set.set(PREF_USEVERTEXBUFFERS, d_vertexBuffers.isSelected());
			set.set(PREF_SCENESHADERS, d_shaders.isSelected());
			set.set(PREF_GAMMA_CORRECT, d_gamma.isSelected());
			set.set(PREF_MULTISAMPLES, (Integer) d_multisamples.getSelectedItem());
			set.set(PREF_ANISOTROPIC_FILTERING, (Integer) d_aniso.getSelectedItem());
		}
	}
}
