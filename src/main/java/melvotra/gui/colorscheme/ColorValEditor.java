/*
 * Edits a value of any type that converts to three or four float colour components, showing it on
 * a ColorButton. loadValue turns the value into an AWT Color for the button, and saveValue reads
 * the button's colour back into components and rebuilds the value through the supplied function.
 * The button notifies this editor only after a colour is accepted, which triggers updateValue. The
 * static factories supply conversions for AWT colours and vecmath Tuple3f and Tuple4f types.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.value.AValEditor;
import melvotra.io.TeciLogging;

public class ColorValEditor<ColorT> extends AValEditor<ColorT> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ColorValEditor.class.getSimpleName());

    private final ColorButton d_colorBtn;
    private final Function<float[], ColorT> d_toColor;
    private final Function<ColorT, float[]> d_toComps;
    private final boolean d_alpha;


    /**
     * Editor for colour values of any type that can be converted to and from
     * rgb or rgba float components.
     */
    public ColorValEditor(Class<ColorT> type, Function<float[], ColorT> toColor, Function<ColorT, float[]> toComps,
            boolean includeAlpha) {
        super(type);

        d_toColor = toColor;
        d_toComps = toComps;

        int options = 0;
        // Without alpha the chooser is told to hide it, and values carry only three components.
        if (false == includeAlpha) {
            options |= SimpleColorChooser.OPT_NO_ALPHA;
        }
        d_colorBtn = new ColorButton(options);
        d_alpha = includeAlpha;

        GridBagHelper gb = new GridBagHelper(this);
        gb.addFilledRow(d_colorBtn);
        gb.finalizeRows();

        // ColorButton.yell runs only when its chooser closes with OK, so cancelled edits never
        // reach updateValue.
        d_colorBtn.addObserver((o, arg) -> updateValue());
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.add(d_colorBtn, 1.0);
    }

    @Override
    protected void loadValue(ColorT value) {
        if (value != null) {
            // toComps must return at least four entries when alpha is on and three otherwise, each
            // between 0 and 1, or the Color constructor throws.
            float[] comps = d_toComps.apply(value);
            // Components are rounded to 8 bits here, so a stored 0.5 comes back from saveValue as
            // 128/255, about 0.502.
            d_colorBtn.setColor(d_alpha ? new Color(comps[0], comps[1], comps[2], comps[3]) : new Color(comps[0], comps[1], comps[2]));
        } else
            d_colorBtn.setColor(null);
    }

    @Override
    protected ColorT saveValue(Mediator mediator) {
        Color c = d_colorBtn.getColor();
        if (c == null)
            return null;

        float[] comps = d_alpha ? new float[4] : new float[3];
        // getComponents fills red, green, blue and alpha, while getColorComponents fills only the
        // three colour entries, both in the colour's own colour space.
        if (d_alpha)
            c.getComponents(comps);
        else
            c.getColorComponents(comps);
        return d_toColor.apply(comps);
    }

    public static ColorValEditor<Color> awtColorEditor(boolean includeAlpha) {
        return new ColorValEditor<>(
                Color.class,
                includeAlpha ? (comps -> new Color(comps[0], comps[1], comps[2], comps[3])) : (comps -> new Color(comps[0], comps[1], comps[2])),
                includeAlpha ? (c -> c.getComponents(new float[4])) : (c -> c.getColorComponents(new float[3])),
                includeAlpha);
    }

    public static <T extends Tuple3f> ColorValEditor<T> t3f(Class<T> type) {
        return new ColorValEditor<>(type,
                comps -> {
                    try {
                        // The type must have a public constructor taking a float[]; comps is
                        // passed as that single argument.
                        return type.getConstructor(float[].class).newInstance(new Object[] { comps });
                    } catch (Throwable t) {
                        TeciLogging.log(LOGGER, t);
                        // A missing constructor or a failed call is logged, fails the assertion
                        // when assertions are enabled, and otherwise yields null.
                        assert false;
                        return null;
                    }
                },
                c -> new float[] { c.x, c.y, c.z },
                false);
    }

    /**
     * Same as t3f but with four components, where w serves as alpha, so alpha is always enabled.
     */
    public static <T extends Tuple4f> ColorValEditor<T> t4f(Class<T> type) {
        return new ColorValEditor<>(type,
                comps -> {
                    try {
                        return type.getConstructor(float[].class).newInstance(new Object[] { comps });
                    } catch (Throwable t) {
                        TeciLogging.log(LOGGER, t);
                        assert false;
                        return null;
                    }
                },
                c -> new float[] { c.x, c.y, c.z, c.w },
                true);
    }
}
