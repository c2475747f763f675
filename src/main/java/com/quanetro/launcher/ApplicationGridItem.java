/*
 * A real, launchable grid cell; the grid adapter enables and sizes only cells of this type.
 */
package com.quanetro.launcher;

import android.content.Context;

class ApplicationGridItem extends ApplicationGridBaseItem {
    ApplicationGridItem(ApplicationGridItem itemToCopy)
    {
        super(itemToCopy);
    }

    ApplicationGridItem(int titleStringId, int iconResId, Context ctx, Class<?> intentClass, int productId)
    {
        super(titleStringId, iconResId, ctx, intentClass, productId);
    }
}
