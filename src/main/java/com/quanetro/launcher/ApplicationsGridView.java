/*
 * A GridView for the launcher that launches the clicked item through LauncherActivity and reworks
 * arrow-key navigation so focus never lands on a blank placeholder. Key presses go through
 * handleKeyEvent, which asks testArrowScroll whether the move is allowed and consumes the key when
 * it is not. Other keys and allowed moves fall through to GridView. The view keeps its own copy of
 * the column count for the row arithmetic, and setLauncher must be called before any click.
 */
package com.quanetro.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class ApplicationsGridView extends GridView implements AdapterView.OnItemClickListener {
    private LauncherActivity mLauncher;

    public ApplicationsGridView(Context context) {
        super(context);
        setOnItemClickListener(this);
    }

    public ApplicationsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    public ApplicationsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemClickListener(this);
    }

    public void setLauncher(LauncherActivity launcher) {
        mLauncher = launcher;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ApplicationGridBaseItem item = (ApplicationGridBaseItem) parent.getItemAtPosition(position);
        // Items without an Intent, such as blanks, are ignored on click.
        if(item.getIntent() != null)
        {
            mLauncher.launchApplication(item);
        }
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){
        return handleKeyEvent(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return handleKeyEvent(keyCode, 1, event);
    }

    /**
     * Arrow keys that testArrowScroll refuses are marked handled and never reach GridView, so the
     * selection stays where it is; key-up events and all other keys go to the matching GridView
     * handler for their action.
     */
    private boolean handleKeyEvent(int keyCode, int repeatCount, KeyEvent event) {
        boolean handled = false;

        int action = event.getAction();

        if (action != KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(!testArrowScroll(GridView.FOCUS_UP))
                        handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(!testArrowScroll(GridView.FOCUS_RIGHT))
                        handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(!testArrowScroll(GridView.FOCUS_DOWN))
                        handled = true;
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(!testArrowScroll(GridView.FOCUS_LEFT))
                        handled = true;
                    break;
            }
        }

        if (!handled) {
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    handled = super.onKeyDown(keyCode, event);
                    break;

                case KeyEvent.ACTION_MULTIPLE:
                    handled = super.onKeyMultiple(keyCode, repeatCount, event);
                    break;

                case KeyEvent.ACTION_UP:
                    handled = super.onKeyUp(keyCode, event);
                    break;
            }
        }

        return handled;
    }

    /**
     * Works out the row that holds the selection and the cell the arrow would reach, then returns
     * false only when that cell is a blank placeholder. At a row or grid edge the target stays the
     * current cell, and the result is true. Rows are counted from the top, or from the last item
     * when stacking from the bottom: with 4 columns, 10 items and position 5, the row is 4..7
     * top-down but 2..5 bottom-up.
     */
    protected boolean testArrowScroll(int direction) {
        boolean canMove = true;
        int selectedPosition = super.getSelectedItemPosition();
        int numColumns = mNumColumns;

        int startOfRowPos = -1;
        int endOfRowPos = -1;

        int newPos = selectedPosition;
        int itemCount = getCount();

        if(!isStackFromBottom()) {
            startOfRowPos = (selectedPosition / numColumns) * numColumns;
            endOfRowPos = Math.min(startOfRowPos + numColumns - 1, itemCount - 1);
        } else {
            int invertedSelection = itemCount - 1 - selectedPosition;
            endOfRowPos = itemCount - 1 - (invertedSelection / numColumns) * numColumns;
            startOfRowPos = Math.max(0, endOfRowPos - numColumns + 1);
        }

        switch(direction) {
            case FOCUS_LEFT:
                if(selectedPosition > startOfRowPos) {
                    newPos--;
                    canMove = true;
                }
                break;

            case FOCUS_RIGHT:
                if(selectedPosition < endOfRowPos) {
                    newPos++;
                    canMove = true;
                }
                break;

            case FOCUS_UP:
                if(startOfRowPos > 0)
                {
                    // Up and down move one full row, clamped to the first or last item.
                    newPos = Math.max(0, selectedPosition - numColumns);
                    canMove = true;
                }
                break;

            case FOCUS_DOWN:
                if(endOfRowPos < itemCount - 1)
                {
                    newPos = Math.min(selectedPosition + numColumns, itemCount - 1);
                    canMove = true;
                }
                break;
        }

        //we can only move into visible items
        if(newPos >= 0 && newPos < getAdapter().getCount())
        {
            ApplicationGridBaseItem newSelectedItem = (ApplicationGridBaseItem)getAdapter().getItem(newPos);
            if(newSelectedItem instanceof BlankApplicationGridItem)
                canMove = false;
        }

        return canMove;
    }

    /**
     * Mirrors the column count passed to setNumColumns; it must be positive before arrow keys
     * arrive, because testArrowScroll divides by it.
     */
    private int mNumColumns;

    @Override
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;

        super.setNumColumns(numColumns);
    }

    /**
     * Selects the first position whose item matches by icon, product and title; returns false for
     * blanks or when nothing matches.
     */
    public boolean setSelection(ApplicationGridBaseItem item)
    {
        if(!(item instanceof BlankApplicationGridItem))
        {
            boolean bSet = false;
            int count = getAdapter().getCount();
            int i;
            for(i = 0; i < count; i++)
            {
                ApplicationGridBaseItem curItem = (ApplicationGridBaseItem)this.getItemAtPosition(i);
                if(curItem.isSameItem(item))
                    break;
            }

            if(i < count)
            {
                setSelection(i);
                bSet = true;
            }

            return bSet;
        }

        return false;
    }

    /**
     * Selects the first non-blank position and leaves the selection unchanged when every item is
     * blank.
     */
    public void setSelectionToFirstVisible()
    {
        int count = getAdapter().getCount();
        int i;
        for(i = 0; i < count; i++)
        {
            if(!(this.getItemAtPosition(i) instanceof BlankApplicationGridItem))
                break;
        }

        if(i < count)
        {
            setSelection(i);
        }
    }
}
