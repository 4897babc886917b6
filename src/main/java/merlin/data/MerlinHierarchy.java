/*
 * Records parent-child links between arbitrary objects in two identity maps kept in step: child to
 * parent, and parent to an insertion-ordered identity set of children. Adding a child that has
 * another parent detaches it first, so each object has at most one parent. Removing a parent's
 * last child drops that parent's entry. Navigation queries are delegated to Hierarchy helpers that
 * walk upward through getParent, while findExistingGroup walks downward, matching group names
 * along a path.
 */
package merlin.data;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import merlin.util.Hierarchy;
import merlin.util.MerlinUtil;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/** 
 * Maintains the MERLIN object hierarchy
 */
public class MerlinHierarchy implements Serializable
{
  public static final long serialVersionUID = 1;
  
  /**
   * Identity maps are used, so two equal but distinct objects count as separate nodes.
   */
  private final Map<Object,Object> d_childParentMap = new IdentityHashMap<>();
  private final Map<Object, Set<Object>> d_parentChildMap = new IdentityHashMap<>();
  
  public boolean addToHierarchy(Object parent, Object child)
  {
    //Does it belong to another parent?
    Object currentParent = d_childParentMap.get(child);
    // Re-adding under the same parent changes nothing. A child with no entry paired with a null
    // parent also returns here, so null parents are never stored.
    if(currentParent == parent)
      return true;
    
    if(currentParent != null)
      removeFromHierarchy(child);
    d_childParentMap.put(child, parent);
    
    //Add children
    Set<Object> children = d_parentChildMap.get(parent);
    
    if(children == null)
    {
      children = new LinkedIdentityHashSet<>();
      d_parentChildMap.put(parent, children);
    }
    
    children.add(child);
    
    // Always true; there is no failing path.
    return true;
  }
  
  public boolean addAllToHierarchy(Object parent, Collection<?> children)
  {
    // Since addToHierarchy always returns true, this also always returns true.
    boolean changes = true;
    
    //Add children
    for(Object child : children)
    {
      if(!addToHierarchy(parent, child))
        changes = false;
    }
    
    return changes;
  }
  
  public boolean removeFromHierarchy(Object child)
  {
    Object parent = d_childParentMap.remove(child);
    // An unknown child changes nothing and reports false.
    if(parent == null)
      return false;
    Set<Object> children = d_parentChildMap.get(parent);
    assert children!=null;
    boolean removed = children.remove(child);
    assert removed;
    // An empty child set is removed, so getChildren falls back to the shared empty set.
    if(children.isEmpty())
      d_parentChildMap.remove(parent);
    return true;
  }
  
  public boolean removeAllFromHierarchy(Collection<?> children)
  {
    // False when any child had no parent, though every remaining child is still processed.
    boolean changes = true;
    
    //Remove children
    for(Object child : children)
    {
      if(!removeFromHierarchy(child))
        changes = false;
    }
    
    return changes;
  }
  
  public <T> Iterator<T> iterateParents(Class<T> clazz, Object object)
  {
    return Hierarchy.iterateParents(clazz, object, this::getParent);
  }

  public <T> T getAncestor(Object element, Class<T> type)
  {
    return getAncestor(element, type, Predicates.alwaysTrue());
  }
  
  public <T> T getAncestor(Object element, Class<T> type, Predicate<? super T> filter)
  {
    Object current = getParent(element);
    
    while(current != null)
    {
      // The walk starts at the parent, so the element itself never matches. It returns the nearest
      // matching ancestor, or null after passing the root.
      if(type.isInstance(current) && filter.test(type.cast(current)))
        return type.cast(current);
      current = getParent(current);
    }
    
    return null;
  }
  
  public Object getParent(Object node)
  {
    return d_childParentMap.get(node);
  }
  
  public Set<Object> getChildren(Object node)
  {
    Set<Object> children = d_parentChildMap.get(node);
    
    // When children exist, the stored set itself is returned, not a copy, so changes to it alter
    // the hierarchy.
    if(children == null)
      children = Collections.emptySet();
    
    return children;
  }
  
  public int getNumChildren(Object node)
  {
    int total = 0;
    
    for(Object child : getChildren(node))
    {
      // Counts every descendant recursively. For a node with two children, one of which has three
      // children, the total is (3+1)+(0+1) = 5.
      total += getNumChildren(child) + 1;
    }
    
    return total;
  }
  
  public Set<Object> getParents(Collection<?> objects)
  {
    return Hierarchy.getParents(objects, this::getParent);
  }

  /**
   * Does child descend from parent?
   */
  public boolean isDescendent(Object child, Object parent)
  {
    return Hierarchy.isDescendent(child, parent, this::getParent);
  }

  public Object getCommonParent(Collection<?> elements)
  {
    return Hierarchy.getCommonParent(elements, this::getParent);
  }
  
  public Object[] getPath(Object obj)
  {
    return Hierarchy.getPath(obj, this::getParent);
  }
  

  /**
   * Get path from ultimateAncestor to descendent.
   */
  public Object[] getPath(Object ultimateAncestor, Object descendent, boolean validate)
  {
    return Hierarchy.getPath(ultimateAncestor, descendent, validate, this::getParent);
  }

  private void getPath(List<Object> pathElements, Object ultimateAncestor, Object descendent, boolean validate)
  {
    Hierarchy.getPath(pathElements, ultimateAncestor, descendent, validate, this::getParent);
  }

  /**
   * Search hierarchy to find the group with the same path as the start Item.
   */
  public <T> Optional<T> findExistingGroup(MerlinData part, Class<T> groupType, Object scope, Object start, Object newScope)
  {    
    Object[] path = getPath(start, newScope, false);
    Deque<MerlinHierarchy$FindNode> queue = new ArrayDeque<>();
    // The search starts at scope with index 0. Each node's children of groupType whose name equals
    // path[pathIx] either end the search at the last index or are queued with the next index.
    // removeLast makes the search depth-first.
    queue.addLast(new MerlinHierarchy$FindNode(scope, 0));
  
    while(!queue.isEmpty())
    {
      final MerlinHierarchy$FindNode node = queue.removeLast();
      final String name = MerlinUtil.getName(path[node.pathIx]);
      for(Object child : theUtil.filter(getChildren(node.parent), groupType))
      {
        if(MerlinUtil.getName(child).equals(name) )
        {
          if(node.pathIx == path.length-1)
          {
            return Optional.of(groupType.cast(child));
          }
          queue.addLast(new MerlinHierarchy$FindNode(child, node.pathIx+1));
        }
      }
    }
    
    // Empty when no chain of same-named groups reaches the end of the path.
    return Optional.empty();
  }
}
