/*
 * An ImageView handle that toggles the launcher's drawer on each click; setLauncher must be called
 * before the first click.
 */
package com.quanetro.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HandleImage extends ImageView implements View.OnClickListener {
    private LauncherActivity mLauncher;

    public HandleImage(Context context) {
        super(context);
        setListeners();
    }

    public HandleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListeners();
    }

    public HandleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setListeners();
    }

    /**
     * Every constructor registers the view as its own click listener, so inflated handles and
     * handles built in code behave alike.
     */
    private void setListeners()
    {
        setOnClickListener(this);
    }

    public void setLauncher(LauncherActivity launcherActivity)
    {
        mLauncher = launcherActivity;
    }

    public void onClick(View view) {
        mLauncher.toggleDrawer();
    }
}
