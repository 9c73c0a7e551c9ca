/*
 * Immutable value for one category: a string id, a Compose icon, a label string resource id and a
 * color packed into a long. equals, hashCode and toString all cover the same four fields, so two
 * categories built from equal parts are interchangeable as map keys or list entries.
 */
package app.zenvavan.android.client;

import androidx.activity.BackEventCompat$$ExternalSyntheticOutline0;
import androidx.compose.ui.graphics.impl.Color;
import androidx.compose.ui.graphics.vector.ImageVector;

public final class Category {
    public final String id;
    public final ImageVector icon;
    /** String resource id of the label. */
    public final int label;
    /**
     * Packed Compose color value, so it is compared through Color.equals_impl0 and printed through
     * Color.toString_impl rather than as a raw number.
     */
    public final long color;

    public Category(String id, ImageVector icon, int label, long color) {
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.color = color;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Category)) {
            return false;
        }
        Category category = (Category) other;
        return id.equals(category.id) && icon.equals(category.icon) && label == category.label
                && Color.equals_impl0(color, category.color);
    }

    @Override
    public final int hashCode() {
        // Folds id, icon, label and color in that order, multiplying by 31 between steps, so
        // categories that are equal by equals also hash equally.
        int result = id.hashCode() * 31;
        result = (icon.hashCode() + result) * 31;
        result = BackEventCompat$$ExternalSyntheticOutline0.m(label, result, 31);
        // Long.hashCode mixes the high and low 32 bits of the packed color into an int.
        return Long.hashCode(color) + result;
    }

    @Override
    public final String toString() {
        String colorText = Color.toString_impl(color);
        return "Category(id=" + id + ", icon=" + icon + ", label=" + label + ", color=" + colorText + ")";
    }
}
