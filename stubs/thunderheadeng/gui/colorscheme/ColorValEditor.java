// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.function.Function;

import javax.vecmath.Tuple3f;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/**
 * A value editor of a colour, shown as a {@link ColorButton}; the value type is converted to and
 * from {@link Color}.
 */
public class ColorValEditor<T> extends AValEditor<T> {
   private static final long serialVersionUID = 1L;

   private final ColorButton d_btn = new ColorButton(1);
   private final Function<T, Color> d_toColor;
   private final Function<Color, T> d_fromColor;

   public ColorValEditor(Class<T> type, Function<T, Color> toColor, Function<Color, T> fromColor) {
      super(type);
      d_toColor = toColor;
      d_fromColor = fromColor;
      setLayout(new BorderLayout());
      add(d_btn, BorderLayout.WEST);
      d_btn.addObserver((o, arg) -> updateValue());
   }

   /** An editor of a colour held as a tuple of red, green and blue from 0 to 1. */
   public static <T extends Tuple3f> ColorValEditor<T> t3f(Class<T> type) {
      return new ColorValEditor<>(type,
                                  t -> t == null ? null : new Color(clamp(t.x), clamp(t.y), clamp(t.z)),
                                  c -> {
                                     try {
                                        final T t = type.getDeclaredConstructor().newInstance();
                                        final float[] rgb = c.getRGBColorComponents(null);
                                        t.set(rgb[0], rgb[1], rgb[2]);
                                        return t;
                                     } catch (ReflectiveOperationException e) {
                                        throw new IllegalStateException("Cannot create " + type.getName(), e);
                                     }
                                  });
   }

   private static float clamp(float v) {
      return Math.max(0f, Math.min(1f, v));
   }

   @Override
   protected void loadValue(T value) {
      d_btn.setColor(value == null ? null : d_toColor.apply(value));
   }

   @Override
   protected T saveValue(Mediator domain) {
      final Color c = d_btn.getColor();
      return c == null ? getValue() : d_fromColor.apply(c);
   }

   @Override
   public boolean isLive() {
      return true;
   }

   @Override
   public String formatNonLiveValue() {
      final Color c = d_btn.getColor();
      return c == null ? "" : String.format("#%06x", c.getRGB() & 0xffffff);
   }
}
