package com.elvabex.diamond;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colours from the app's theme and from the toolbar theme it names.
public class ThemeUtils {

    // The resource a theme attribute points at, 0 when the theme has none.
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryColor(Context themed, int primaryColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        return color != 0 ? color : primaryColor;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
