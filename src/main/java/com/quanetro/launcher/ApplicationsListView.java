/*
 * A ListView for the drawer that works like an accordion: clicking a group collapses every other
 * expanded group and toggles the clicked one. Toggling inserts the group's children in the adapter
 * right after it, or removes them. Selection changes are forwarded to LauncherActivity by
 * position, so setLauncher must be called first.
 */
package com.quanetro.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ApplicationsListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private LauncherActivity mLauncher;

    public ApplicationsListView(Context context) {
        super(context);
        init();
    }

    public ApplicationsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ApplicationsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setOnItemClickListener(this);
        setOnItemSelectedListener(this);
        setDivider(null);
    }

    public void setLauncher(LauncherActivity launcher) {
        mLauncher = launcher;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        // The clicked item comes from the row's tag set by ApplicationsListAdapter; rows without a
        // tag and non-group rows are ignored.
        IApplicationListViewItem tag = (IApplicationListViewItem) v.getTag();
        if(tag != null)
        {
            if(tag instanceof GroupListItem)
            {
                GroupListItem groupItem = (GroupListItem)tag;
                ListAdapter adapter = this.getAdapter();
                // Walks from the end, so removing a group's children, which sit after it, only
                // shifts positions already visited. Only groups that were expanded have children
                // in the adapter, so only theirs are removed.
                for(int i = adapter.getCount() - 1; i >= 0; i--)
                {
                    Object o = adapter.getItem(i);
                    if((o instanceof GroupListItem) && (groupItem != o))
                    {
                        boolean wasExpanded = ((GroupListItem)o).isExpanded();
                        ((GroupListItem)o).setExpanded(false);
                        if(wasExpanded)
                        {
                            for(int j = 0; j < ((GroupListItem)o).getChildCount(); j++)
                            {
                                IApplicationListViewItem child = ((GroupListItem)o).getChildren().get(j);
                                ((ApplicationsListAdapter)getAdapter()).remove(child);
                            }
                        }
                    }
                }


                // Positions are looked up again after the collapses above; for example, a group
                // now at 2 with three children gets them at 3, 4 and 5.
                groupItem.setExpanded(!groupItem.isExpanded());
                if(groupItem.isExpanded())
                {
                    for(int j = 0; j < groupItem.getChildCount(); j++)
                    {
                        IApplicationListViewItem child = groupItem.getChildren().get(j);
                        // Each child goes under the group after the children already inserted, so
                        // children keep the order of getChildren.
                        int thePos = ((ApplicationsListAdapter)getAdapter()).getPosition(groupItem);
                        ((ApplicationsListAdapter)getAdapter()).insert(child, thePos + 1 + j);
                    }
                }
                else
                {
                    // Collapsing removes each of the group's children from the adapter by object.
                    for(int j = 0; j < groupItem.getChildCount(); j++)
                    {
                        IApplicationListViewItem child = groupItem.getChildren().get(j);
                        ((ApplicationsListAdapter)getAdapter()).remove(child);
                    }
                }
                ((ApplicationsListAdapter)getAdapter()).notifyDataSetChanged();
            }
        }
    }


    /**
     * The launcher receives the list position, which counts separators and any expanded children.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        mLauncher.updateForListItemSelection(position);
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }
}
