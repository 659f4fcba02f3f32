/*
 * Resolves resource ids by name at run time, with one method per resource type. Each method calls
 * getIdentifier against the context's own package, and when no resource of that type and name
 * exists the result is 0, not an exception.
 */
package com.prinevia.sdk;

import android.content.Context;

public class ResourceUtils {

    public static int getLayoutId(Context context, String name) {

        // The type argument limits the search. For example, getLayoutId(context, "x") finds only a
        // layout named x in the package, never a drawable of the same name.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getDimenId(Context context, String name) {
        return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
