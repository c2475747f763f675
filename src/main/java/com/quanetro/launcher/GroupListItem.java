/*
 * A drawer group row holding its children and an expanded flag, false unless given; the list view
 * reads both to insert or remove children.
 */
package com.quanetro.launcher;

import java.util.ArrayList;

abstract class GroupListItem extends ListItem implements IApplicationListViewItem
{
    private ArrayList<IApplicationListViewItem> mChildren = new ArrayList<IApplicationListViewItem>();
    private boolean mExpanded;

    public GroupListItem(int textId, int iconId)
    {
        this(textId, iconId, false);
    }

    public GroupListItem(int textId, int iconId, boolean expanded)
    {
        super(textId, iconId);
        mExpanded = expanded;
    }

    public int getChildCount()
    {
        return mChildren.size();
    }

    public boolean isExpanded()
    {
        return mExpanded;
    }

    public void setExpanded(boolean expanded)
    {
        mExpanded = expanded;
    }

    public void addChild(IApplicationListViewItem child)
    {
        mChildren.add(child);
    }

    public void setChildren(ArrayList<IApplicationListViewItem> children)
    {
        // Keeps the caller's list itself, and getChildren returns the live list, so later changes
        // to it show up here.
        mChildren = children;
    }

    public ArrayList<IApplicationListViewItem> getChildren()
    {
        return mChildren;
    }

}
