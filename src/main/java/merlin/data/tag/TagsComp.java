/*
 * Composite container of Tag elements; its nested groups are also TagsComp instances, and new
 * groups get a localized default name.
 */
package merlin.data.tag;

import merlin.Intl;
import merlin.data.Composite;

/**
 * Grouping of tags in a composite
 * 
 *
 */
public class TagsComp extends Composite<Tag>
{
    private static final long serialVersionUID = 1L;

    /**
     * With no name given, the localized "Tags" is used.
     */
    public TagsComp()
    {
        this(Intl.intl("Tags"));
    }   
    
    public TagsComp(String name)
    {
        super(name);
    }   
    
    /**
     * Each new subgroup is another TagsComp, so nesting keeps the same type at every level.
     */
    public Composite<?> newGroup(String gName)
    {
        return new TagsComp(gName);
    }
    
    public String getNewGroupName()
    {
        return Intl.intl("Tag Group");
    }
}
