package net.mivorio.dev734430.app824050;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id an attribute of the theme points at (e.g. a style), or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // True resolves references, so the id is that of the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given style applied on top of its theme. */
    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The text and icon colour of a themed context. */
    static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour dimmed by the theme's disabled alpha, for icons of modes that are off. */
    static int getInactiveIconColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        // Used when the theme defines no disabledAlpha.
        float alpha = 0.5f;
        if (themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        // Only the alpha channel is scaled. Opaque white 0xFFFFFFFF at 0.5 gives round(127.5)=128,
        // so 0x80FFFFFF.
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0x00ffffff);
    }

    /** The colour an attribute of the theme gives (directly or through a colour list), or -1. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // -1 is also opaque white (0xFFFFFFFF), so a caller cannot tell a missing attribute
            // from white.
            return -1;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return -1;
    }

    /** Black or white, whichever reads better on the given colour. */
    static int getContrastColor(int color) {
        // Weighted luminance 0..1. Yellow (255,255,0) gives 0.886, so black; pure red gives 0.299,
        // so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
