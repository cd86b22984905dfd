/*
 * Looks up theme attributes as TypedValue and keeps no state. resolve passes straight to
 * MaterialAttributes.resolve, resolveOrThrow turns a missing value into an
 * IllegalArgumentException, and resolveForView supplies a view's context and class name to
 * resolveOrThrow.
 */
package app.ui.attr;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Theme attribute lookups used by app.ui.color.ThemeColors: the TypedValue forms of Material's
 * MaterialAttributes (resolveTypedValueOrThrow), which material 1.2.1 does not have yet.
 */
public final class ThemeAttributes {
    /**
     * Everything here is static, and the private constructor keeps the class from being
     * instantiated.
     */
    private ThemeAttributes() {
    }

    /**
     * The attribute's value in the context's theme, or null when the theme does not set it.
     */
    public static TypedValue resolve(Context context, int attributeResId) {
        return MaterialAttributes.resolve(context, attributeResId);
    }

    /**
     * Like resolve, but a theme without the attribute throws IllegalArgumentException naming the caller.
     */
    public static TypedValue resolveOrThrow(Context context, int attributeResId, String errorMessageComponent) {
        TypedValue typedValue = resolve(context, attributeResId);
        // A null from resolve is the only failure case. The message names the caller first, then
        // the attribute's full resource name as getResourceName returns it (package, type and
        // entry).
        if (typedValue == null) {
            throw new IllegalArgumentException(String.format(
                    "%1$s requires a value for the %2$s attribute to be set in your app theme. "
                            + "You can either set the attribute in your theme or "
                            + "update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                    errorMessageComponent, context.getResources().getResourceName(attributeResId)));
        }
        return typedValue;
    }

    /**
     * Resolves against the view's context; the error names the view's class.
     */
    public static TypedValue resolveForView(View view, int attributeResId) {
        // getCanonicalName is null for an anonymous or local view class, and the message then
        // shows null in its place.
        return resolveOrThrow(view.getContext(), attributeResId, view.getClass().getCanonicalName());
    }
}
