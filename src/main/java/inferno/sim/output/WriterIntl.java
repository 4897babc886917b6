/*
 * Holds column header text for the output writers: toString returns the raw key, while intlStr
 * keeps its translation from Intl.intl.
 */
package inferno.sim.output;

import java.util.Arrays;
import java.util.Collection;

import merlin.Intl;
import thunderheadeng.util.theUtil;

public class WriterIntl
{
    public static ColHeaderString intl(String key)
    {
        return new ColHeaderString(key);
    }

    public static class ColHeaderString
    {
        public final String fileStr;
        public final String intlStr;

        public ColHeaderString()
        {
            this("");
        }

        public ColHeaderString(String fileStr)
        {
            this.fileStr = fileStr;
            this.intlStr = Intl.intl(fileStr);
        }

        @Override
        public String toString()
        {
            return fileStr;
        }
    }

    public interface IColHeader
    {
        ColHeaderString desc();
        ColHeaderString quantity();
        ColHeaderString unit();

        default Collection<ColHeaderString> all()
        {
            // Header parts with an empty key are left out, so a header without a quantity or unit
            // yields fewer entries.
            return theUtil.filter(Arrays.asList(desc(), quantity(), unit()), x -> !x.fileStr.isEmpty());
        }
    }
}
