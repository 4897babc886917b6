/*
 * Indexes displayable geometry for spatial queries: sources with finite bounds go into an R-tree
 * keyed by their bounding box, and sources with null or infinite bounds go into an
 * insertion-ordered identity set. find searches the tree with the caller's box test, then reports
 * every infinite source as INTERSECTS without testing it. Option bits decide whether invisible or
 * disabled sources are filtered out and whether the tree is skipped. update is remove followed by
 * add, so a source whose bounds become infinite or finite moves to the other structure.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * Maintains geometry lookup data structures.
 */
public class GeomLocator
{
  /** Include geometry that is not visible */
  public static final int INCLUDE_INVISIBLE = 1;
  /** Include disabled geometry */
  public static final int INCLUDE_DISABLED = 1 << 1;
  /** Skip finite geometry */
  public static final int EXCLUDE_FINITE = 1 << 2;
  
  private final MerlinData d_data;
  
  private final RTree<IDisplayableGeomSrc> d_finite;
  private final Set<IDisplayableGeomSrc> d_infinite;
  
  public GeomLocator(final MerlinData data)
  {
    d_data = data;
    d_finite = new RTree<IDisplayableGeomSrc>(2, 16);
    d_infinite = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
  }
  
  public AABox getBounds()
  {
    return d_finite.getBoundingBox();
  }
  
  public void pauseCondensing()
  {
    d_finite.pauseCondensing();
  }
  
  public void resumeCondensing()
  {
    d_finite.resumeCondensing();
  }
  
  public void add(final IDisplayableGeomSrc src)
  {
    final AABox bnds = src.getBounds();
    // A source without bounds is treated like one with infinite bounds, so it matches every
    // search.
    if ((bnds == null) || bnds.isInfinite())
    {
      d_infinite.add(src);
    }
    else
    {
      d_finite.insert(bnds, src);
    }
  }
  
  public void add(final Collection<? extends IDisplayableGeomSrc> c)
  {
    for (final IDisplayableGeomSrc src : c)
      add(src);
  }
  
  /**
   * @return false if geom was in neither structure.
   */
  public boolean remove(final IDisplayableGeomSrc src)
  {
    pauseCondensing();
    boolean removed = true;
    // The infinite set is checked first, and the tree is searched only when the source was not
    // there.
    if (!d_infinite.remove(src))
    {
      removed = d_finite.remove(src);
    }
    resumeCondensing();
    return removed;
  }
  
  public boolean remove(final Collection<? extends IDisplayableGeomSrc> c)
  {
    pauseCondensing();
    boolean removed = true;
    // Continues after a miss; the result is false if any source was absent, and true for an empty
    // collection.
    for (final IDisplayableGeomSrc src : c)
      if (!remove(src)) removed = false; 
    resumeCondensing();
    return removed;
  }
  
  public void update(final IDisplayableGeomSrc src)
  {
    // Could be smarter about insertion, but this is simplest approach
    remove(src);
    // A failed remove is ignored, so updating a source that was never added simply adds it.
    add(src);
  }
  
  public void find(final ITest<AABox> test, final IResult<? super IDisplayableGeomSrc> result, final int options)
  {
    // EXCLUDE_FINITE skips only the tree; infinite geometry is still reported.
    if ((options & EXCLUDE_FINITE) == 0)
    {
      // First find in rtree (finite geom), then infinite
      find(test, result, d_finite, options);
    }
    find(result, d_infinite, options);
  }
  
  public <T extends IDisplayableGeomSrc> Collection<T> find(final ITest<AABox> test, final Class<T> cls, final int options)
  {
    return find(test, cls, Predicates.alwaysTrue(), options);
  }
  
  public <T extends IDisplayableGeomSrc> void find(final ITest<AABox> test, final Class<T> cls, final int options, final Consumer<T> action)
  {
    find(test, cls, Predicates.alwaysTrue(), options, action);
  }

  public <T extends IDisplayableGeomSrc> Collection<T> find(final ITest<AABox> test, final Class<T> cls, final Predicate<T> filter, final int options)
  {
    final ArrayList<T> results = new ArrayList<T>();
    // Collects matches through the Consumer overload, in the order they are reported.
    find(test, cls, filter, options, results::add);
    return results;
  }

  public <T extends IDisplayableGeomSrc> void find(final ITest<AABox> test, final Class<T> cls, final Predicate<T> filter, final int options, final Consumer<T> action)
  {
    find(test, (src, c) -> {
      // The class check runs first, so the filter only ever receives instances of T.
      if (cls.isInstance(src) && filter.test(cls.cast(src)))
        action.accept(cls.cast(src));
    }, options);
  }
  
  private void find(final ITest<AABox> test,
                    final IResult<? super IDisplayableGeomSrc> result,
                    final RTree<IDisplayableGeomSrc> search,
                    final int options)
  {
    IResult<? super IDisplayableGeomSrc> r = result;
    // A filtering wrapper is built only when at least one of the two include flags is missing;
    // with both set, results pass straight through.
    if (((options & INCLUDE_INVISIBLE) == 0) || ((options & INCLUDE_DISABLED) == 0))
    {
      r = new IResult<IDisplayableGeomSrc>()
      {
        @Override
        public void mark(final IDisplayableGeomSrc src, final Containment c)
        {
          if (((options & INCLUDE_INVISIBLE) == 0) && !isVisible(src)) return;
          if (((options & INCLUDE_DISABLED) == 0) && !isEnabled(src)) return;
          result.mark(src, c);
        }
      };
    }
    search.find(test, r);
  }
  
  private void find(final IResult<? super IDisplayableGeomSrc> result,
                    final Set<IDisplayableGeomSrc> coll,
                    final int options)
  {
    // No test is applied to infinite geometry, since its bounds match any search.
    for (final IDisplayableGeomSrc src : coll)
    {
      if (((options & INCLUDE_INVISIBLE) == 0) && !isVisible(src)) continue;
      if (((options & INCLUDE_DISABLED) == 0) && !isEnabled(src)) continue;
      result.mark(src, Containment.INTERSECTS);
    }
  }
  
  final boolean isVisible(final IDisplayableGeomSrc src)
  {
    return d_data.isVisible(src);
  }
  
  protected boolean isEnabled(final IDisplayableGeomSrc src)
  {
    if (src instanceof ICompElement)
    {
      final Object o = ((ICompElement) src).getProperty(MerlinData.ENABLED);
      // A missing or non-Boolean ENABLED property counts as enabled, as does any source that is
      // not an ICompElement.
      return (o instanceof Boolean) ? ((Boolean) o).booleanValue() : true;
    }
    return true;
  }
  
  public void reset()
  {
    // Both structures are cleared, so no geometry is reported after a reset.
    d_finite.clear();
    d_infinite.clear();
  }
}
