package merlin.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Set;

import javax.swing.JComponent;

import merlin.data.MerlinData;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.IValEditor;

/**
 * An editor for a set of tags.
 *
 */
public class TagsEditor implements
    PropertyChangeListener, IValEditor<Set<Tag>> {

  /**
   * Field to edit the tag(s).
   */
  private final StrTagsField d_strTagsFld;

  /**
   * The set of tag(s) that are being edited, in progress until
   * {@link #commit(Mediator)} is called.
   */
  private Set<Tag> d_value = Collections.emptySet();

  /**
   * Constructor.
   * @param emptyAllowed whether an empty set of tags is allowed
   */
  public TagsEditor(boolean emptyAllowed) {
    this(newStrTagsField(emptyAllowed));
  }

  /**
   * Constructor.
   * @param strTagsFld field used to edit the tags
   */
  public TagsEditor(StrTagsField strTagsFld) {
    d_strTagsFld = strTagsFld;
    // This lets the field hold null, which its display format shows as "<mixed>".
    d_strTagsFld.setNullAllowed(true);
    // Commits on the field reach propertyChange, which re-fires them as a "value" change.
    d_strTagsFld.addValueCommitListener(this);
  }

  /**
   * Create a new StrTagsField
   * @param emptyAllowed whether an empty set of tags is allowed
   * @return the created field
   */
  private static StrTagsField newStrTagsField(boolean emptyAllowed) {
    // This field gets the plain constructor, so predefined tags are off.
    StrTagsField stf = new StrTagsField();
    stf.setEmptyAllowed(emptyAllowed);
    return stf;
  }

  @Override
  public Class<Set<Tag>> getType() {
    // This is a raw cast because a class literal for Set<Tag> cannot be written.
    return (Class) Set.class;
  }

  @Override
  public Set<Tag> getValue() {
    return d_value;
  }

  @Override
  public boolean isLive() {
    // Not live: edits stay in the field until commit. Meanwhile formatNonLiveValue gives the text
    // of the field's value.
    return false;
  }

  @Override
  public String formatNonLiveValue() {
    return StringTagsUtil.format((Set<String>) d_strTagsFld.getValue());
  }

  @Override
  public <DomainT extends Mediator> Set<Tag> commit(DomainT domain) {
    MerlinData model = (MerlinData) domain;
    Set<String> strs = (Set<String>) d_strTagsFld.getValue();
    // This turns the field's strings into tags of the model, then stores those tags as the
    // committed value.
    Set<Tag> tags = TagsUtil.getOrCreateTags(strs, model);
    setValue(tags);
    // Cleared after the commit so the field no longer reports pending edits.
    d_strTagsFld.setModified(false);
    return tags;
  }

  @Override
  public void setValue(Set<Tag> value) {
    d_value = value;
    // The listener is detached while the value is set from code, so that this update is not echoed
    // back as a "value" change.
    d_strTagsFld.removeValueCommitListener(this);
    d_strTagsFld.setTypedValue(TagsUtil.tagsAsStrings(value));
    d_strTagsFld.addValueCommitListener(this);
  }

  @Override
  public JComponent getComponent() {
    return d_strTagsFld;
  }

  @Override
  public void add(GridBagHelper helper) {
    helper.add(d_strTagsFld);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Old and new differ (false, true) because PropertyChangeSupport does not fire when old and
    // new are equal and non-null.
    d_strTagsFld.firePropertyChange("value", false, true);
  }

}
