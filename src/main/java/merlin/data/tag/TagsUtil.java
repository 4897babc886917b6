package merlin.data.tag;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.actions.Undo;
import merlin.actions.Undo.InsertOp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * Tag utilities
 * 
 *
 * 
 */
public class TagsUtil
{
    /**
     * Return the string names of these tags in an ordered set
     * 
     * @param tags
     * @return
     */
    public static Set<String> tagsAsStrings(Set<Tag> tags)
    {
        // Keeps the input order; tags that share a name collapse to a single string.
        return tags.stream().map((Tag t) -> t.getName()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Given a set of strings return the corresponding tags that exist in the tags tree.
     * 
     * @param tagsAsStrings
     * @param root
     * @param failCallback
     * @return
     */
    public static Set<Tag> getExistingTags(Set<String> tagsAsStrings, MerlinData root, Consumer<String> failCallback)
    {
        return getTagsCustom(tagsAsStrings, root, (tagsStrMap, tag) -> {
            // Lookup is case-insensitive, because both the map keys and the queried names are
            // lower-cased.
            Tag existingTag = tagsStrMap.get(tag);
            // failCallback receives the lower-cased name, not the caller's spelling, and the
            // missing name is dropped from the result.
            if (existingTag == null)
                failCallback.accept(tag);

            return existingTag;
        });
    }

    /**
     * Given a set of strings return the corresponding tag objects, adding new tags to the tag tree if they do not already exist.
     * 
     * @param tagsAsStrings
     * @param root
     * @return
     */
    public static Set<Tag> getOrCreateTags(Set<String> tagsAsStrings, MerlinData root)
    {
        Set<Tag> tagsToCreate = new LinkedIdentityHashSet<Tag>();
        Set<Tag> tags = getTagsCustom(tagsAsStrings, root, (tagsStrMap, tag) -> {
            // Missing names become new Tags named in lower case and are collected so they can be
            // inserted together.
            if (tagsStrMap.containsKey(tag))
                return tagsStrMap.get(tag);
            else
            {
                Tag newTag = new Tag(tag);
                tagsStrMap.put(tag, newTag);
                tagsToCreate.add(newTag);
                return newTag;
            }
        });

        // All new tags go in as one undo entry, appended after the existing members. perform()
        // runs before the entry is recorded. No entry is made when nothing is new.
        if (!tagsToCreate.isEmpty())
            Undo.insertEntry(root, new InsertOp<Tag>(root.tags, tagsToCreate, root.tags.getMembers().size()).perform());

        return tags;
    }

    /**
     * Basic logic used by the tag utilities to get the tags
     * 
     * @param tagsAsStrings
     * @param root
     * @param fn
     * @return
     */
    private static Set<Tag> getTagsCustom(Set<String> tagsAsStrings, MerlinData root, BiFunction<Map<String, Tag>, String, Tag> fn)
    {
        // Collectors.toMap throws IllegalStateException if two tags in the tree have names that
        // are equal ignoring case.
        Map<String, Tag> allTagsAsMap = root.tags.flatten(Tag.class).stream().collect(Collectors.toMap(t -> t.getName().toLowerCase(), t -> t));

        // Null results from fn are dropped, and the output keeps the input order.
        return tagsAsStrings.stream().map(String::toLowerCase).map(s -> fn.apply(allTagsAsMap, s)).filter(t -> t != null).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * A dependency callback for tags for thing other than the tags composite
     * 
     * @param tagsProp
     * @return
     */
    public static <T extends ICompElement> DepCallback<MerlinData, T, Set<Tag>, Tag> getTagCallback(Prop<Set<Tag>> tagsProp)
    {
        // Every Tag in the set is tracked through a WEAK link, and the predicate excludes none of
        // them.
        return Dependencies.newDependencyInSet(tagsProp, DLink.WEAK, Tag.class, Predicates.alwaysTrue());
    }

    /**
     * Helper method to register the basic tag dependency callback to objects
     * 
     * @param propDefs
     */
    public static <SrcT extends ICompElement> void registerTagsDependency(PropertyDefs<SrcT> propDefs)
    {
        // Registers the tag callback under MerlinData.TAGS on the given property definitions.
        propDefs.registerDependency(MerlinData.TAGS, getTagCallback(MerlinData.TAGS));
    }
}
