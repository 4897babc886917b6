/*
 * Pairs a hierarchy node with the path index its children are matched against, as one entry in
 * findExistingGroup's work queue.
 */
package merlin.data;

class MerlinHierarchy$FindNode
{
  public final Object parent;
  public final int pathIx;

  public MerlinHierarchy$FindNode(Object parent, int pathIx)
  {
    super();
    this.parent = parent;
    this.pathIx = pathIx;
  }
}
