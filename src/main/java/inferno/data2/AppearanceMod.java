/*
 * Describes a change of appearance at one of three damage levels, applied within a spherical
 * region and identified by an integer ID that getId returns for IIdentifiable.
 */
package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Sphere;

public class AppearanceMod implements IAnimSrc, IIdentifiable, Serializable
{
    static final long serialVersionUID = 1L;

    public final int id;
    public final Type type;
    public final IGeom region;

    public AppearanceMod(
        final int id,
        final Type type,
        final Sphere region)
    {
        this.id = id;
        this.type = type;
        // The field is declared as the general geometry type, but this constructor only accepts a
        // Sphere, so every instance built here holds a sphere.
        this.region = (IGeom) region;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
    {
        return id;
    }

    /**
     * Represents different types of appearance modifications.
     * 
     */
    public enum Type
    {
        /** Slight damage. */
        DAMAGE_SLIGHT,
        /** Moderate damage. */
        DAMAGE_MODERATE,
        /** Severe damage. */
        DAMAGE_SEVERE;
    }
}
