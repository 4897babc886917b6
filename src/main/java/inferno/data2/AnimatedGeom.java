/*
 * Holds a named animation source tied to a results ID, whose visibility flag starts true and
 * changes only through setVisible, and whose string form is the annotated name.
 */
package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

public class AnimatedGeom implements IAnimSrc, Serializable
{
    private static final long serialVersionUID = 1L;
    
    public final String name;
    public final String annotatedName;
    public final long resultsId;
    private boolean d_visible = true;

    public AnimatedGeom(
        String name,
        String annotatedName,
        long resultsId)
    {
        this.name = name;
        this.annotatedName = annotatedName;
        this.resultsId = resultsId;
    }
    
    public void setVisible(KB kb, boolean b)
    {
        d_visible = b;
    }
    
    public boolean isVisible()
    {
        return d_visible;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The annotated name is returned rather than the plain name field.
        return annotatedName;
    }
}
