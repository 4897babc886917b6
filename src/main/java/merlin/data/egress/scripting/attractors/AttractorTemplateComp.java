/*
 * Groups template attractors into a nameable composite tree. The shared filter admits attractors
 * whose isTemplate() is true and nested AttractorTemplateComp groups. newGroup creates further
 * AttractorTemplateComp instances, so subgroups accept the same kinds of element.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.Intl.intl;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;

public class AttractorTemplateComp extends Composite<Attractor> {
    static final long serialVersionUID = 1L;

    /**
     * The test mirrors AttractorComp's filter with isTemplate() un-negated, so an attractor passes
     * exactly one of the two filters.
     */
    private static final Predicate<ICompElement> s_filter = element -> {
        if (element instanceof Attractor)
            return ((Attractor) element).isTemplate();
        if (element instanceof AttractorTemplateComp)
            return true;
        return false;
    };

    public AttractorTemplateComp() {
        this(intl("Trigger Templates"));
    }

    public AttractorTemplateComp(String name) {
        super(name);
    }

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new AttractorTemplateComp(name);
    }

    @Override
    public Object getProperty(Object desc) {
        return desc == NamedMerlinObj.NAME ? getName() : super.getProperty(desc);
    }

    @Override
    public String getNewGroupName() {
        return intl("Trigger Template Group");
    }

    @Override
    public boolean isSetNameSupported() {
        // Renaming is refused only when the parent is the domain's attractorsRoot. Nested template
        // groups, or groups with no domain, can be renamed.
        return (getDomain() == null || getParent() != ((MerlinData) getDomain()).attractorsRoot);
    }
}
