/*
 * Defines the drawing-color property keys for the viewer and a color manager that registers six
 * color schemes under translated names: Default, Black Background, White Background, Dark, Light
 * and Custom. The constructor builds and fills each scheme through a private setter, and makes the
 * shared static DEFAULT scheme current. The load and store overrides work as a pair: store drops
 * the Default, Black Background and White Background schemes before saving, and load refills those
 * same three schemes after reading. Dark, Light and Custom stay registered, so whatever was saved
 * or loaded for them is kept.
 */
package merlin.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import merlin.Intl;

import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.util.IPropertySet;

public class MerlinColors extends ColorMgr
{

	/**
	 * Each key pairs a property name with a default color; new Color(int) takes only the low 24
	 * bits as RGB and is fully opaque.
	 */
	public static final IPropertySet.Prop<Color> BACKGROUND_COLOR = new IPropertySet.Prop<Color>("background", new Color(0x54596E));
	public static final IPropertySet.Prop<Color> BACKGROUND_COLOR2 = new IPropertySet.Prop<Color>("background2", new Color(0x2E3348));
	public static final IPropertySet.Prop<Color> TEXT_COLOR = new IPropertySet.Prop<Color>("text", Color.white);
	public static final IPropertySet.Prop<Color> AXIS_COLOR = new IPropertySet.Prop<Color>("axis", Color.yellow);
	public static final IPropertySet.Prop<Color> AXIS_BOX_COLOR = new IPropertySet.Prop<Color>("axis.box", new Color(0x696F89));
	public static final IPropertySet.Prop<Color> AXIS_TEXT_COLOR = new IPropertySet.Prop<Color>("axis.text", new Color(0xCCCCCC));

	public static final IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<Color>("snapto.lines", new Color(0x61667F));
	public static final IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<Color>("snapto.points", new Color(0x898FA9));
	public static final IPropertySet.Prop<Color> ORIGIN2D_COLOR = new IPropertySet.Prop<Color>("origin2D", new Color(0.65f, 0.65f, 0.65f));
	public static final IPropertySet.Prop<Color> BOUNDARY_COLOR = new IPropertySet.Prop<Color>("boundary", Color.white);
	
	private ColorScheme d_blackBackground;
	private ColorScheme d_whiteBackground;
	private ColorScheme d_darkScheme;
	private ColorScheme d_lightScheme;
	private ColorScheme d_custom;
	
	/**
	 * Static, so every MerlinColors instance registers and shares this one scheme object, and its
	 * colors are set once at class load.
	 */
	public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));
	
	static
	{
		setDefaultColors(DEFAULT);
	}
	
	
	
	public MerlinColors()
	{
		// DEFAULT is added to the manager before it is made the current scheme.
		addScheme(DEFAULT);
		setCurrentColorScheme(DEFAULT);
		
		d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
		setBlackColors(d_blackBackground);
		addScheme(d_blackBackground);
		
		d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
		setWhiteColors(d_whiteBackground);
		addScheme(d_whiteBackground);
		
		d_darkScheme = new ColorScheme(Intl.intl("Dark"));
		setDarkColors(d_darkScheme);
		addScheme(d_darkScheme);
		
		d_lightScheme = new ColorScheme(Intl.intl("Light"));
		setLightColors(d_lightScheme);
		addScheme(d_lightScheme);
		
		// Custom starts as a copy of the black-background colors, so a user editing it begins from
		// that palette.
		ColorScheme cust = new ColorScheme(Intl.intl("Custom"));
		setBlackColors(cust);
		addScheme(cust);
		
	}
	
	@Override
	public void load(Properties p)
	{
		// The base class may overwrite scheme colors from the properties; resetting the built-in
		// schemes afterwards keeps their fixed colors. The Dark, Light and Custom schemes are not
		// reset here, so their loaded values stand.
		super.load(p);
		setBlackColors(d_blackBackground);
		setWhiteColors(d_whiteBackground);
		setDefaultColors(DEFAULT);
	}
	
	private void setDarkColors(ColorScheme d)
	{
		// The leading 00 byte has no effect: new Color(int) ignores the top byte, so 0x0000313d
		// gives red 0x00, green 0x31 and blue 0x3d, fully opaque.
		d.setColor(BACKGROUND_COLOR, new Color(0x0000313d));
		d.setColor(BACKGROUND_COLOR2, new Color(0x00002530));
		d.setColor(TEXT_COLOR, new Color(0x00ffffff));
		d.setColor(AXIS_COLOR, new Color(0x00268bd2));
		d.setColor(AXIS_BOX_COLOR, new Color(0x00586e75));
		d.setColor(AXIS_TEXT_COLOR, new Color(0x00eee8d5));
		d.setColor(ORIGIN2D_COLOR, new Color(0x00586e75));
		d.setColor(SNAP_TO_GRID_COLOR, new Color(0x00073642));
		d.setColor(SNAP_TO_POINTS_COLOR, new Color(0x00586e75));
		d.setColor(SceneColors.TOOL_COLOR, new Color(0x0038b5fc));
		d.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x00268bd2));
		d.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0x00d33682));
		d.setColor(BOUNDARY_COLOR, new Color(0x00eee8d5));
	}
	
	private void setLightColors(ColorScheme d)
	{
		d.setColor(BACKGROUND_COLOR, new Color(0x00f6edd8));
		d.setColor(BACKGROUND_COLOR2, new Color(0x00ffffec));
		// White text on this scheme's light backgrounds comes from this call.
		d.setColor(TEXT_COLOR, Color.white);
		d.setColor(AXIS_COLOR, new Color(0x00268bd2));
		d.setColor(AXIS_BOX_COLOR, new Color(0x0093a1a1));
		d.setColor(AXIS_TEXT_COLOR, new Color(0x00073642));
		d.setColor(ORIGIN2D_COLOR, new Color(0x0093a1a1));
		d.setColor(SNAP_TO_GRID_COLOR, new Color(0x00eee8d5));
		d.setColor(SNAP_TO_POINTS_COLOR, new Color(0x0093a1a1));
		d.setColor(SceneColors.TOOL_COLOR, new Color(0x000067a8));
		d.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x00268bd2));
		d.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0x00dc322f));
		d.setColor(BOUNDARY_COLOR, new Color(0x00073642));
	}
	
	/**
	 * Fills all thirteen keys. The constructor applies it to two schemes (Black Background and
	 * Custom), and load applies it again to Black Background.
	 */
	private void setBlackColors(ColorScheme d)
	{
		d.setColor(BACKGROUND_COLOR, Color.black);
		d.setColor(BACKGROUND_COLOR2, Color.black);
		d.setColor(TEXT_COLOR, Color.white);
		d.setColor(AXIS_COLOR, Color.yellow);
		d.setColor(AXIS_BOX_COLOR, Color.darkGray);
		d.setColor(AXIS_TEXT_COLOR, Color.white);
		d.setColor(ORIGIN2D_COLOR, new Color(0.45f, 0.45f, 0.45f));
		d.setColor(SNAP_TO_GRID_COLOR, Color.darkGray);
		d.setColor(SNAP_TO_POINTS_COLOR, Color.lightGray);
		d.setColor(SceneColors.TOOL_COLOR, Color.green);
		// Two darker() steps each scale the green channel down, giving a dimmer green for guides
		// than for the tool itself.
		d.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.green.darker().darker());
		d.setColor(SceneColors.SNAP_POINT_COLOR, Color.green.brighter());
		d.setColor(BOUNDARY_COLOR, Color.white);
	}
	
	private static void setWhiteColors(ColorScheme d)
	{
		d.setColor(BACKGROUND_COLOR, Color.white);
		d.setColor(BACKGROUND_COLOR2, Color.white);
		d.setColor(TEXT_COLOR, Color.black);
		d.setColor(AXIS_COLOR, Color.blue);
		d.setColor(AXIS_BOX_COLOR, Color.lightGray);
		d.setColor(AXIS_TEXT_COLOR, Color.black);
		d.setColor(ORIGIN2D_COLOR, Color.black);
		d.setColor(SNAP_TO_GRID_COLOR, new Color(0.9f, 0.9f, 0.9f));
		d.setColor(SNAP_TO_POINTS_COLOR, new Color(0.55f, 0.55f, 0.55f));
		d.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1f));
		d.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1f));
		d.setColor(SceneColors.SNAP_POINT_COLOR, Color.blue.brighter());
		d.setColor(BOUNDARY_COLOR, Color.black);
	}
	
	/**
	 * Sets only the three scene tool and snap colors and none of the background, text or axis
	 * keys. The values match the ones setWhiteColors uses for these keys.
	 */
	private static void setDefaultColors(ColorScheme d)
	{
		d.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1f));
		d.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1f));
		d.setColor(SceneColors.SNAP_POINT_COLOR, Color.blue.brighter());
	}
	
	@Override
	public void store(Properties p)
	{
		// Walks a copy of the listener collection, so removing listeners during the loop does not
		// change the collection being iterated.
		for (Iterator i = new ArrayList<ColorChangedListener>(getListeners()).iterator(); i.hasNext();)
		{
			ColorChangedListener c = (ColorChangedListener) i.next();
			removeColorChangedListener(c);
		}
		// built-in schemes are recreated on load, so they are not stored
		removeScheme(d_blackBackground.getName());
		removeScheme(d_whiteBackground.getName());
		removeScheme(DEFAULT.getName());
		// Only the schemes still registered at this point reach the saved properties: Dark, Light
		// and Custom.
		super.store(p);
	}

}
