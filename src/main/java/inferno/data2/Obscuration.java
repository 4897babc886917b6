/*
 * Animation source for an obscuration on a named floor, with mutable color, density and active
 * flag.
 */
package inferno.data2;

import java.awt.Color;
import java.io.Serializable;

public class Obscuration implements IAnimSrc, Serializable {
	static final long serialVersionUID=1L;
	public final int id;
	public final String floorName;
	public Color color;
	public double density;
	/**
	 * Defaults to false; the constructor leaves it unset.
	 */
	public boolean active;
	
	public Obscuration(int id, String floorName, Color color, double density) {
		this.id = id;
		this.floorName = floorName;
		this.color = color;
		this.density = density;
	}
	
}
