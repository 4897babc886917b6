/*
 * Formats a property value for display, given its owning element. It also provides a default
 * formatter that picks the output from the value's runtime type.
 */
package merlin.data.property;

import java.awt.Color;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public interface IFormatValue<SrcT extends ICompElement, ValT>
{
    String format(SrcT owner, ValT value);

    static <SrcT extends ICompElement, ValT> IFormatValue<SrcT, ValT> getDefaultFormatVal()
    {
        // The checks run in order: null, Boolean, Double, UnitDouble, Color, IMerlinObj, then
        // anything else. The first type that matches decides the output.
        return (o, v) ->
        {
            if (v == null)
            {
                return Intl.intl("<undefined>");
            }
            else if (v instanceof Boolean b)
            {
                return b ? Intl.intl("Yes") : Intl.intl("No");
            }
            else if (v instanceof Double d)
            {
                return Global.format(d.doubleValue());
            }
            else if (v instanceof UnitDouble ud)
            {
                return Global.format(ud);
            }
            else if (v instanceof Color color)
            {
                // AWT colour components range from 0 to 255. With the untranslated pattern, opaque
                // red gives "rgba(255, 0, 0, 255)".
                return String.format(
                        Intl.intl("rgba(%d, %d, %d, %d)"),
                        color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
            }
            else if(v instanceof IMerlinObj mo)
            {
                return MerlinUtil.getName(mo);
            }

            // The cast to Object selects the Object overload of getName for every other type.
            return MerlinUtil.getName((Object) v);
        };
    }
}
