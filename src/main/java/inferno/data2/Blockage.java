/*
 * Describes a blockage over a set of mesh triangles: fixed display and material data plus two
 * mutable settings, an active flag and a speed modifier. Each setter asks the listed triangles to
 * run updateSpeedModifier only when its stored value actually changes. A modifier change made
 * while the blockage is inactive is only stored.
 */
package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

import javax.vecmath.Color4f;

public class Blockage implements IAnimSrc, Serializable {
    static final long serialVersionUID = 1L;

    public static enum DisplayType {
        NONE("none"),
        SIMPLE("simple"),
        CAD_GEOM("cad");

        public final String name;

        private DisplayType(final String name) {
            this.name = name;
        }
    }

    public final int id;
    public final String name;
    public final long resultsId;
    public final DisplayType displayType;
    /**
     * Indices into the array returned by Mesh.getTris() of the mesh passed to the setters.
     */
    public final int[] tris;
    public final long cadGeomId;
    public final Material material;
    public final Color4f color;

    private boolean d_active;
    private SpeedModifier d_speedMod;

    public Blockage(
        final int id,
        final String name,
        final long resultsId,
        final int[] tris,
        final DisplayType displayType,
        final Material material,
        final Color4f color,
        final long cadGeomId)
    {
        this.id = id;
        this.name = name;
        this.resultsId = resultsId;
        this.tris = tris;
        this.displayType = displayType;
        this.material = material;
        this.color = color;
        this.cadGeomId = cadGeomId;
        // A new blockage starts inactive with the identity modifier, so no triangle is refreshed
        // until setActive(kb, m, true) is called.
        d_speedMod = SpeedModifier.IDENTITY;
        d_active = false;
    }

    public SpeedModifier getSpeedModifier() {
        return d_speedMod;
    }

    public void setSpeedModifier(final KB kb, final Mesh m, final SpeedModifier speedMod0) {
        // Clamping happens before the comparison, so an input that clamps to the current modifier
        // causes no update.
        final SpeedModifier speedMod = speedMod0.clampToCutoff();

        if (d_speedMod.equals(speedMod)) {
            return;
        }

        d_speedMod = speedMod;
        if (d_active) {
            updateTris(kb, m);
        }
    }

    public boolean isImpeding() {
        // False whenever the blockage is inactive, whatever the modifier.
        return isActive() && d_speedMod.isImpeding();
    }

    public void setActive(final KB kb, final Mesh m, final boolean active) {
        // Passing the current flag again does nothing; a toggle in either direction refreshes
        // every listed triangle, which also picks up any modifier stored while inactive.
        if (d_active == active) {
            return;
        }
        d_active = active;
        updateTris(kb, m);
    }

    private void updateTris(
        final KB kb,
        final Mesh m)
    {
        for (final int triIndex : tris) {
            m.getTris()[triIndex].updateSpeedModifier(kb);
        }
    }

    public boolean isActive() {
        return d_active;
    }
}
