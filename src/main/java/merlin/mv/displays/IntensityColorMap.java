/*
 * Maps an intensity onto the RAINBOW2 color map, with a given opacity as alpha.
 */
package merlin.mv.displays;

import common.vis.ColorMaps;

import java.awt.Color;

import thunderheadeng.geometry.Util;

public class IntensityColorMap {

	public static Color color(float intensity, float defaultOpacity) {
		// Input outside 0 to 1 is clamped, so 1.7 maps like 1.0 and -0.2 like 0.0.
		intensity = (float) Util.clampT(intensity, 0.0, 1.0);
		float[] rgbAry = new float[3];
		ColorMaps.RAINBOW2.getColor(intensity, rgbAry);
		return new Color(rgbAry[0], rgbAry[1], rgbAry[2], defaultOpacity);
	}
	
	public static Color color(double intensity, float defaultOpacity) {
		return color((float) intensity, defaultOpacity);
	}
}
