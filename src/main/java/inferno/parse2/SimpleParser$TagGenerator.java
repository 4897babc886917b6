/*
 * Keeps the name-to-Tag table for one parse, seeded with the KB's predefined tags. A new clearable
 * tag is created the first time an unknown name is requested. commitToKb sends the new,
 * non-predefined tags to the KB and records them, so repeated commits never add the same tag
 * object twice.
 */
package inferno.parse2;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.data2.Tag$Options;
import inferno.sim.KB;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;

class SimpleParser$TagGenerator
{
  /**
   * Insertion-ordered, so commits pass tags in the order they were first added. Adding a tag whose
   * name is already present replaces the earlier one.
   */
  public final Map<String, Tag> tags = new LinkedHashMap();

  /**
   * Membership is by object identity, so a different Tag instance with an equal name still counts
   * as uncommitted.
   */
  private final Set<Tag> d_committedToKb = new IdentityHashSet();

  public SimpleParser$TagGenerator(KB kb) {
    Tag[] predefTags = new Tag[PredefTag.values().length];
    PredefTag[] predefs = PredefTag.values();
    for (int ix = 0; ix < predefs.length; ix++) { predefTags[ix] = kb.getPredefTag(predefs[ix]); }
    for (Tag tag : predefTags) add(tag);
  }

  public void add(Tag tag) {
    this.tags.put(tag.name, tag);
  }

  private static final Function<String, Tag> s_newTag = (t -> new Tag(t, t, EnumSet.of(Tag$Options.CLEARABLE))); 
  /**
   * An unknown name creates a tag whose first two constructor arguments are both that name, with
   * only the CLEARABLE option. That tag is stored, so later calls return the same object.
   */
  public Tag getTag(String tagName){ return this.tags.computeIfAbsent(tagName, s_newTag);
  }

  public void commitToKb(KB kb)
  {
    // Keeps only tags that are not predefined and not already committed; the committed set is
    // updated after kb.addTags.
    Collection<Tag> addTags = 
      (Collection)this.tags.values()
      .stream()
      .filter(Predicates.and(t -> !t.isPredefined(), Filters.reject(this.d_committedToKb)))
      .collect(Collectors.toList());

    kb.addTags(addTags);
    this.d_committedToKb.addAll(addTags);
  }
}
