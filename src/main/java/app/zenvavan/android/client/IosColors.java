/*
 * Value type for one theme palette: a dark flag plus named Compose colors for backgrounds, cards,
 * fills, text levels, separators, brand and status accents, incoming items and bars. It holds no
 * logic beyond storage and value semantics; equals, hashCode and toString each cover all sixteen
 * fields, so palettes can be compared, used as keys or logged as whole units.
 */
package app.zenvavan.android.client;

import androidx.compose.ui.graphics.Color;

/**
 * Theme palette: the dark flag plus fifteen Compose Colors.
 */
public final class IosColors {
    /**
     * True for a dark palette; it takes part in equality and hashing like the colors.
     */
    public final boolean dark;
    public final Color background;
    public final Color grouped;
    public final Color card;
    public final Color fill;
    public final Color key;
    public final Color separator;
    public final Color label;
    public final Color secondary;
    public final Color tertiary;
    public final Color brand;
    public final Color red;
    public final Color green;
    public final Color orange;
    public final Color incoming;
    public final Color bar;

    /**
     * All fifteen colors are positional, so swapping two arguments still compiles and
     * silently exchanges them. Match the field order exactly. Adding a color means updating the
     * constructor, equals, hashCode and toString together.
     */
    public IosColors(boolean dark, Color background, Color grouped, Color card, Color fill, Color key, Color separator,
            Color label, Color secondary, Color tertiary, Color brand, Color red, Color green, Color orange, Color incoming,
            Color bar) {
        // Nothing here rejects null, so a null color is stored as given and later makes hashCode
        // throw NullPointerException.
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

    /**
     * Checks the dark flag first, then each color in field order; the && chain stops at the first
     * difference, so palettes that differ only in dark are rejected without comparing any colors.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IosColors)) {
            return false;
        }
        IosColors colors = (IosColors) other;
        // Colors are compared by value. The dark flag is compared directly.
        return dark == colors.dark && background.equals(colors.background)
                && grouped.equals(colors.grouped) && card.equals(colors.card)
                && fill.equals(colors.fill) && key.equals(colors.key)
                && separator.equals(colors.separator) && label.equals(colors.label)
                && secondary.equals(colors.secondary)
                && tertiary.equals(colors.tertiary) && brand.equals(colors.brand)
                && red.equals(colors.red) && green.equals(colors.green)
                && orange.equals(colors.orange) && incoming.equals(colors.incoming)
                && bar.equals(colors.bar);
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so a dark palette starts at
        // 1231 * 31 = 38161 before any color is added.
        int result = Boolean.hashCode(dark) * 31;
        // Each step adds the next color's hash to the running result and multiplies by 31, which
        // makes the result depend on field order; a swapped pair of colors usually gives a
        // different hash.
        result = (result + background.hashCode()) * 31;
        result = (result + grouped.hashCode()) * 31;
        result = (result + card.hashCode()) * 31;
        result = (result + fill.hashCode()) * 31;
        result = (result + key.hashCode()) * 31;
        result = (result + separator.hashCode()) * 31;
        result = (result + label.hashCode()) * 31;
        result = (result + secondary.hashCode()) * 31;
        result = (result + tertiary.hashCode()) * 31;
        result = (result + brand.hashCode()) * 31;
        result = (result + red.hashCode()) * 31;
        result = (result + green.hashCode()) * 31;
        result = (result + orange.hashCode()) * 31;
        result = (result + incoming.hashCode()) * 31;
        // bar is added last without a further multiplication, ending the chain.
        return bar.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Each color is printed through Color.toString, so the output shows readable colors.
        return "IosColors(dark=" + dark
                + ", background=" + background
                + ", grouped=" + grouped
                + ", card=" + card
                + ", fill=" + fill
                + ", key=" + key
                + ", separator=" + separator
                + ", label=" + label
                + ", secondary=" + secondary
                + ", tertiary=" + tertiary
                + ", brand=" + brand
                + ", red=" + red
                + ", green=" + green
                + ", orange=" + orange
                + ", incoming=" + incoming
                + ", bar=" + bar + ")";
    }
}
