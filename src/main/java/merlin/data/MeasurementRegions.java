/*
 * Group container for measurement regions. Its element filter is built from the region class and
 * this group class, and newGroup creates groups of this same class, so nested groups stay uniform.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

public class MeasurementRegions extends Composite<MeasurementRegionObj>
{
  static final long serialVersionUID = 8002723276042209365L;

  public MeasurementRegions(String name)
  {
    super(name);
  }

  private final Predicate<ICompElement> FILTER = new TypeFilter(MeasurementRegionObj.class, MeasurementRegions.class);

  @Override
  public Predicate<ICompElement> getFilter()
  {
    return FILTER;
  }

  @Override
  public Composite<?> newGroup(String newName)
  {
    return new MeasurementRegions(newName);
  }

  @Override
  public String getNewGroupName()
  {
    return Intl.intl("Measurement Region Group");
  }
}
