package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.property.Function1dProp;
import merlin.data.property.IDisplayProp;
import merlin.data.tag.TagsUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * The editor pane for building Occmodel Profiles for use with the Merlin simulation engine.
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile> {
	//ID for serialization
	private static final long serialVersionUID = 1L;
	
	//Properties:
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final StrTagsField d_tags;
	private final AvatarEditor d_model;
	private final ColorButton d_colorBtn;
	private final ProfilesPanel$CharPanel d_propsPnl;
	private final ProfilesPanel$MovementPanel d_behaviorPnl;
	private final ProfilesPanel$RestrictionsPanel d_restrictionsPnl;
	private final ProfilesPanel$DoorChoicePanel d_doorChoicePnl;
	private final ProfilesPanel$AnimationPanel d_animPnl;
	private final ProfilesPanel$OutputPanel d_outputPnl;
	private final ProfilesPanel$AdvancedPanel d_advancedPnl;
	
	//Other variables:
	private OccProfile d_dataObj; //The data object being edited
	
	/**
	 * Builds the read-only header fields and the seven property tabs; each tab owns its own set of
	 * profile properties.
	 */
	public ProfilesPanel(Window owner) {
		//Initialize main panel
		setLayout(new GridBagLayout());
		MerlinData data = MerlinApp.getApp().getData();
		
		//Initialize properties
		d_name = new guiTextField();
		// The name is shown but never written back: commitProfile does not set PROP_NAME.
		d_name.setEditable(false);
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);
		d_tags = new StrTagsField();
		d_colorBtn = new ColorButton(1);
		d_model = new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT);
		// Choosing a different model only marks the panel modified; the profile changes on commit.
		d_model.addValueListener(e -> setModified(true));
		
		//Initialize editing panels
		Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
		d_propsPnl = new ProfilesPanel$CharPanel(data);
		d_propsPnl.setBorder(border);
		d_behaviorPnl = new ProfilesPanel$MovementPanel(data);
		d_behaviorPnl.setBorder(border);
		d_restrictionsPnl = new ProfilesPanel$RestrictionsPanel(data);
		d_restrictionsPnl.setBorder(border);
		d_advancedPnl = new ProfilesPanel$AdvancedPanel(data);
		d_advancedPnl.setBorder(border);
		d_doorChoicePnl = new ProfilesPanel$DoorChoicePanel(data);
		d_doorChoicePnl.setBorder(border);
		d_animPnl = new ProfilesPanel$AnimationPanel(data);
		d_animPnl.setBorder(border);
		d_outputPnl = new ProfilesPanel$OutputPanel(data);
		d_outputPnl.setBorder(border);
		
		/* TAB PANEL: Hold all of the property editing panels */
		JTabbedPane tabsPane = new JTabbedPane();
		
		// Tab order sets only the display order. init and commit visit the panels in a different
		// order, which works because each panel reads and writes its own properties.
		tabsPane.addTab(ProfilesPanel$CharPanel.TITLE, d_propsPnl);
		tabsPane.addTab(ProfilesPanel$MovementPanel.TITLE, d_behaviorPnl);
		tabsPane.addTab(ProfilesPanel$RestrictionsPanel.TITLE, d_restrictionsPnl);
		tabsPane.addTab(ProfilesPanel$DoorChoicePanel.TITLE, d_doorChoicePnl);
		tabsPane.addTab(ProfilesPanel$AnimationPanel.TITLE, d_animPnl);
		tabsPane.addTab(ProfilesPanel$OutputPanel.TITLE, d_outputPnl);
		tabsPane.addTab(ProfilesPanel$AdvancedPanel.TITLE, d_advancedPnl);
		
		/* MAIN PANEL */
		//Initialize
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill]"));
		add(lbl(OccProfile.PROP_NAME));
		add(d_name);
		add(lbl(OccProfile.PROP_DESC));
		add(d_desc);
		add(lbl(OccProfile.PROP_TAGS));
		add(d_tags);
		add(lbl(OccProfile.PROP_OCCMODEL));
		add(d_model, "height 25::");
		add(lbl(OccProfile.PROP_COLOR));
		add(d_colorBtn, "grow 0");
		add(tabsPane, "span, pushy, grow");
	}
	
	/*----METHODS----*/
	
	/**
	 * Returns the given profile unchanged.
	 */
	@Override
	public OccProfile preview(OccProfile profile) {
		return profile;
	}
	
	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
	
	/**
	 * A null profile leaves every field and d_dataObj as they were, but the modified flag is still
	 * cleared.
	 */
	@Override
	public void init(OccProfile data) {
		//If the object exists, set the fields with the values:
		if(data != null) {
			//Lock the data for reading
			try(MerlinData.ReadLock lock = MerlinApp.getApp().getData().lockRead()) {
				//Set fields
				d_dataObj = data;
				// The read lock is held while every sub-panel loads, so all tabs see the profile
				// in one state.
				d_name.setText(data.getProperty(OccProfile.PROP_NAME));
				d_desc.setText(data.getProperty(OccProfile.PROP_DESC));
				d_tags.setTypedValue(TagsUtil.tagsAsStrings(data.getProperty(OccProfile.PROP_TAGS)));
				
				// The color is stored as three floats from 0 to 1. Alpha is fixed at 1, and
				// java.awt.Color rejects components outside 0..1.
				Point3f pt = data.getProperty(OccProfile.PROP_COLOR);
				d_colorBtn.setColor(new Color(pt.x, pt.y, pt.z, 1));
				d_model.setValue(Property.of(data.getProperty(OccProfile.PROP_OCCMODEL)));
				
				//Set the properties for all of the sub-panels
				d_propsPnl.init(data);
				d_behaviorPnl.init(data);
				d_restrictionsPnl.init(data);
				d_advancedPnl.init(data);
				d_outputPnl.init(data);
				d_doorChoicePnl.init(data);
				d_animPnl.init(data);
			}
		}
		
		//Done
		setModified(false);
		repaint();
	}
	
	/**
	 * Commits the UI values to the given profile. Undo entries and tags are only created on a full commit;
	 * otherwise this serves as a preview, as used by {@link #getChanges(OccProfile)}.
	 */
	@SuppressWarnings("resource")
	final void commitProfile(MerlinData data, OccProfile profile, boolean fullCommit) {
		// A null profile makes this a no-op, so no undo entry is created.
		if(profile == null) return;
		
		// The restore entry must be recorded before any property is changed, so undo brings back
		// the prior values.
		if(fullCommit)
			Undo.insertUndoEntry_restore(data, profile);
		
		//Commit our data into the profile
		profile.setIfNotDefault(OccProfile.PROP_DESC, d_desc.getText());
		// The 0-255 channels are scaled to 0..1 (for example, 255 gives 1.0 and 128 gives about
		// 0.502); alpha is dropped.
		Color color = d_colorBtn.getColor();
		profile.setIfNotDefault(OccProfile.PROP_COLOR, new Point3f(color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f));
		profile.setIfNotDefault(OccProfile.PROP_OCCMODEL, d_model.getValue().get());
		//The tags must be handled different whether they're being committed (full) or previewed
		if(fullCommit) {
			// Only a full commit reaches this point, and getOrCreateTags needs the scenario data.
			// A preview passes null data, so getChanges compares tags on its own.
			assert data != null;
			profile.setIfNotDefault(OccProfile.PROP_TAGS, TagsUtil.getOrCreateTags(d_tags.getValue(), data));
		}
		
		//Commit from our sub-panels
		d_propsPnl.commit(profile, fullCommit);
		d_behaviorPnl.commit(profile, fullCommit);
		d_restrictionsPnl.commit(profile, fullCommit);
		// This is the only sub-panel that receives the scenario data, which it needs for the
		// social-distance filter.
		d_advancedPnl.commit(data, profile, fullCommit);
		d_outputPnl.commit(profile, fullCommit);
		d_doorChoicePnl.commit(profile, fullCommit);
		d_animPnl.commit(profile, fullCommit);
	}
	
	/**
	 * Commits run through UIHook under the write lock. Undo.begin/end turn every property change
	 * into one "Edit Profile" step. The same instance is returned, and the modified flag is
	 * cleared even for null.
	 */
	@SuppressWarnings("resource")
	@Override
	public OccProfile commit(OccProfile profile) {
		if(profile != null) {
			//Perform action through the UI hook mechanism
			UIHook.run(this, "ProfilesPanel.commit", new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData data) {
					try(MerlinData.WriteLock lock = data.lockWrite()) {
						//Undo support
						Undo.begin(Intl.intl("Edit Profile"));
						//Commit changes
						commitProfile(data, profile, true);
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			}, 0);
		}
		
		//Done
		setModified(false);
		
		return profile;
	}
	
	/**
	 * Returns a collection of Property objects that have been changed in the current commit UI in this pane.
	 * <p>The {@code profile} is not modified.
	 * @param profile This occupant profile's values will be compared against those in the UI
	 * @return The UI properties that belong to this occupant profile, which have changed from the occupant profile passed as an argument.
	 */
	public Collection<IDisplayProp> getChanges(OccProfile profile) {
		//Commit the UI values to a copy of the profile
		OccProfile preview = profile.clone();
		// Null data with fullCommit false means no undo entry and no tag creation, so only the
		// clone changes.
		commitProfile(null, preview, false);
		//Go through all values and find changes:
		Collection<IDisplayProp> changed = new ArrayList<>();
		// Tags are compared as string lists, because the preview never receives tag objects.
		if(!d_tags.getValue().equals(TagsUtil.tagsAsStrings(profile.getProperty(OccProfile.PROP_TAGS))))
			changed.add(OccProfile.PROP_TAGS);//Check tags
		// A property is reported only if its preview value differs from the original and it can be
		// displayed.
		for(Object prop : preview.getPropTypes(0)) {
			if(prop instanceof IPropertySet.Prop<?> ) {
				IPropertySet.Prop<?> p = (IPropertySet.Prop<?>)prop;
				if(!Objects.equals(preview.getProperty(p), profile.getProperty(p))) {
					//Ensure the property is displayable
					assert(p instanceof IDisplayProp);
					if(p instanceof IDisplayProp) {
						changed.add((IDisplayProp)p);
					}
				}
			}
		}
		
		return changed;
	}
	
	/*----STATIC METHODS----*/
	
	/**
	 * Displays a dialog asking if the user wants to reset the properties on the panel, and returns whether they responded 'Yes'.
	 */
	public static boolean checkReset(Component parent, String propertyGroup) {
		// The dialog is owned by the window that contains parent. The HTML wrapper lets %s appear
		// in bold.
		int ret = JOptionPane.showConfirmDialog(
				SwingUtilities.getWindowAncestor(parent), 
				String.format(
						"<html>"
						+ Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?")
						+ "</html>", propertyGroup
				), 
				Intl.intl("Confirm Reset"), 
				JOptionPane.YES_NO_OPTION
		);
		return (ret == JOptionPane.YES_OPTION);
	}
	
	/**
	 * Builds the speed selector. Each curve entry edits only PROP_MAXVEL; the last entry opens the
	 * full advanced speed editor.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	static IValEditor<OccProfile> newSpeedEditor() {
		//Define an "default settings" test, which is used for identifying any fields that have been edited in the advanced settings:
		Predicate<OccProfile> defaultSettings = p -> {
			// Despite its name, this is true when any advanced speed property other than
			// PROP_MAXVEL differs from its default.
			return ADVANCED_SPEED_PROPS.stream().anyMatch(prop -> (prop != OccProfile.PROP_MAXVEL && !Objects.equals(p.getProperty(prop), prop.defVal)));
		};
		//Copy all entries from the curve editor:
		Collection origEntries = VerboseCurveEditor.getEntries(5, 15, false, UnitDoubleVR.above(0, SIUS.unit(5), true));
		List<MultiValEditor.Entry<OccProfile, OccProfile>> entries = new ArrayList<>();
		for(MultiValEditor.Entry entry : (Collection<MultiValEditor.Entry>) origEntries) {
			entries.add(new MultiValEditor.Entry<OccProfile, OccProfile>(
					entry.key, entry.tooltip, new ProfilesPanel$ProfileSpeedEditor(entry.editor), 
					p -> {
						if(p == null || defaultSettings.test(p)) return false; //No field should be active if advanced properties have been edited
						ICurve c = p.getProperty(OccProfile.PROP_MAXVEL);
						// An entry is active only if the stored curve has the editor's type and
						// passes the entry's filter.
						return (entry.editor.getType().isInstance(c) && entry.filter.test(c));
					}, 
					entry.init, 
					o -> {
						//Need to apply the converter itself:
						OccProfile p = new OccProfile();
						ICurve c = (ICurve)entry.converter.apply((ICurve)o.getProperty(OccProfile.PROP_MAXVEL));
						p.setProperty(OccProfile.PROP_MAXVEL, c);
						return p;
					}
			));
		}
		//Add the advanced button:
		PopupValEditor<OccProfile> pve = new PopupValEditor<>(PopupValEditor.Mode.BUTTON, OccProfile.class, 
				Intl.intl("Advanced Speed Properties"), 
				() -> new ProfilesPanel$AdvancedSpeedEditor(), 
				o -> ProfilesPanel$AdvancedSpeedEditor.format(o)
		);
		// The Advanced entry accepts any non-null profile and passes it through unchanged.
		entries.add(new MultiValEditor.Entry<OccProfile, OccProfile>(Intl.intl("Advanced"), 
				"<html>" + Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>and ramp and stair speeds."), 
				pve, p -> (p != null), 
				() -> pve.editValue(), 
				p -> p
		));
		//Inject our new entries into a multi-editor:
		return new MultiValEditor<OccProfile>(OccProfile.class, entries, false);
	}
	
	/**
	 * CharPanel copies exactly these properties into and out of the speed editor. Anything removed
	 * here stops round-tripping through that editor.
	 */
	static List<IPropertySet.Prop<?>> ADVANCED_SPEED_PROPS = Arrays.asList(
			OccProfile.PROP_MAXVEL,
			OccProfile.PROP_FUNDAMENTAL,
			OccProfile.PROP_STAIR_SPEED_UP,
			OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
			OccProfile.PROP_STAIR_SPEED_DOWN,
			OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
			OccProfile.PROP_RAMP_SPEED_UP,
			OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
			OccProfile.PROP_RAMP_SPEED_DOWN,
			OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN
	);
	
	static guiLabel newLabel(Function1dProp prop) {
		// For example, desc "Speed" gives the label "Speed:". A tooltip is set only when longDesc
		// is non-null.
		guiLabel lbl = new guiLabel(prop.desc + ":");
		if(prop.longDesc != null) lbl.setToolTipText(prop.longDesc);
		return lbl;
	}
	
	static <T> IUrn<T> toUrn(T o) {
		return new Urn<T>(o);
	}
	
	/**
	 * The label reads the profile through obj each time, so it follows whatever profile is loaded
	 * later. Editor changes mark parent modified, and the info is both handed to adder and
	 * returned.
	 */
	static <T> ProfilesPanel$EditorInfo<T> addProp(MerlinData data, guiPanel parent, GridBagHelper gbh, Consumer<? super ProfilesPanel$EditorInfo<T>> adder, IProfileProp<?, T> prop, Supplier<? extends ICompElement> obj) {
		//Create label and editor; parent is notified of changes from latter.
		guiUtil.ScenarioComp<?> lbl = guiUtil.newScenarioLbl(obj, prop);
		IValEditor<T> ed = prop.newValueEditor(data, false).get();
		ed.addValueListener(e -> parent.setModified(true));
		//Add to layout
		gbh.addRow(lbl, ed.getComponent(), 1.0);
		//Save editor, return
		ProfilesPanel$EditorInfo<T> info = new ProfilesPanel$EditorInfo<>(prop, ed);
		adder.accept(info);
		return info;
	}
	
	/*----LABEL HELPERS----*/
	
	private guiUtil.ScenarioComp<guiLabel> lbl(IDisplayProp<?> value) {return guiUtil.newScenarioLbl(() -> d_dataObj, value);}
}
