/*
 * Describes one named animation: its type (idle, move or pivot), the tags matched against occupant
 * profiles, the allowed directions, and the clips for its type (one idle clip, or lists of move or
 * pivot clips), plus two JSON bags. The type, tag, clip and direction setters act only on a real
 * change and fire a change event for that property; setType also empties the clip lists and
 * directions that do not fit the new type. The static DisplayProps drive getProperty/setProperty
 * dispatch and cloning. getRestoreObj and restoreFrom take and apply undo snapshots.
 * surrogateEquals compares content without name or UUID.
 */
package merlin.data.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.StringTagsUtil;

import org.json.simple.JSONObject;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.theUtil;

/**
 * Represents a given Merlin animation, which refers to a set of animation files and provides meta-parameters
 * for determining how they are to be used.
 */
public class Animation extends NamedMerlinObj implements ICompElement, IRestorable, ISurrogate {
  private static final long serialVersionUID = 1L;

  //
  // NamedMerlinObj shared properties:
  // NAME
  //

  public static final DisplayProp<AnimType> TYPE =
    DisplayProps.build(-1969745471, AnimType.class, AnimType.IDLE,
      Intl.intl("Type"), Intl.intl("Defines whether this animation will play while idling or moving."))
    .attrFormatValue(at -> at.displayName).attrToProp();

  /**
   * Class literals cannot carry type parameters, so the raw Set.class cast is needed to build a
   * Set<String> descriptor.
   */
  public static final DisplayProp<Set<String>> TAGS =
    DisplayProps.buildGeneric(634846507, (Class)Set.class, theUtil.emptySet(String.class),
                 Intl.intl("Tags"), Intl.intl("Identifies the animation. These tags are matched against those in an occupant's profile\n" +
                      "to determine which animation to play.")
                 ).
    attrFormatValue(StringTagsUtil::format).attrToProp();

  /**
   * The clone hook deep-copies through the clip's own clone(); the display reuses FILE's
   * formatter, so only the clip file's name appears.
   */
  public static final DisplayProp<IdleAnimationClip> IDLE_CLIP =
    DisplayProps.build(136676565, IdleAnimationClip.class,
          new IdleAnimationClip(), Intl.intl("Clip"), "")
      .attrCloneValue(c -> c.clone())
      .attrFormatValue((o, clip) -> AAnimationClip.FILE.formatValue(o, clip.getPath()))
      .attrToProp();

  /**
   * The clone hook clones every clip into a new list. The display joins file names with commas:
   * clips at "a/walk.fbx" and "b/run.fbx" show as "walk.fbx,run.fbx".
   */
  public static final DisplayProp<List<MoveAnimationClip>> MOVE_CLIPS =
    DisplayProps.buildGeneric(-601540412, (Class)List.class, theUtil.emptyList(MoveAnimationClip.class),
            Intl.intl("Clips"), Intl.intl("Animation clips to pick between depending on the occupant's movement speed."))
      .attrCloneValue(l -> l.stream().map(MoveAnimationClip::clone).collect(Collectors.toList()))
      .attrFormatValue((o, l) -> l.stream().map(clip -> AAnimationClip.FILE.formatValue(o, clip.getPath())).collect(Collectors.joining(",")))
      .attrToProp();

  /**
   * Same copy and display scheme as MOVE_CLIPS, applied to the turning clips.
   */
  public static final DisplayProp<List<PivotAnimationClip>> PIVOT_CLIPS =
    DisplayProps.buildGeneric(1021934925, (Class)List.class, theUtil.emptyList(PivotAnimationClip.class),
            Intl.intl("Clips"), Intl.intl("Animation clips to pick between depending on the occupant's turning speed."))
      .attrCloneValue(l -> l.stream().map(PivotAnimationClip::clone).collect(Collectors.toList()))
      .attrFormatValue((o, l) -> l.stream().map(clip -> AAnimationClip.FILE.formatValue(o, clip.getPath())).collect(Collectors.joining(",")))
      .attrToProp();

  /**
   * Cloning copies into a LinkedHashSet, which keeps the source's iteration order. The cast to
   * Function selects the single-argument formatter form.
   */
  public static final DisplayProp<Set<AnimDirection>> DIRECTION =
    DisplayProps.buildGeneric(1913319301, (Class)Set.class, theUtil.emptySet(AnimDirection.class),
                 Intl.intl("Direction"), Intl.intl("The direction an occupant must be moving to use this animation."))
    .attrCloneValue(s -> new LinkedHashSet<AnimDirection>(s))
    .attrFormatValue((Function<Set<AnimDirection>, String>)s -> s.stream().map(ad -> ad.displayName).collect(Collectors.joining(",")))
    .attrToProp();

  /**
   * A unique ID, used for identification.
   */
  private UUID d_uuid = UUID.randomUUID();


  private AnimType d_animType = AnimType.IDLE;
  /**
   * Starts as an immutable empty set, so tags are changed by replacing the set through setTags,
   * never by adding to it.
   */
  private Set<String> d_tags = Collections.emptySet();

  private IdleAnimationClip d_idleClip = new IdleAnimationClip();
  private List<MoveAnimationClip> d_moveClips = new ArrayList<>();
  private List<PivotAnimationClip> d_pivotClips = new ArrayList<>();

   /**
   * The directions an occupant must be moving in to use this animation.
   */
  private Set<AnimDirection> d_directions = Collections.emptySet();

  /**
   * An object containing extra Animation file properties.
   */
  private JSONObject d_extraFileProps = new JSONObject();
  
  /**
   * An object containing extra Animation properties.
   */
  private JSONObject d_extraAnimProps = new JSONObject();


  public UUID getUuid() { return this.d_uuid; }
  /**
   * Fires no change event, unlike the property setters below.
   */
  public void setUuid(UUID uuid) { this.d_uuid = uuid; }

  public AnimType getType() { return this.d_animType; }
  public void setType(AnimType p) {
    // The switch runs only on a real change, between pauseUpdates and resumeUpdates. Moving from
    // MOVE to IDLE clears directions, move clips and pivot clips. Moving from MOVE to PIVOT clears
    // only move clips and keeps directions. The idle clip is never cleared.
    if (d_animType != p) {
      pauseUpdates();
      d_animType = p;
      switch (p) {
      case IDLE:
        setDirections(Collections.emptySet());
        setMoveClips(Collections.emptyList());
        setPivotClips(Collections.emptyList());
        break;
      case MOVE:
        setPivotClips(Collections.emptyList());
        break;
      case PIVOT:
        setMoveClips(Collections.emptyList());
        break;
      default:
        break;
      }
      // Fired after the cleanup so listeners see the new type together with its already-cleared
      // lists.
      changedEvt(TYPE);
      resumeUpdates();
    }
  }

  /**
   * Returns a read-only view; the set passed to setTags is stored by reference, not copied.
   */
  public Set<String> getTags() { return Collections.unmodifiableSet(d_tags); }
  public void setTags(Set<String> p) {
    if (! d_tags.equals(p)) {
      pauseUpdates();
      d_tags = p;
      changedEvt(TAGS);
      resumeUpdates();
    }
  }

  public IdleAnimationClip getIdleClip() { return d_idleClip; }
  public void setIdleClip(IdleAnimationClip p) {
    // Uses clip equals, which includes the UUID, so a clip with the same settings but a new UUID
    // still counts as a change. Unlike setTags, this setter does not pause updates.
    if (! d_idleClip.equals(p)) {
      d_idleClip = p;
      changedEvt(IDLE_CLIP);
    }
  }

  public List<MoveAnimationClip> getMoveClips() { return Collections.unmodifiableList(d_moveClips); }
  public void setMoveClips(List<MoveAnimationClip> p) {
    // List equality is element by element through clip equals. The caller's list is stored as the
    // backing list itself.
    if (! d_moveClips.equals(p)) {
      d_moveClips = p;
      changedEvt(MOVE_CLIPS);
    }
  }

  public List<PivotAnimationClip> getPivotClips() { return Collections.unmodifiableList(d_pivotClips); }
  public void setPivotClips(List<PivotAnimationClip> p) {
    if (! d_pivotClips.equals(p)) {
      d_pivotClips = p;
      changedEvt(PIVOT_CLIPS);
    }
  }
  public JSONObject getExtraAnimProps() {
    return d_extraAnimProps;
  }

  public void setExtraAnimProps(JSONObject extraAnimProps) {
    // Neither JSON bag fires a change event or is reachable through getProperty/setProperty.
    this.d_extraAnimProps = extraAnimProps;
  }
  public JSONObject getExtraFileProps() {
    return d_extraFileProps;
  }

  public void setExtraFileProps(JSONObject extraFileProps) {
    this.d_extraFileProps = extraFileProps;
  }
  
  public Set<AnimDirection> getDirections() {
    return Collections.unmodifiableSet(d_directions);
  }
  public void setDirections(Set<AnimDirection> directions) {
    // Called by setType with an empty set when switching to IDLE; in that case it fires an event
    // only if directions were non-empty.
    if (! d_directions.equals(directions)) {
      pauseUpdates();
      d_directions = directions;
      changedEvt(DIRECTION);
      resumeUpdates();
    }
  }
  
  /** Return the list of clips appropriate for this type of animation */
  public List<AAnimationClip> getClips() {
    // IDLE wraps the single idle clip in a one-element list. MOVE and PIVOT wrap their read-only
    // views again, which also widens the element type to AAnimationClip, since
    // Collections.unmodifiableList accepts a list of a subtype.
    switch(getType()) {
    case IDLE:
      return java.util.Collections.singletonList(getIdleClip());
    case MOVE:
      return Collections.unmodifiableList(getMoveClips());
    case PIVOT:
      return Collections.unmodifiableList(getPivotClips());
    default:
      return Collections.emptyList();
    }
  }
  


  @Override
  public Animation clone() {
    Animation newObj = (Animation) super.clone();
    // The name is copied explicitly, and each setting is copied through its descriptor's clone
    // hook, so clips and collections are not shared with the source.
    newObj.setName(getName());
    newObj.d_animType = TYPE.cloneValue(d_animType);
    newObj.d_tags = TAGS.cloneValue(d_tags);
    newObj.d_idleClip = IDLE_CLIP.cloneValue(d_idleClip);
    newObj.d_moveClips = MOVE_CLIPS.cloneValue(d_moveClips);
    newObj.d_pivotClips = PIVOT_CLIPS.cloneValue(d_pivotClips);
    newObj.d_directions = DIRECTION.cloneValue(d_directions);
    // The two JSON bags are assigned by reference, so edits made through either object's getter
    // are seen by both.
    newObj.d_extraFileProps = d_extraFileProps;
    newObj.d_extraAnimProps = d_extraAnimProps;
    
    return newObj;
  }

  /**
   * Generates UUIDs for this animation and all of its clips.
   */
  public void generateUuids() {
    // Because clip equals includes the UUID, the refreshed clips no longer equal the clips of any
    // copy taken earlier.
    pauseUpdates();
    this.setUuid(UUID.randomUUID());
    this.d_idleClip.setUuid(UUID.randomUUID());
    this.d_moveClips.forEach(c -> c.setUuid(UUID.randomUUID()));
    this.d_pivotClips.forEach(c -> c.setUuid(UUID.randomUUID()));
    resumeUpdates();
  }

  // -- IRestorable --

  @Override
  public Object getRestoreObj() {
    // An undo snapshot is a clone, so later edits to this object's clips and lists do not reach
    // the snapshot; the JSON bags are still shared.
    return this.clone();
  }

  @Override
  public void restoreFrom(Object obj) {
    // Anything that is not an Animation is ignored without error.
    if (!(obj instanceof Animation)) { return; }
    Animation oldObj = (Animation) obj;
    // Fields are assigned directly, bypassing the setters, so setType's clearing and the
    // per-property events do not run. A single changedEvt() with no property marks the whole
    // object as changed. Afterwards this object shares its collections and clips with the
    // snapshot.
    pauseUpdates();
    setName(oldObj.getName());
    d_uuid = oldObj.d_uuid;
    d_animType = oldObj.d_animType;
    d_tags = oldObj.d_tags;
    d_idleClip = oldObj.d_idleClip;
    d_moveClips = oldObj.d_moveClips;
    d_pivotClips = oldObj.d_pivotClips;
    d_directions = oldObj.d_directions;
    d_extraFileProps = oldObj.d_extraFileProps;
    d_extraAnimProps = oldObj.d_extraAnimProps;
    changedEvt();
    resumeUpdates();
  }

  // -- IPropertySet --

  @Override
  @SuppressWarnings("unchecked")
  public <T> void setProperty(Object prop, T value) {
    // Matches by identity against the descriptor constants. Unknown properties, the UUID and the
    // JSON bags are silently ignored.
    if (prop == NAME) { this.setName((String) value); }
    else if (prop == TYPE) { this.setType((AnimType) value); }
    else if (prop == TAGS) { this.setTags((Set<String>)value); }
    else if (prop == IDLE_CLIP) { this.setIdleClip((IdleAnimationClip) value); }
    else if (prop == MOVE_CLIPS) { this.setMoveClips((List<MoveAnimationClip>) value); }
    else if (prop == PIVOT_CLIPS) { this.setPivotClips((List<PivotAnimationClip>) value); }
    else if (prop == DIRECTION) { this.setDirections((Set<AnimDirection>)value); }
  }

  @Override
  public Object getProperty(Object prop) {
    // Anything other than the listed descriptors yields NOT_SUPPORTED.
    if (prop == NAME) { return getName(); }
    else if (prop == TYPE) { return getType(); }
    else if (prop == TAGS) { return getTags(); }
    else if (prop == IDLE_CLIP) { return getIdleClip(); }
    else if (prop == MOVE_CLIPS) { return getMoveClips(); }
    else if (prop == PIVOT_CLIPS) { return getPivotClips(); }
    else if (prop == DIRECTION) { return getDirections(); }
    else return NOT_SUPPORTED;
  }

  /**
   * Collects by reflection every public static descriptor declared in this class. NAME, declared
   * in NamedMerlinObj, is passed separately.
   */
  public static final PropertyDefs<Animation> PROPS =
    new PropertyDefs<>(Animation.class, List.of(),
                     IPropertySet.getAllDeclaredPublicStaticProps(Animation.class),
                     new Object[] {NAME});

  @Override
  public PropertyDefs<Animation> getAllLocalProperties() {
    return PROPS;
  }

  @Override
  public Set<Object> getPropTypes(int type) {
    // The type argument is ignored; every property is returned for any type.
    return PROPS.props();
  }

  // -- ISurrogate --

  public boolean surrogateEquals(Object obj) {
    if (obj == this) return true;
    if (obj == null || !obj.getClass().equals(this.getClass())) return false;

    Animation that = (Animation) obj;
    // Name and UUID are left out, but clip comparison goes through clip equals, which includes
    // clip UUIDs. Two otherwise identical animations therefore differ once generateUuids has run
    // on one of them. The JSON bags do take part here, unlike in clip equals.
    return this.d_animType == that.d_animType   
        && Objects.equals(this.d_tags, that.d_tags)
        && Objects.equals(this.d_idleClip, that.d_idleClip)
        && Objects.equals(this.d_moveClips, that.d_moveClips)
        && Objects.equals(this.d_pivotClips, that.d_pivotClips)
        && Objects.equals(this.d_directions, that.d_directions)
        && Objects.equals(this.d_extraFileProps, that.d_extraFileProps)
        && Objects.equals(this.d_extraAnimProps, that.d_extraAnimProps);
  }
}
