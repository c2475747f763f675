/*
 * Builds the launcher grid's cell views from grid items, sizing each cell as its icon plus padding
 * plus room for two lines of text. Real items get a measured height and their icon drawable. Other
 * items become hidden placeholders that reuse the first height measured, which is kept in a static
 * field shared by every adapter instance. sizeView does the measuring and icon scaling and uses
 * getNaturalGridItemSize for the unscaled reference size. The ScreenCompatibility object decides
 * between manual text scaling and fitting the icon into a scaled box.
 */
package com.quanetro.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanetro.stargate.R;

import java.util.ArrayList;

public class ApplicationsGridAdapter extends ArrayAdapter<ApplicationGridBaseItem> {
    private final LayoutInflater mInflater;
    private Resources mResources;
    /**
     * First cell height stored by sizeView or getView, shared across all instances; it is -1 until
     * then, and placeholder cells copy it so blank cells match real ones.
     */
    private static int sStoredViewHeight = -1;
    private Paint mPaint = new Paint();
    private LauncherActivity.ScreenCompatibility mScreenCompatibility;
    private float sRealTextSize = -1;

    public void setScreenCompatibility(LauncherActivity.ScreenCompatibility value)
    {
        mScreenCompatibility = value;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only real items can be selected or clicked; blank placeholders report disabled, which is why
     * areAllItemsEnabled returns false.
     */
    public boolean isEnabled(int position) {
        return getItem(position) instanceof ApplicationGridItem;
    }

    /**
     * Unscaled cell height is both paddings plus the icon's intrinsic height plus two lines of
     * text, where one line is the font's bottom minus its top. For example, paddings of 5 and 5, a
     * 48 px icon and 20 px lines give 98.
     */
    public static int getNaturalGridItemSize(LayoutInflater inflater, Resources resources, int icon)
    {
        Paint paint = new Paint();
        View view = inflater.inflate(R.layout.launcher_application_boxed, null, false);

        Drawable d = resources.getDrawable(icon);
        int dHeight = d.getIntrinsicHeight();
        TextView tv = (TextView) view;

        paint.setTypeface(tv.getTypeface());
        paint.setTextSize(tv.getTextSize());
        FontMetrics metrics = paint.getFontMetrics();

        float fTextSize = metrics.bottom - metrics.top;

        return (int)(view.getPaddingBottom() + dHeight + view.getPaddingTop() + (2 * fTextSize));
    }

    public static int getScaledGridItemSize(LayoutInflater inflater, Resources resources, int icon, LauncherActivity.ScreenCompatibility screenCompatibility)
    {
        Paint paint = new Paint();
        View view = inflater.inflate(R.layout.launcher_application_boxed, null, false);

        return ApplicationsGridAdapter.sizeView(view, screenCompatibility, paint, resources, inflater, icon, 0);
    }

    public ApplicationsGridAdapter(Context context, ArrayList<ApplicationGridBaseItem> items, LauncherActivity.ScreenCompatibility screenCompatibility) {
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mScreenCompatibility = screenCompatibility;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationGridBaseItem info = getItem(position);
        // A new view is inflated for every position and convertView is not reused, so each call
        // measures and scales again starting from the layout's defaults.
        View view = mInflater.inflate(R.layout.launcher_application_boxed, parent, false);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if(info instanceof ApplicationGridItem)
        {
            int height = ApplicationsGridAdapter.sizeView(view, mScreenCompatibility, mPaint, mResources, mInflater, info.getIcon(), info.getTitle());
            info.setIconDrawable(mResources.getDrawable(info.getIcon()));
            lp.height = height;
            if(sStoredViewHeight == -1)
                sStoredViewHeight = lp.height;
        }
        else
        {
            // Placeholders take the stored height so rows line up, and they stay invisible; before
            // any height is stored they keep the layout's own height.
            if(sStoredViewHeight != -1)
                lp.height = sStoredViewHeight;
            view.setVisibility(View.INVISIBLE);
        }

        // The don't-draw flag hides every cell, real or blank, while keeping its size.
        if(mDontDraw)
        {
            view.setVisibility(View.INVISIBLE);
        }

        view.setLayoutParams(lp);
        return view;
    }

    private static int sizeView(View view, LauncherActivity.ScreenCompatibility screenCompatibility, Paint paint, Resources resources, LayoutInflater inflater, int icon, int title)
    {
        boolean graphicsScaleMore = false;
        TextView tv = (TextView) view;
        // In manual scale mode the text size is scaled but kept at 12 px or more; when that floor
        // applies, the text is larger than its scaled size, so the icon is shrunk further below.
        if(screenCompatibility.isManualScale())
        {
            float textSize = tv.getTextSize();
            textSize = screenCompatibility.scale(textSize);
            if(textSize < 12)
            {
                textSize = 12;
                graphicsScaleMore = true;
            }
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if(title != 0)
            tv.setText(title);

        paint.setTypeface(tv.getTypeface());
        paint.setTextSize(tv.getTextSize());
        FontMetrics metrics = paint.getFontMetrics();

        float fRealTextSize = metrics.bottom - metrics.top;

        Drawable d = resources.getDrawable(icon);
        int dWidth = d.getIntrinsicWidth();
        int dHeight = d.getIntrinsicHeight();

        if(screenCompatibility.isManualScale())
        {
            // The icon gets the height left in the scaled natural cell after two text lines. For
            // example, a natural 120 scaled to 60 with 15 px lines leaves 30, so a 48x48 icon
            // becomes 30x30.
            if(graphicsScaleMore)
            {
                float nSFactor;

                int nNatural = getNaturalGridItemSize(inflater, resources, icon);
                int nScaled = screenCompatibility.scale(nNatural);

                float bottomSpace = (2 * fRealTextSize);

                int roomForGraphic = nScaled - ((int)bottomSpace);

                nSFactor = (float) roomForGraphic / dHeight;

                dWidth = (int)(nSFactor * dWidth);
                dHeight = (int)(nSFactor * dHeight);
            }

            d.setBounds(new Rect(0, 0, dWidth, dHeight));
            tv.setCompoundDrawables(null, d, null, null);
        }
        else
        {
            int nNatural = getNaturalGridItemSize(inflater, resources, icon);
            int nScaled = screenCompatibility.scale(nNatural);
            float bottomSpace = (2 * fRealTextSize);
            int roomForGraphic = nScaled - ((int)bottomSpace);
            // Outside manual mode the same fit is applied only when the icon would not fit; an
            // icon that fits keeps its intrinsic bounds.
            if(roomForGraphic < dHeight)
            {
                float nSFactor = (float) roomForGraphic / dHeight;

                dWidth = (int)(nSFactor * dWidth);
                dHeight = (int)(nSFactor * dHeight);

                d.setBounds(new Rect(0, 0, dWidth, dHeight));
                tv.setCompoundDrawables(null, d, null, null);
            }
            else
            {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            }
        }

        // Cell height is the final icon height plus both paddings plus two text lines, and it also
        // seeds the shared stored height if that is still unset.
        dHeight += view.getPaddingBottom();

        int nListHeight = (int)(dHeight + view.getPaddingTop() + (2 * fRealTextSize));

        if(sStoredViewHeight == -1)
            sStoredViewHeight = nListHeight;

        return nListHeight;
    }

    private boolean mDontDraw = false;
    public void setDontDrawFlag(boolean dontDraw) {
        mDontDraw = dontDraw;
    }
}
