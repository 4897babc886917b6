/*
 * Bundles the tree-view callbacks for one object type and exposes each as a method taking the data
 * and the object. Most methods just delegate to their callback and unbox Boolean results.
 * getShowInTree walks up the parents through each ancestor's own entry point. getIcons pairs the
 * icon with a cached disabled version, and getFont falls back to a default font and strikes
 * through disabled objects.
 */
package merlin.treeview;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JLabel;

import lombok.val;

import merlin.EntryPoint$AsyncGetter;
import merlin.EntryPoint$Getter;
import merlin.EntryPoint$Setter;
import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Contains the entry points for an IMerlinObj subclass that are specifically
 * related to use in the Tree View.
 */
public class TVEntryPoint<T> {


  /**
   * Several parameters share the same getter type, so the compiler cannot catch two swapped
   * arguments; the order here must match the parameter list. The getForcedAutoExpand argument is
   * stored as getForcedAutoexpand.
   */
  public TVEntryPoint(
    EntryPoint$Getter<T, String>       getName,
    EntryPoint$Setter<T, String>       setName,
    EntryPoint$Getter<T,Boolean>       canRename,
    EntryPoint$AsyncGetter<T, Icon>    getIcon,
    EntryPoint$Getter<T, Font>         getBaseFont,
    EntryPoint$Getter<T,Boolean>       isVisible,
    EntryPoint$Getter<T,Boolean>       isEnabled,
    EntryPoint$Getter<T, Boolean>      getForcedAutoExpand,
    EntryPoint$Getter<T, Boolean>      isLeaf,
    EntryPoint$Getter<T, Collection<?>>getChildren,
    EntryPoint$Getter<T, Object>       getParent
  ) {
    this.getName    = getName;
    this.setName    = setName;
    this.canRename  = canRename;
    this.getIcon    = getIcon;
    this.getBaseFont= getBaseFont;
    this.isVisible  = isVisible;
    this.isEnabled  = isEnabled;
    this.getForcedAutoexpand = getForcedAutoExpand;
    this.isLeaf     = isLeaf;
    this.getChildren= getChildren;
    this.getParent  = getParent;
  }


  /** @return whether the given object should be shown in the Tree View.
  * True if merlinData is the parent of <code>o</code> (or ancestor). */
  public boolean getShowInTree(MerlinData merlinData, T o) {
    // Each step asks the current ancestor's own entry point for its parent, so the chain may mix
    // object types. The walk returns true when it reaches merlinData by identity and false when a
    // parent is null.
    Object parent = getParent(merlinData, o);
    while (parent != null) {
      if (parent == merlinData) {
        return true;
      }
      parent = EntryPointFactory.get(parent).tvEntryPoint.getParent(merlinData, parent);
    }
    return false;
  }


  public String getName(MerlinData merlinData, T o) { return getName.get(merlinData, o); }
  public void setName(MerlinData merlinData, T o, String name) { setName.set(merlinData, o, name); }
  /**
   * Boolean results are unboxed, so a null from the callback throws NullPointerException; the same
   * holds for isVisible, isEnabled, getForcedAutoexpand and isLeaf.
   */
  public boolean canRename(MerlinData merlinData, T o) { return canRename.get(merlinData, o).booleanValue(); }
  protected Icon getIcon(MerlinData merlinData, T o, Consumer<Icon> setIconAction) { return getIcon.get(merlinData, o, setIconAction); }
  
  public Icon[] getIcons(MerlinData merlinData, Component comp, T o, Runnable repaint) {
    // The callback ignores the icon it receives and only runs repaint, so an updated icon is
    // picked up by a later call.
    val ret   = this.getIcon(merlinData, o, ico -> { repaint.run(); });
    // Disabled icons are cached in a static WeakHashMap keyed by icon instance. comp is used only
    // when an entry is first built, and later calls reuse that result.
    var disIco = s_disabledIcons.get(ret);
    if (disIco == null) { disIco = guiUtil.createDisabledIcon(ret, comp); s_disabledIcons.put(ret, disIco); }
    return new Icon[] { ret, disIco };
  }


  public Font getBaseFont(MerlinData merlinData, T o) { return getBaseFont.get(merlinData, o); }
  
  public Font getFont(MerlinData merlinData, T o) {
    Font ret = null;
    // Any exception from the base-font callback falls back to the font of a new default JLabel.
    try { ret = getBaseFont(merlinData, o); } catch (Exception e) { ret = new JLabel().getFont(); }
    if (!isEnabled(merlinData, o)) {
        // The attributes are copied and strikethrough is added to the copy before a new font is
        // derived, so the base font object is left unchanged.
        val f = new HashMap<TextAttribute, Object>(ret.getAttributes());
        f.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        ret = ret.deriveFont(f);
    }
    return ret;
  }

  public boolean isVisible(MerlinData merlinData, T o) { return isVisible.get(merlinData, o).booleanValue(); }
  public boolean isEnabled(MerlinData merlinData, T o) { return isEnabled.get(merlinData, o).booleanValue(); }
  public boolean getForcedAutoexpand(MerlinData merlinData, T o) { return getForcedAutoexpand.get(merlinData, o).booleanValue(); }
  public boolean isLeaf(MerlinData merlinData, T o) { return isLeaf.get(merlinData, o).booleanValue(); }
  public Collection<?> getChildren(MerlinData merlinData, T o) { return getChildren.get(merlinData, o); }
  public Object getParent(MerlinData merlinData, T o) { return getParent.get(merlinData, o); }



  private final EntryPoint$Getter<T, String>     getName;
  private final EntryPoint$Setter<T, String>     setName;
  private final EntryPoint$Getter<T, Boolean>    canRename;
  private final EntryPoint$AsyncGetter<T, Icon>      getIcon;
  private final EntryPoint$Getter<T, Font>       getBaseFont;
  private final EntryPoint$Getter<T, Boolean>    isVisible;
  private final EntryPoint$Getter<T, Boolean>    isEnabled;
  private final EntryPoint$Getter<T, Boolean>    getForcedAutoexpand;
  private final EntryPoint$Getter<T, Boolean>    isLeaf;
  private final EntryPoint$Getter<T, Collection<?>>getChildren;
  private final EntryPoint$Getter<T, Object>       getParent;

  /**
   * Shared by every TVEntryPoint instance.
   */
  private static final Map<Icon, Icon> s_disabledIcons = new WeakHashMap<Icon, Icon>();

}
