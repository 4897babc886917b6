/*
 * Groups placed attractors, meaning those that are not templates, into a nameable composite tree.
 * The shared filter admits such attractors and nested AttractorComp groups. newGroup creates
 * further AttractorComp instances, so every subgroup accepts the same kinds of element.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.Intl.intl;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

public class AttractorComp extends GeomComposite<Attractor> {
    static final long serialVersionUID = 1L;

    /**
     * One predicate is shared by all instances. Any other element type, including an
     * AttractorTemplateComp or a template attractor, is rejected.
     */
    private static final Predicate<ICompElement> s_filter = element -> {
        if (element instanceof Attractor)
            return !((Attractor) element).isTemplate();
        if (element instanceof AttractorComp)
            return true;
        return false;
    };

    public AttractorComp() {
        this(intl("Placed Triggers"));
    }

    public AttractorComp(String name) {
        super(name);
    }

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new AttractorComp(name);
    }

    @Override
    public Object getProperty(Object desc) {
        return desc == NamedMerlinObj.NAME ? getName() : super.getProperty(desc);
    }

    @Override
    public String getNewGroupName() {
        return intl("Trigger Group");
    }

    @Override
    public boolean isSetNameSupported() {
        // Renaming is refused only for a group whose parent is the domain's attractorsRoot. A
        // group with no domain yet, or one nested deeper, can be renamed.
        return (getDomain() == null || getParent() != ((MerlinData) getDomain()).attractorsRoot);
    }
}
