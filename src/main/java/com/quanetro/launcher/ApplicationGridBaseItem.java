/*
 * Holds what one launcher grid cell needs: a title string resource id, an icon resource id, the
 * drawable later loaded from that icon, a product id, and the Intent used to launch the cell.
 * Subclasses decide which kind of cell it is, and the grid adapter and grid view test that runtime
 * type. A null Intent marks a cell that the grid view will not launch.
 */
package com.quanetro.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public abstract class ApplicationGridBaseItem {

    private int mTitleStringId;
    private int mIconResId;              // id of drawable resource
    private Intent mIntent;

    public void setTitle(int titleStringId)
    {
        mTitleStringId = titleStringId;
    }

    public int getTitle()
    {
        return mTitleStringId;
    }

    public void setIcon(int iconResId)
    {
        mIconResId = iconResId;
    }

    public int getIcon()
    {
        return mIconResId;
    }

    public void setIntent(Intent launchIntent)
    {
        mIntent = launchIntent;
    }

    public Intent getIntent()
    {
        return mIntent;
    }

    private int mProductId;

    public void setProductId(int productId)
    {
        mProductId = productId;
    }

    public int getProductId()
    {
        return mProductId;
    }

    private Drawable icon;
    public void setIconDrawable(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIconDrawable() {
        return icon;
    }

    /**
     * Copies each field by assignment, so the copy shares the same Intent and Drawable objects as
     * the source.
     */
    ApplicationGridBaseItem(ApplicationGridBaseItem itemToCopy)
    {
        setTitle(itemToCopy.getTitle());
        setIcon(itemToCopy.getIcon());
        setIconDrawable(itemToCopy.getIconDrawable());
        setProductId(itemToCopy.getProductId());
        setIntent(itemToCopy.getIntent());
    }

    ApplicationGridBaseItem(int titleStringId, int iconResId, Context ctx, Class<?> intentClass, int productId )
    {
        setTitle(titleStringId);
        setIcon(iconResId);
        setProductId(productId);

        // The Intent is built only when both a context and a class are given; otherwise it stays
        // null, as it does for blank cells, and clicking the cell does nothing.
        if(ctx != null && intentClass != null)
        {
            Intent launchIntent = new Intent(ctx, intentClass);
            setIntent(launchIntent);
        }
    }

    public boolean isSameItem(ApplicationGridBaseItem item)
    {
        // compares icon, product and title only; intents are not compared
        if(getIcon() != item.getIcon())
            return false;
        else if(getProductId() != item.getProductId())
            return false;

        return (getTitle() == item.getTitle());
    }

}
