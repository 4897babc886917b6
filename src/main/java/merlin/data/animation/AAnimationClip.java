/*
 * Holds the settings shared by every kind of animation clip: source file path, start frame,
 * playback transform, retarget mode, base-pose file, a free-form JSON bag and a random UUID. The
 * static DisplayProp descriptors give each setting its default, label, help text and display
 * formatting. clone() copies each setting through its descriptor's clone hook. equals() compares
 * the UUID and the settings. Concrete clip kinds extend it through the protected constructor.
 */
package merlin.data.animation;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.UUID;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;

import thunderheadeng.units.UnitDouble;

/**
 * The abstract base class for an animation file.
 */
public abstract class AAnimationClip implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;
  
  /**
   * The file this clip refers to.
   */
  public static final DisplayProp<String> FILE =
      DisplayProps.build(1987994580, "", Intl.intl("Clip"),
            Intl.intl("The animation file that will be played."))
          .attrFormatValue(s -> Paths.get(s).getFileName().toString()).attrToProp();

  /**
   * The frame offset (to start at the legs together frame).
   */
  public static final DisplayProp<UnitDouble> FRAME_OFFSET =
      DisplayProps.build(355421375, UnitDouble.class, new UnitDouble(0, Unit.ONE),
            Intl.intl("Start Frame"), Intl.intl(
                "Remaps the specified frame as the first frame of the animation.\n" +
                "For walking animations, this should be the frame at which the\n" +
                "avatar's legs are together and the left leg is about to step forward."))
          .attrToProp();

  /**
   * The clone hook builds a fresh AnimationTransform from the current one, so a cloned clip never
   * holds the same transform reference as its source.
   */
  public static final DisplayProp<AnimationTransform> TRANSFORM =
      DisplayProps.build(75572467, AnimationTransform.class, new AnimationTransform(),
            Intl.intl("Transform"),
            Intl.intl("Transformation applied to this animation during playback."))
          .attrCloneValue(at -> new AnimationTransform(at)).attrToProp();

  /**
   * The display shows the enum's displayName rather than its constant name; the default SELF
   * matches the d_retargetMode field default.
   */
  public static final DisplayProp<AnimRetargetMode> RETARGET_MODE =
      DisplayProps.build(1097401916, AnimRetargetMode.class, AnimRetargetMode.SELF,
            Intl.intl("Retarget Mode"),
            Intl.intl("Defines how this animation will be retargeted to avatars."))
          .attrFormatValue(arm -> arm.displayName).attrToProp();

  /**
   * As with FILE, only the last path element is shown: a stored "/models/avatar.fbx" displays as
   * "avatar.fbx". The help text is passed through guiUtil.encodeToHtmlLabel before use.
   */
  public static final DisplayProp<String> RETARGET_SOURCE =
      DisplayProps.build(-1377799430, "", Intl.intl("Base Pose"), guiUtil.encodeToHtmlLabel(Intl
          .intl("Defines the file containing either a T-pose or A-pose for the animation's avatar.\n"
                + "Usually, this is a file containing the avatar itself. Some animation files may contain\n"
                + "both the animation and the base pose.")))
              .attrFormatValue(s -> Paths.get(s).getFileName().toString()).attrToProp();

  /**
   * A unique ID, used for identification.
   */
  private UUID d_uuid = UUID.randomUUID();

  /**
   * The path to the animation file.
   */
  private String d_path = "";

  /**
   * The frame offset
   */
  private UnitDouble d_frameOffset = new UnitDouble(0, Unit.ONE);

  /**
   * Transform applied to the clip during playback.
   */
  private AnimationTransform d_transform = new AnimationTransform();

  /**
   * Enum defining how this animation is to be retargeted to avatars.
   */
  private AnimRetargetMode d_retargetMode = AnimRetargetMode.SELF;

  /**
   * An associated base pose file for retargeting, if applicable.
   */
  private String d_retargetSource = "";

  /**
   * An object containing extra file properties.
   */
  private JSONObject d_extraProps = new JSONObject();

  /**
   * New clips start from the field defaults above, including a freshly generated UUID.
   */
  protected AAnimationClip() {}

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    // The runtime classes must match exactly, so clips of two different subclasses are never equal
    // even when every field matches.
    if (obj == null || !obj.getClass().equals(this.getClass())) return false;

    AAnimationClip that = (AAnimationClip) obj;
    // The UUID takes part, so two clips with identical settings but different UUIDs are unequal;
    // d_extraProps does not take part.
    return this.d_uuid.equals(that.d_uuid)
        && Objects.equals(this.d_path, that.d_path)
        && Objects.equals(this.d_frameOffset, that.d_frameOffset)
        && Objects.equals(this.d_transform, that.d_transform)
        && Objects.equals(this.d_retargetMode, that.d_retargetMode)
        && Objects.equals(this.d_retargetSource, that.d_retargetSource);
  }

  @Override
  public AAnimationClip clone() {
    try {
      // super.clone copies every field shallowly, so the clone keeps the same UUID and shares the
      // same d_extraProps object; the lines below replace the other settings through each
      // descriptor's clone hook.
      AAnimationClip newClip = (AAnimationClip) super.clone();
      newClip.d_path = FILE.cloneValue(this.d_path);
      newClip.d_frameOffset = FRAME_OFFSET.cloneValue(this.d_frameOffset);
      newClip.d_transform = TRANSFORM.cloneValue(this.d_transform);
      newClip.d_retargetMode = RETARGET_MODE.cloneValue(this.d_retargetMode);
      newClip.d_retargetSource = RETARGET_SOURCE.cloneValue(this.d_retargetSource);

      return newClip;
    } catch (CloneNotSupportedException e) {
      assert (false); // should never happen
    }

    // Reached only if the catch ran with assertions disabled, in which case callers receive null.
    return null;
  }

  public UUID getUuid() {
    return this.d_uuid;
  }

  public void setUuid(UUID uuid) {
    // Changing the UUID changes the result of equals, because equals compares it.
    this.d_uuid = uuid;
  }

  public String getPath() {
    return this.d_path;
  }

  public void setPath(String path) {
    this.d_path = path;
  }

  public UnitDouble getFrameOffset() {
    return this.d_frameOffset;
  }

  public void setFrameOffset(UnitDouble offset) {
    this.d_frameOffset = offset;
  }

  public AnimationTransform getTransform() {
    return this.d_transform;
  }

  public void setTransform(AnimationTransform transform) {
    this.d_transform = transform;
  }

  public AnimRetargetMode getRetargetMode() {
    return d_retargetMode;
  }

  public void setRetargetMode(AnimRetargetMode retargetMode) {
    this.d_retargetMode = retargetMode;
  }

  public String getRetargetSource() {
    return d_retargetSource;
  }

  public void setRetargetSource(String retargetSource) {
    this.d_retargetSource = retargetSource;
  }

  public JSONObject getExtraProps() {
    // Returns the live object, so changes made through it are seen by this clip and by any clone
    // that shares it.
    return d_extraProps;
  }

  public void setExtraProps(JSONObject extraProps) {
    this.d_extraProps = extraProps;
  }
}
