/*
 * Collects the name and starting content for a new animation: either an existing animation picked
 * through the Based On checkbox and combo, or a fresh type, tags, clip file and optional base-pose
 * file. The constructor builds the controls, links the fresh-animation fields and the pose row to
 * their checkboxes, and lays out the rows. When an initial clip file is passed in (the import
 * path), the clip field is prefilled and the Based On row is left out. getName returns the typed
 * name, and getBaseObject turns the dialog state into an Animation: the selected existing one, or
 * a new one whose clip settings come from the file fields.
 */
package merlin.gui;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimRetargetMode;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;
import merlin.gui.AnimationsPanel.FileChooserField;
import merlin.gui.AnimationsPanel.NameField;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;

/**
 * 
 * Dialog for creating a new animation.  This is more complicated
 * than just creating a name, as the user has to choose the type,
 * and fill out the appropriate clip field(s).  Note that we can base
 * the new animation on an existing one, as well as importing an animation
 * from an external clip file.
 *
 */
public class AnimationNewDlg extends guiDialog implements INewDlg<Animation> {
    private static final long serialVersionUID = 1L;

    private final NameField d_nameFld;
    private final guiCheckBox d_baseObjCheckBox;
    private final MerlinComboBox<Animation> d_baseCB;
    private final guiComboBox<AnimType> d_typeCB;
    private final StrTagsField d_tagsFld;
    private final FileChooserField d_clipFld;
    private final FileChooserField d_basePoseFld;
    /**
     * Decides the retarget mode in getBaseObject: ticked gives SELF, cleared gives OTHER and takes
     * the source from d_basePoseFld.
     */
    private final guiCheckBox d_animationHasBasePoseCB;

    public AnimationNewDlg(Window owner, MerlinData data, String title, String defaultName, Animation baseObj) {
        this(owner, data, title, defaultName, null, baseObj);
    }
    
    public AnimationNewDlg(Window owner, MerlinData data, String title, String defaultName, File initialClip, Animation baseObj) {
        super(owner, title, 9);
        
        d_nameFld = new NameField(defaultName);
        d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
        d_baseCB = new MerlinComboBox<>(data, Animation.class);
        // Offers every AnimType except PIVOT, each shown with its display name and description.
        d_typeCB = guiUtil.newCombo(s -> new Pair<>(s.displayName, s.description), Arrays.stream(AnimType.values()).filter(s->s!=AnimType.PIVOT).collect(Collectors.toList()));
        d_tagsFld = new StrTagsField();
        // Tags must be given: the field accepts neither an empty nor a null value.
        d_tagsFld.setEmptyAllowed(false);
        d_tagsFld.setNullAllowed(false);
        guiLabel lblClip = guiUtil.lblProp(AAnimationClip.FILE.name, AAnimationClip.FILE.desc);
        d_clipFld = AnimationsPanel.newClipField();
        guiLabel lblPose = guiUtil.lblProp(AAnimationClip.RETARGET_SOURCE.name, AAnimationClip.RETARGET_SOURCE.desc);
        d_basePoseFld = AnimationsPanel.newBasePoseField();
        guiLabel lblTags = guiUtil.lblProp(Animation.TAGS.name, Animation.TAGS.desc);
        d_animationHasBasePoseCB = AnimationsPanel.newAnimHasBasePoseCheckbox();
                
        // Import path: the clip field starts with the absolute path of the chosen file.
        if (initialClip != null) {
            d_clipFld.setSelectedFile(initialClip.getAbsolutePath());
        }
        
        // The base combo is linked to the Based On checkbox, and link2 with the flag true links
        // every control that describes a fresh animation to it. The pose label and field are also
        // linked to the base-pose checkbox.
        LinkStatus.link(d_baseObjCheckBox, d_baseCB);
        LinkStatus.link2(d_baseObjCheckBox, true, d_typeCB, lblTags, d_tagsFld, lblClip, d_clipFld, d_animationHasBasePoseCB, lblPose, d_basePoseFld);
        LinkStatus.link2(d_animationHasBasePoseCB, true, lblPose, d_basePoseFld);
        
        // An existing animation is preselected only when no clip is being imported.
        if (baseObj != null && initialClip == null) {
            d_baseObjCheckBox.setSelected(true);
            d_baseCB.setSelectedItem(baseObj);
        }
        
        GridBagHelper gbh = new GridBagHelper(getDialogPane());
        gbh.addRow(Intl.intl("Name:"), d_nameFld, 1.0d);
        // The Based On row appears only when no clip file was passed in, so an import always
        // describes a fresh animation.
        if (initialClip == null) {
            gbh.addRow(d_baseObjCheckBox, d_baseCB, 1.0d);
        }
        gbh.addRow(guiUtil.lblProp(
                Animation.TYPE.getDisplayName(), 
                Animation.TYPE.getDisplayDesc()), 
                d_typeCB, 1.0d);
        gbh.addRow(lblTags, d_tagsFld, 1.0d);
        gbh.addRow(lblClip, d_clipFld, 1.0d);
        gbh.addRow(d_animationHasBasePoseCB, 0);
        gbh.addRow(lblPose, d_basePoseFld, 1.0d);
        gbh.finalizeRows();
        
        // Clears the Based On checkbox after layout. The combo keeps any item selected above, so
        // ticking the box offers that animation.
        d_baseObjCheckBox.setSelected(false);
        d_baseObjCheckBox.requestFocusInWindow();
        d_nameFld.selectAll();
    }

    @Override
    public String getName() {
        return d_nameFld.getValue();
    }
    
    @Override
    public Animation getBaseObject() {
        // Ticked means the chosen existing animation is returned as is, and the type, tags and
        // file fields are ignored.
        if (d_baseObjCheckBox.isSelected()) {
            return d_baseCB.getSelectedItem();
        } else {
            Animation animation = new Animation();
            animation.setType(d_typeCB.getSelectedItem());
            animation.setTags(d_tagsFld.getValue());
            // Shared clip setup: the path always comes from the clip field, while the retarget
            // source is set only when the base-pose checkbox is cleared, i.e. in OTHER mode.
            Consumer<AAnimationClip> setClipProps = clip -> {
                clip.setPath(d_clipFld.getSelectedFile());
                clip.setRetargetMode(d_animationHasBasePoseCB.isSelected() ? AnimRetargetMode.SELF : AnimRetargetMode.OTHER);
                if (!d_animationHasBasePoseCB.isSelected())
                    clip.setRetargetSource(d_basePoseFld.getSelectedFile());
            };
            // Each type puts the clip in its own slot: IDLE fills the animation's existing idle
            // clip, while MOVE and PIVOT each get a one-element list holding a newly built clip.
            switch (animation.getType()) {
            case IDLE:
                setClipProps.accept(animation.getIdleClip());
                break;
            case MOVE:
                // A new move animation starts with the single direction FORWARD.
                animation.setDirections(Sets.fromArrayHS(AnimDirection.FORWARD));
                MoveAnimationClip moveClip = new MoveAnimationClip();
                setClipProps.accept(moveClip);
                // Default speeds in metres per second: natural speed 1.0, and top speed positive
                // infinity, so no upper limit is set.
                moveClip.setNaturalSpeed(new UnitDouble(1.0, SI.METER.divide(SI.SECOND)));
                moveClip.setTopSpeed(new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.divide(SI.SECOND)));
                animation.setMoveClips(List.of(moveClip));
                break;
            case PIVOT:
                // A pivot animation starts with the single direction RIGHT.
                animation.setDirections(Sets.fromArrayHS(AnimDirection.RIGHT));
                PivotAnimationClip pivotClip = new PivotAnimationClip();
                setClipProps.accept(pivotClip);
                animation.setPivotClips(List.of(pivotClip));
                break;
            }
            return animation;
        }
    }

}
