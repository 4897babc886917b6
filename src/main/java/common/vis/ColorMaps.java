/*
 * Maps a scalar in [0,1] to an RGB colour, either as a grey level or through a colour map. Maps
 * fill a float triple in [0,1], and getColor scales that to bytes. RAINBOW2 interpolates between
 * breakpoint tables, and DefaultColorMap computes each channel piecewise.
 */
package common.vis;

import inferno.geom.Util;

public class ColorMaps {
	
	public static interface IColorMap {
		/**
		 * Colors range from position = [0..1].
		 * RGB values are between [0..1].
		 */
		public void getColor(float position, float[] rgb);
	}
	
	public static final DefaultColorMap DEFAULT = new DefaultColorMap();
	/**
	 * Six breakpoints, each with its own red, green and blue value. Position 0.5 lies between
	 * 0.375 and 0.625, where red goes from 0 to 1, green stays 1 and blue goes from 1 to 0.
	 */
	public static final IColorMap RAINBOW2 = new InterpolatedColorMap(
			new float[] {0, 0.125f, 0.375f, 0.625f, 0.875f, 1f}, 
			new float[] {0f, 0f, 0f, 1f, 1f, 134f/255}, 
			new float[] {   0f,   0f, 1f, 1f, 0f, 0f}, 
			new float[] {144f/255,   1f, 1f, 0f, 0f, 0f}); 
	
	/**
	 * Color ranges from [0.0 .. 1.0].  Any values outside this range
	 * will be clamped.
	 */
	public static void getColorBW(double value, byte[] rgb) {
		if (value < 0) {
			value = 0;
		} else if (value > 1) {
			value = 1;
		}
		// Truncates, so 0.5 gives 127. 1.0 gives 255, stored as the signed byte -1 whose bits are
		// 0xFF; readers must mask with 0xFF to get 0..255.
		byte intensity = (byte)(value * 255);
		rgb[0] = intensity;
		rgb[1] = intensity;
		rgb[2] = intensity;
	}
	
	/**
	 * Does not clamp; range handling is left to the map. Channels are scaled and truncated as in
	 * getColorBW.
	 */
	public static void getColor(IColorMap map, double value, byte[] rgb) {
		float[] frgb = new float[3];
		map.getColor((float)value, frgb);
		rgb[0] = (byte)(frgb[0]*255);
		rgb[1] = (byte)(frgb[1]*255);
		rgb[2] = (byte)(frgb[2]*255);
	}
	
	static class InterpolatedColorMap implements IColorMap {
		public final float[] positions;
		public final float[] red;
		public final float[] green;
		public final float[] blue;
		
		public InterpolatedColorMap(
				float[] positions,
				float[] red, 
				float[] green, 
				float[] blue) {
			this.positions = positions;
			this.red = red;
			this.green = green;
			this.blue = blue;
		}
		
		@Override
		public void getColor(float position, float[] rgb) {
			rgb[0] = getVal(position, red);
			rgb[1] = getVal(position, green);
			rgb[2] = getVal(position, blue);
		}
		
		/**
		 * A position below the first breakpoint gives the first value, and one above the last
		 * gives the last. Otherwise the first segment containing the position is interpolated,
		 * with t the fraction of the way across it: 0.5 between 0.375 and 0.625 gives t = 0.5. The
		 * loop is bounded by col.length, so positions needs at least that many entries. A NaN
		 * position fails every comparison and returns 0f.
		 */
		private float getVal(float position, float[] col) {
			if (position < positions[0]) {
				return col[0];
			}
			for (int i=1; i<col.length; i++) {
				if (positions[i-1] <= position && position <= positions[i]) {
					float t = (position - positions[i-1]) / 
							(positions[i] - positions[i-1]);
					return (float)Util.lerp(col[i-1], col[i], t);
				}
			}
			if (positions[col.length-1] < position) 
				return col[col.length-1];
			return 0f;
		}
		
	}
	
	/**
	 * Each channel is a chain of flat and linear pieces over [0,1]. Adjacent pieces share
	 * endpoints and agree there, and the earlier branch wins. At 0.5, red is about 0.583, green is
	 * 1 and blue is about 0.583.
	 */
	public static class DefaultColorMap implements ColorMaps.IColorMap {
        @Override
        public void getColor(float position, float[] rgb) {
            rgb[0] = (float)red(position);
            rgb[1] = (float)green(position);
            rgb[2] = (float)blue(position);
        }
        
        /**
         * x in [0..1]
         */
        private static double red(double x) {
            assert(0 <= x);
            assert(x <= 1.0);
            
            if (0.000 <= x && x <= 0.347826) {
                return 0;
            }
            else if (0.347826 <= x && x <= 0.608696) { // inc
                return lerp(x, 0.347826, 0, 0.608696, 1);
            }
            else if (0.608696 <= x && x <= 0.913043) { // 1
                return 1;
            }
            else if (0.913043 <= x && x <= 1) { // dec
                return lerp(x, 0.913043, 1, 1, 0.650000);
            }
            // Only reached for x outside [0,1] with assertions disabled. The NaN then becomes byte
            // 0 in ColorMaps.getColor.
            return Double.NaN;
        }
        
        private static double green(double x) {
            assert(0 <= x);
            assert(x <= 1.0);
            
            if (0.000 <= x && x <= 0.086957) {
                return 0;
            }
            else if (0.086957 <= x && x <= 0.347826) {
                return lerp(x, 0.086957, 0, 0.347826, 1);
            }
            if (0.347826 <= x && x <= 0.652174) {
                return 1;
            }
            if (0.652174 <= x && x <= 0.913043) {
                return lerp(x, 0.652174, 1, 0.913043, 0);
            }
            if (0.913043 <= x && x <= 1) {
                return 0;
            }
            return Double.NaN;
        }
        
        private static double blue(double x) {
            assert(0 <= x);
            assert(x <= 1.0);
            
            if (0.000 <= x && x <= 0.086957) { //inc
            	return lerp(x, 0.000, 0.650000, 0.086957, 1);
            } 
            else if (0.086957 <= x && x <= 0.391304) {
                return 1;
            }
            else if (0.391304 <= x && x <= 0.652174) { //dec
                return lerp(x, 0.391304, 1.0, 0.652174, 0.0);
            }
            else if (0.652174 <= x && x <= 1.0) { 
                return 0;
            }
            return Double.NaN;
        }  
        
        /**
         * Straight line through (x0,y0) and (x1,y1). Every caller here passes x0 < x1, so there is
         * no division by zero.
         */
        private static double lerp(double x, double x0, double y0, double x1, double y1) {
            assert(x0 <= x);
            assert(x <= x1);
            return y0 + (x-x0)/(x1-x0)*(y1-y0);
        }
    }

}
