/*
 * Keeps a GeomLocator current for arbitrary displayable geometry by deferring add and update calls
 * in a dirty set. getLocator flushes that set before returning the locator, while getBounds reads
 * the locator without flushing.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Set;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

public class GeomLocation
{
  private final GeomLocator d_locator;
  
  private Set<IDisplayableGeomSrc> d_dirtyGeom;
  
  public GeomLocation(final MerlinData data)
  {
    d_locator = new GeomLocator(data);
    clearDirty();
  }
  
  private void clearDirty()
  {
    d_dirtyGeom = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
  }
  
  public AABox getBounds()
  {
    return d_locator.getBounds();
  }
  
  public void add(final IDisplayableGeomSrc src)
  {
    d_dirtyGeom.add(src);
  }
  
  public void remove(final IDisplayableGeomSrc src)
  {
    d_locator.remove(src);
    // Removal reaches the locator immediately, and clearing the dirty entry stops a later flush
    // from re-inserting it.
    d_dirtyGeom.remove(src);
  }
  
  public void update(final IDisplayableGeomSrc src)
  {
    d_dirtyGeom.add(src);
  }
  
  public GeomLocator getLocator()
  {
    updateDirty();
    return d_locator;
  }
  
  public synchronized void updateDirty()
  {
    if (d_dirtyGeom.isEmpty()) return;
    // Copy and reset the dirty set before updating the locator.
    final ArrayList<IDisplayableGeomSrc> l = new ArrayList<IDisplayableGeomSrc>(d_dirtyGeom);
    // Sources marked dirty while the loop runs land in the new set and wait for the next flush.
    clearDirty();
    for (int i = 0, s = l.size(); i < s; i++)
      d_locator.update(l.get(i));
  }
}
