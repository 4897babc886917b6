/*
 * A Warning that also carries a severity Level, cause text, fix text and the model objects
 * involved. format gives a one-line "label: cause" summary, and getWarningInfo adds the objects'
 * names at index 2.
 */
package merlin.data.egress;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.gui.guiUtil;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Warning;

public class SimError extends Warning
{
    public static final int WARNINGINFO_OBJS = 2;
    
    public final Level level;
    public final String cause;
    public final String fix;
    public final Set<? extends IMerlinObj> causeObjs;
    
    public SimError(Level level, String cause, String fix, IMerlinObj... objs)
    {
        // Set.of throws an exception when the same object is passed twice or when any object is
        // null.
        this(level, cause, fix, Set.of(objs));
    }

    public SimError(Level level, String cause, String fix, Collection<? extends IMerlinObj> objs)
    {
        super(cause, fix);
        this.level = level;
        this.cause = cause;
        this.fix = fix;
        // A Set argument is kept as given. Any other collection is copied into a
        // LinkedIdentityHashSet.
        this.causeObjs = objs instanceof Set<?> ? (Set<? extends IMerlinObj>)objs : new LinkedIdentityHashSet<>(objs);
    }
    
    public String format()
    {
        return String.format(Intl.intl("%1$s: %2$s"), level.label, cause);
    }

    @Override
    public Comparable<?> getWarningInfo(int index)
    {
        if(index == WARNINGINFO_OBJS)
        {
            // Objects that are not INamed add an empty string, so named A, an unnamed object and
            // named B give "A; ; B" before HTML escaping.
            return guiUtil.escapeHTML(String.join(
                    "; ", causeObjs.stream().
                            map((o) -> ((o instanceof INamed) ? ((INamed)o).getName() : "")).
                            collect(Collectors.toList()))
                    );
        }
        return super.getWarningInfo(index);
    }
    
    public static enum Level implements Comparable<Level>
    {
        MODERATE(Intl.intl("Warning"), 5),
        CRITICAL(Intl.intl("Error"), 10);
        
        public final String label;
        public final int severity;
        
        /**
         * The second argument is stored as severity: 5 for MODERATE and 10 for CRITICAL.
         */
        private Level(String label, int diffPower)
        {
            this.label = label;
            this.severity = diffPower;
        }
    }
}
