/*
 * Pick filter whose type check rejects GridSnapper and its subtypes and accepts every other type.
 */
package merlin.mv.tools;

import merlin.mv.Snappers.GridSnapper;

import thunderheadeng.scene3d.picking.DefaultFilter;

class IgnoreSnapGridFilter extends DefaultFilter {

  @Override
  public boolean acceptPickObjType(Class<?> type) {
    return !GridSnapper.class.isAssignableFrom(type);
  }
}
