/*
 * Named area per occupant; the single-argument constructor names it "Custom".
 */
package merlin.data.egress.agents;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;

public class OccArea implements IOccArea
{
    public static final long serialVersionUID = 1L;

    private final String d_name;
    private final UnitDouble d_area;

    public OccArea(UnitDouble ud)
    {
        this(Intl.intl("Custom"), ud);
    }

    public OccArea(String name, UnitDouble area)
    {
        d_name = name;
        d_area = area;
    }
    
    public String getName()
    {
        return d_name;
    }

    public UnitDouble getArea()
    {
        return d_area;
    }

    @Override
    public String toString()
    {
        // An infinite area prints the name alone; otherwise the form is "name -- area/occupant".
        if(Double.isInfinite(d_area.getValueNoUnit()))
        {
            return d_name;
        }
        return d_name + " -- " + d_area + "/occupant";
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality needs both the name and the area to be equal; the instanceof test also admits
        // subclasses.
        if(!(obj instanceof OccArea))
        {
            return false;
        }
        OccArea that = (OccArea) obj;
        return that == this || (that.d_name.equals(this.d_name) && that.d_area.equals(this.d_area));
    }
}
