/*
 * Resolves theme attributes through ThemeAttributes into color ints or ColorStateLists, and mixes
 * colors by alpha. A resolved TypedValue that references a resource is loaded through
 * ContextCompat; otherwise its inline data is used as the color.
 */
package app.ui.color;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.ui.attr.ThemeAttributes;

/**
 * Utility helpers for resolving colors by theme attributes across views.
 */
public class ThemeColors {
    private ThemeColors() {}

    /**
     * Scales the existing alpha rather than replacing it: alpha 128 on an opaque color gives 128,
     * but on a color whose alpha is 128 it gives 128*128/255 = 64.
     */
    public static int withAlpha(int originalColor, int alpha) {
        return ColorUtils.setAlphaComponent(originalColor, (alpha * Color.alpha(originalColor)) / 255);
    }

    public static int getThemeColor(Context context, int attributeResId, int defaultColor) {
        TypedValue typedValue = ThemeAttributes.resolve(context, attributeResId);
        return typedValue != null ? resolveColorValue(context, typedValue) : defaultColor;
    }

    public static int getThemeColorByName(Context context, int attributeResId, String defaultColorHex) {
        return resolveColorValue(context, ThemeAttributes.resolveOrThrow(context, attributeResId, defaultColorHex));
    }

    public static int getViewColor(View view, int attributeResId) {
        return resolveColorValue(view.getContext(), ThemeAttributes.resolveForView(view, attributeResId));
    }

    /**
     * Resolves through the view's Context via getThemeColor, not through
     * ThemeAttributes.resolveForView as getViewColor does.
     */
    public static int getViewColorOrDefault(View view, int attributeResId, int defaultColor) {
        return getThemeColor(view.getContext(), attributeResId, defaultColor);
    }

    public static ColorStateList getThemeColorStateList(Context context, int attributeResId, ColorStateList defaultState) {
        TypedValue typedValue = ThemeAttributes.resolve(context, attributeResId);
        ColorStateList stateList = typedValue != null ? resolveColorStateListValue(context, typedValue) : null;
        return stateList != null ? stateList : defaultState;
    }

    public static ColorStateList getColorStateList(Context context, int attributeResId) {
        TypedValue typedValue = ThemeAttributes.resolve(context, attributeResId);
        if (typedValue == null) return null;
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColorStateList(context, typedValue.resourceId);
        }
        // There is no default here: an inline color of 0 (fully transparent) also returns null,
        // because both checks fail.
        if (typedValue.data != 0) {
            return ColorStateList.valueOf(typedValue.data);
        }
        return null;
    }

    public static boolean isColorDark(int color) {
        // 0 always gives false. Any other color gives true only when its luminance is at most 0.5.
        return color != 0 && ColorUtils.calculateLuminance(color) <= 0.5;
    }

    public static int compositeColors(int backgroundColor, int overlayColor) {
        // The argument order is swapped for ColorUtils, so overlayColor is drawn over
        // backgroundColor.
        return ColorUtils.compositeColors(overlayColor, backgroundColor);
    }

    /**
     * alphaScale multiplies the alpha of transparentColor before it is composited over mainColor;
     * for example, alpha 200 with scale 0.5 rounds to 100. The scaled alpha must stay within 0 to
     * 255 for setAlphaComponent.
     */
    public static int blendColors(int mainColor, int transparentColor, float alphaScale) {
        int normalized = ColorUtils.setAlphaComponent(transparentColor, Math.round(Color.alpha(transparentColor) * alphaScale));
        return compositeColors(mainColor, normalized);
    }

    public static int blendViewColors(View view, int mainAttr, int transparentAttr, float alphaScale) {
        return blendColors(getViewColor(view, mainAttr), getViewColor(view, transparentAttr), alphaScale);
    }

    private static int resolveColorValue(Context context, TypedValue typedValue) {
        // A nonzero resourceId means the attribute references a color resource; zero means the
        // color is stored inline in data.
        return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
    }

    private static ColorStateList resolveColorStateListValue(Context context, TypedValue typedValue) {
        return typedValue.resourceId != 0 ? ContextCompat.getColorStateList(context, typedValue.resourceId) : ColorStateList.valueOf(typedValue.data);
    }
}
