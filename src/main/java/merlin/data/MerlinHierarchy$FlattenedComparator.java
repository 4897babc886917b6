/*
 * Orders objects in a MerlinHierarchy by comparing their root-to-object paths from the top down.
 * At the first position where the paths differ, a Composite sorts before a non-Composite, then the
 * case-insensitive name decides. Remaining ties go to index in the shared parent Composite, or to
 * identity hash when there is none. When no position differs, directAncestorCompare decides from
 * the descent relation.
 */
package merlin.data;

import java.util.Comparator;
import java.util.Objects;

import merlin.util.MerlinUtil;

public class MerlinHierarchy$FlattenedComparator<T extends IMerlinObj> implements Comparator<T>
{
  private final MerlinHierarchy d_hierarchy;

  public MerlinHierarchy$FlattenedComparator(MerlinHierarchy hierarchy)
  {
    d_hierarchy = hierarchy;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int compare(T obj1, T obj2)
  {
    // Two equal objects, including two nulls, compare as 0; a lone null sorts first.
    if(Objects.equals(obj1, obj2))
      return 0;
    
    //Handle nulls
    if(obj1 == null)
      return -1;
    if(obj2 == null)
      return 1;
    
    Object[] path1 = d_hierarchy.getPath(obj1);
    Object[] path2 = d_hierarchy.getPath(obj2);
    
    //Check each item on the path, starting from the top
    int pathEnd = Math.min(path1.length, path2.length);
    for(int i=0; i<pathEnd; i++)
    {
      if(path1[i] != path2[i])
      {
        // The parent's index can break ties only when the shared parent at i-1 is a Composite; at
        // i == 0 there is no shared parent.
        if(i == 0 || !(path1[i-1] instanceof Composite))
          return commonParentCompare((T)path1[i], (T)path2[i], null);
        else
          return commonParentCompare((T)path1[i], (T)path2[i], (Composite<? super T>)path1[i-1]);
      }
    }
    
    return directAncestorCompare(obj1, obj2);
  }
  
  private static final boolean assertionsOff = !MerlinHierarchy.class.desiredAssertionStatus();
  
  /**
   * One object directly owns the other?
   */
  private int directAncestorCompare(T obj1, T obj2)
  {
    // An object that isDescendent reports as descending from the other sorts first.
    if(d_hierarchy.isDescendent(obj1, obj2))
      return -1;
    else if(d_hierarchy.isDescendent(obj2, obj1))
      return 1;
    else
    {
      assert assertionsOff;
      // Reached when neither object descends from the other, yet their paths never differed. With
      // assertions enabled for MerlinHierarchy, the assert above throws; otherwise identity hash
      // gives an arbitrary but consistent order.
      return Integer.compare(System.identityHashCode(obj1), System.identityHashCode(obj2));
    }
  }
    
  /**
   * One object is already different from the other
   */
  @SuppressWarnings("unchecked")
  private int commonParentCompare(T obj1, T obj2, Composite<? super T> comp)
  {
    // A Composite sorts ahead of a plain object: 1 is returned when only obj2 is a Composite.
    if(!(obj1 instanceof Composite) && obj2 instanceof Composite)
      return 1;
    else if(obj1 instanceof Composite && !(obj2 instanceof Composite))
      return -1;
    else
    {
      //Order by name
      int result = MerlinUtil.getName(obj1).compareToIgnoreCase(MerlinUtil.getName(obj2));
      
      if(result != 0)
        return result;
      
      if(comp == null)
      {
        //Order arbitrarily
        return Integer.compare(System.identityHashCode(obj1),System.identityHashCode(obj2));
      }
      else
      {
        //Order by common composite index
        return Integer.compare(comp.indexOf((ICompElement) obj1),comp.indexOf((ICompElement) obj2));
      }
    }
  }
}
