package app.zenvavan.android.client;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.impl.Color;

/**
 * Theme palette: the dark flag plus fifteen Compose Colors, each packed into a long.
 */
public final class IosColors {
    public final boolean dark;
    public final long background;
    public final long grouped;
    public final long card;
    public final long fill;
    public final long key;
    public final long separator;
    public final long label;
    public final long secondary;
    public final long tertiary;
    public final long brand;
    public final long red;
    public final long green;
    public final long orange;
    public final long incoming;
    public final long bar;

    /**
     * All fifteen colors are positional longs, so swapping two arguments still compiles and
     * silently exchanges them. Match the field order exactly. Adding a color means updating the
     * constructor, equals, hashCode and toString together.
     */
    public IosColors(boolean dark, long background, long grouped, long card, long fill, long key, long separator,
            long label, long secondary, long tertiary, long brand, long red, long green, long orange, long incoming,
            long bar) {
        this.dark = dark;
        this.background = background;
        this.grouped = grouped;
        this.card = card;
        this.fill = fill;
        this.key = key;
        this.separator = separator;
        this.label = label;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.brand = brand;
        this.red = red;
        this.green = green;
        this.orange = orange;
        this.incoming = incoming;
        this.bar = bar;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IosColors)) {
            return false;
        }
        IosColors colors = (IosColors) other;
        // Colors are compared through Color.equals_impl0 on the packed values. The dark flag is
        // compared directly.
        return dark == colors.dark && Color.equals_impl0(background, colors.background)
                && Color.equals_impl0(grouped, colors.grouped) && Color.equals_impl0(card, colors.card)
                && Color.equals_impl0(fill, colors.fill) && Color.equals_impl0(key, colors.key)
                && Color.equals_impl0(separator, colors.separator) && Color.equals_impl0(label, colors.label)
                && Color.equals_impl0(secondary, colors.secondary)
                && Color.equals_impl0(tertiary, colors.tertiary) && Color.equals_impl0(brand, colors.brand)
                && Color.equals_impl0(red, colors.red) && Color.equals_impl0(green, colors.green)
                && Color.equals_impl0(orange, colors.orange) && Color.equals_impl0(incoming, colors.incoming)
                && Color.equals_impl0(bar, colors.bar);
    }

    @Override
    public final int hashCode() {
        // Seed: true gives 1231 * 31 = 38161 and false gives 1237 * 31 = 38347. Each later color
        // is folded in with the same multiplier.
        int result = Boolean.hashCode(dark) * 31;
        // Fields are folded in the same order as in equals. Changing the order changes the hash
        // values, but equal objects still get equal hashes.
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, background);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, grouped);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, card);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, fill);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, key);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, separator);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, label);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, secondary);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, tertiary);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, brand);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, red);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, green);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, orange);
        result = BackEventCompat$$ExternalSyntheticOutline0.m(result, 31, incoming);
        // bar is added last without a further multiply, matching the Category.hashCode pattern.
        return Long.hashCode(bar) + result;
    }

    @Override
    public final String toString() {
        // Each color is printed through Color.toString_impl, so the output shows readable colors
        // instead of raw longs.
        return "IosColors(dark=" + dark
                + ", background=" + Color.toString_impl(background)
                + ", grouped=" + Color.toString_impl(grouped)
                + ", card=" + Color.toString_impl(card)
                + ", fill=" + Color.toString_impl(fill)
                + ", key=" + Color.toString_impl(key)
                + ", separator=" + Color.toString_impl(separator)
                + ", label=" + Color.toString_impl(label)
                + ", secondary=" + Color.toString_impl(secondary)
                + ", tertiary=" + Color.toString_impl(tertiary)
                + ", brand=" + Color.toString_impl(brand)
                + ", red=" + Color.toString_impl(red)
                + ", green=" + Color.toString_impl(green)
                + ", orange=" + Color.toString_impl(orange)
                + ", incoming=" + Color.toString_impl(incoming)
                + ", bar=" + Color.toString_impl(bar) + ")";
    }
}
