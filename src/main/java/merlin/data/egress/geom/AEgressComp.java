/*
 * Holds the settings that egress components share: visibility, the enabled flag, color, opacity
 * and tags, on top of the name from NamedMerlinObj. The setters fire changedEvt only when the
 * value actually changes; setTags is the exception and always fires. The same fields can also be
 * reached through setProperty and getProperty, keyed by the PROP_TYPES entries. restoreFrom copies
 * them all back from the clone that getRestoreObj returns.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import merlin.data.AMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** this is a component of the egress objects */
public abstract class AEgressComp extends NamedMerlinObj
                                     implements Serializable,Cloneable,IEgressComp, IDirectDependent<MerlinData>,ISurrogate
{
   static final long serialVersionUID = 1L;

   /**
    * Lists the property keys that getProperty and setProperty answer. The static block then passes
    * ENABLED to markWrapperProps and registers tag dependencies on these same definitions.
    */
   public static final PropertyDefs<AEgressComp> PROP_TYPES = new PropertyDefs<>(AEgressComp.class, List.of(),
         MerlinData.VISIBILITY,NamedMerlinObj.NAME,MerlinData.COLOR,MerlinData.OPACITY,MerlinData.ENABLED,MerlinData.TAGS);
   static { PROP_TYPES.markWrapperProps(MerlinData.ENABLED);TagsUtil.registerTagsDependency(PROP_TYPES); }

   private boolean d_visible = true;
   private boolean d_enabled = true;
   /** null means default color.	 Else the color of this component */
   private Color d_color = null;
   /** 0 (none) to 1 (complete) */
   private float d_transparency = 0;

   /**
    * Starts as the shared empty set. setTags replaces the reference instead of editing the set,
    * and getTags hands out a read-only view.
    */
   private Set<Tag> d_tags = Collections.emptySet();

   public AEgressComp(String name) { super(name); }

   @Override
   public void restoreFrom(Object restoreObj)
   {
      // The argument is expected to come from getRestoreObj, which returns a clone of an
      // AEgressComp; any other type fails this cast.
      AEgressComp other=(AEgressComp)restoreObj;

      pauseUpdates();
      setName(other.getSetName());
      // Copies the raw visible flag rather than isVisible(), which would also fold in the enabled
      // state.
      setVisible(other.d_visible);
      setEnabled(other.isEnabled());
      setColor(other.getColor());
      setOpacity(other.getOpacity());
      setTags(other.getTags());
      resumeUpdates();
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      // Deserialization skips field initializers, so these defaults are set before
      // defaultReadObject. A stream that lacks these fields then leaves them true and empty
      // instead of false and null.
      d_enabled=true;
      d_tags = Collections.emptySet();
     in.defaultReadObject();
   }
   /** @return a clone holding a restore-able definition of the object */
   @Override  public Object getRestoreObj() { return clone(); }

   /** combines the super hash with the color and tags */
   private int surrogateHashCode() { return 31*(31* super.surrogateHashCodeHelper() + theUtil.hashCode(d_color)) + theUtil.hashCode(d_tags); }
   
   /**
    * Compares the name-level state through the superclass, then the tags and the color;
    * visibility, enabled and opacity play no part.
    */
   public boolean surrogateEquals(Object other) { return surrogateEqualsHelper(other); }
   
   @Override protected boolean surrogateEqualsHelper(Object other)
   {
      if (other==this)
         return true;
      if (!(other instanceof AEgressComp))
         return false;

      AEgressComp that=(AEgressComp)other;

      return super.surrogateEqualsHelper(that) && theUtil.surrogateSetsEqual(d_tags,that.d_tags) && Objects.equals(d_color,that.d_color);
   }

   @Override public Collection<Pair<IEgressComp,ConflictType>> getConflicts() { return Collections.EMPTY_LIST; }

   @Override public Color getColor() { return d_color; }
   /** null to use default color */
   @Override public void setColor(Color color)
   {
      if (!Objects.equals(d_color,color))
      {
		   d_color = color;
         changedEvt();
      }
   }
   /**
    * Stores the complement of opacity: setOpacity(0.75) keeps 0.25 in d_transparency, and
    * getOpacity returns 1 - 0.25 = 0.75. A value equal under theUtil.eq with tolerance 0.0 fires
    * no event.
    */
   @Override public void setOpacity(float v)
   {
      float newTransparency=1-v;
      if (theUtil.eq(newTransparency,d_transparency,0.0))
         return;

      d_transparency=newTransparency;
      changedEvt();
   }
   @Override public float getOpacity() { return 1-d_transparency; }

   @Override public boolean isEnabled() { return d_enabled; }
   public void setEnabled(boolean on) {
   if (on!=d_enabled)
   {
      d_enabled=on;
      // Enabling also changes isVisible, so visibility, topology and the general channel are
      // notified along with ENABLED.
      changedEvt(MerlinData.VISIBILITY,MerlinData.ENABLED,EventChannel.EVT_GENERAL,MerlinData.TOPOLOGY);
   }}

   private Set<Tag> getTags() { return Collections.unmodifiableSet(d_tags); }
   private void setTags(Set<Tag> tags) { d_tags=tags; changedEvt(); }

   /** get all connected objects for propagating enable/disable logic */
   public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData data,Supplier<MerlinDepSnapshot> snap_) { return Collections.emptyList(); }

   @Override public void setVisible(boolean on) {
      if (d_visible==on)
         return;
      d_visible=on;
      changedEvt(MerlinData.VISIBILITY);
   }
   /**
    * Reports visible only while both the component's own flag and the enabled flag are true.
    */
   @Override public boolean isVisible() { return d_visible && d_enabled; }

   @Override public <T> void setProperty(Object type, T val)
   {
      // Keys are matched by identity against the constants, and an unmatched key is ignored.
      // Values are cast without a check, so a wrong value type throws ClassCastException.
      if (type==MerlinData.VISIBILITY)    setVisible((Boolean)(val));
      if (type==MerlinData.ENABLED)     setEnabled((Boolean)(val));
      else if (type==NamedMerlinObj.NAME)   setName((String)val);
      else if (type==MerlinData.COLOR)  setColor((Color)val);
      else if (type==MerlinData.OPACITY) setOpacity(((IOpacity)val).getValue());
      else if (type==MerlinData.TAGS)   setTags((Set<Tag>)val);
   }

   @Override public Object getProperty(Object type) {
	   // Returns the combined isVisible result, so a disabled component reads false here even when
	   // its own flag is true.
	   if (type==MerlinData.VISIBILITY)    return isVisible();
	   if (type==MerlinData.ENABLED)    return isEnabled();
      if (type==NamedMerlinObj.NAME)          return getName();
      if (type==MerlinData.COLOR)         return getColor();
	   // Wraps opacity in an Opacity object, matching setProperty, which unwraps an IOpacity.
	   if (type==MerlinData.OPACITY)       return new Opacity(getOpacity());
      if (type==MerlinData.TAGS)          return getTags();
	   return NOT_SUPPORTED;
   }
   @Override public PropertyDefs<? extends AEgressComp> getAllLocalProperties() { return PROP_TYPES; }
   /**
    * aggregFlags is ignored; the full PROP_TYPES set is returned.
    */
   @Override public Set<Object> getPropTypes(int aggregFlags) { return PROP_TYPES.props(); }

   /** adds the dependencies of the object's property values to the list */
   public void takeDepSnapshot(DepList<MerlinData> full) { PROP_TYPES.takeDepSnapshot(this,full); }
}
