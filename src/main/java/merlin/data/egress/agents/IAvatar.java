/*
 * Named avatar with a preview image whose name is read-only by default: setName ignores its
 * argument and isSetNameSupported reports false, so an implementer that allows renaming must
 * override both.
 */
package merlin.data.egress.agents;

import java.awt.Image;

import merlin.Intl;
import merlin.data.INamed;

public interface IAvatar extends INamed
{

    public static final String HIDDEN_NAME = Intl.intl("<hidden>");
    
    public Image getPreviewImage();

    @Override
    default public void setName(String name)
    {
        // unmodifiable by default
    }

    @Override
    default public boolean isSetNameSupported()
    {
        return false;
    }
}
