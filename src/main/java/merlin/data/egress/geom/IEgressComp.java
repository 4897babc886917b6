/*
 * Declares the shared contract of egress model components: display color and opacity, connectors,
 * conflicts with other components, an enabled flag, a test point (astarGetTestPoint) and occupant
 * tags. It also defines the property keys for occupant tags and refuge areas.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.TypedProps;
import merlin.data.tag.Tag;
import merlin.io.inferno.IInfernoComp;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.theUtil;

public interface IEgressComp extends IEgressObj, IInfernoComp {

  /**
   * Model identifiers: 0 and 1 for non-boundary and boundary components, and values from 100
   * upward for custom ones.
   */
  public static final int MODELID_NON_BOUNDARY = 0;
  public static final int MODELID_BOUNDARY = 1;
  public static final int MODELID_CUSTOM_BEGIN = 100;

  /**
   * Occupant tags default to an empty set. PREDEFINED_OCC_TAGS holds predefined string tags, and
   * CUSTOM_OCC_TAGS holds user-defined Tag objects.
   */
  public static final IPropertySet.Prop<Set<String>> OCC_TAGS = new IPropertySet.Prop<Set<String>>(
      "IEgressOccupiable.Tags",
      Collections.<String> emptySet());

  public static final TypedProp<Set<String>> PREDEFINED_OCC_TAGS =
      TypedProps.<Set<String>> buildGeneric("IEgressOccupiable.PredefTags", Set.class, DisplayProps.emptySet(String.class))
          .attrToProp();

  public static final DisplayProp<Boolean> REFUGE_AREA = DisplayProps
      .build("IEgressOccupiable.RefugeArea", false, Intl.intl("Refuge Area"),
          Intl.intl("Specifies whether the component is considered a refuge area."))
      .attrMarkScenarioSupported()
      .attrToProp();

  /**
   * Its description gives the timing: doors apply the tags on crossing, while other components
   * apply them on entry and remove them on exit.
   */
  public static final IPropertySet.Prop<Set<Tag>> CUSTOM_OCC_TAGS = DisplayProps
      .<Set<Tag>> buildGeneric("IEgressOccupiable.CustomTags", Set.class, theUtil.emptySet(Tag.class),
          Intl.intl("Occupant Tags"),
          "<html>"
              + Intl.intl("Tags that are applied to occupants when they use the component.<br>For doors, the tags are applied when the occupant crosses the door. For <br>other components, the tags are applied when the occupant enters the space<br>and removed when the occupant exits the space."))
      .attrMarkScenarioSupported()
      .attrToProp();

  /**
   * Kinds of conflict paired with each conflicting component in getConflicts.
   */
  public enum ConflictType {
    EDGE,
    NON_MANIFOLD;
  }

  public Color getColor();

  public void setColor(Color color);

  public float getOpacity();

  public void setOpacity(float opacity);

  /**
   * Adds this component's connectors to the caller's collection instead of returning a new one.
   */
  public void getConnectors(Collection<? super IEgressConnector> out);

  public Collection<Pair<IEgressComp, ConflictType>> getConflicts();

  public boolean isEnabled();

  public Point3d astarGetTestPoint();

  public Set<String> getOccTags();

}
