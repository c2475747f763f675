/*
 * Builds the rows of the launcher's drawer list from three kinds of items: separators, expandable
 * groups and the children under them. Separators become plain, disabled headings. Groups show an
 * icon, a lock state and an expander. Children show a button whose label depends on purchase
 * state, and clicking it passes that state to the item's redirect. Each row carries its item as
 * the view tag, which the list view reads on click.
 */
package com.quanetro.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetro.stargate.R;

import java.util.ArrayList;

public class ApplicationsListAdapter extends ArrayAdapter<IApplicationListViewItem>
{
    private final LayoutInflater mInflater;
    private Context mContext;

    public ApplicationsListAdapter(Context context, ArrayList<IApplicationListViewItem> apps) {
        super(context, 0, apps);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final IApplicationListViewItem info = getItem(position);
        View view;

        if(info instanceof SeparatorListItem)
        {
            // Separator rows are built in code as a 29 px high, centered, bold white heading that
            // cannot take focus.
            final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 29);
            TextView v = new TextView(mContext);
            v.setLayoutParams(layoutParams);
            v.setGravity(Gravity.CENTER);
            v.setText(info.getText());
            v.setFocusable(false);
            v.setBackgroundResource(R.drawable.launcher_handle_gradient);
            v.setTextColor(Color.WHITE);
            v.setTypeface(v.getTypeface(), Typeface.BOLD);

            view = v;
        }
        else if(info instanceof GroupListItem)
        {
            GroupListItem groupItem = (GroupListItem) info;
            view = mInflater.inflate(R.layout.launcher_drawer_content_group, null);
            final TextView text = (TextView) view.findViewById(R.id.launcher_group_text);
            final ImageView icon = (ImageView) view.findViewById(R.id.launcher_group_icon);
            final ImageView expander_icon = (ImageView) view.findViewById(R.id.launcher_group_expander_icon);
            final ImageView lock_icon = (ImageView) view.findViewById(R.id.launcher_group_lock_icon);
            text.setText(groupItem.getText());
            icon.setImageResource(groupItem.getIcon());

            // Any group that is not an OtherProductGroupListItem is cast to MainAppGroupListItem,
            // so only these two group kinds may be added. Other-product groups show no lock; main
            // groups switch to the unlock icon once purchased and otherwise keep the layout's
            // icon.
            if(groupItem instanceof OtherProductGroupListItem)
                lock_icon.setImageDrawable(null);
            else
            {
                MainAppGroupListItem dtgGroup = (MainAppGroupListItem) groupItem;
                if(dtgGroup.isProductPurchased(mContext))
                    lock_icon.setImageResource(R.drawable.purchase_unlock__26x26);
            }

            // The expander shows as maximized or minimized only when the group has children.
            if(groupItem.getChildCount() > 0)
                expander_icon.setImageResource(groupItem.isExpanded() ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized);
            else
                expander_icon.setImageDrawable(null);
        }
        else
        {
            ChildListItem childItem = (ChildListItem) info;
            view = mInflater.inflate(R.layout.launcher_drawer_content_child, null);

            TextView text = (TextView) view.findViewById(R.id.launcher_child_text);
            final ImageView icon = (ImageView) view.findViewById(R.id.launcher_child_icon);
            final Button button = (Button) view.findViewById(R.id.launcher_child_button);
            icon.setImageResource(childItem.getIcon());
            text.setText(childItem.getText());

            final boolean fPurchased;
            // Main-app children read their purchase state: if purchased they show a rate button
            // with a star, otherwise a buy button. Other children always get a more-info button
            // and report not purchased.
            if(childItem instanceof MainAppChildListItem)
            {
                MainAppChildListItem dtgChildItem = (MainAppChildListItem)childItem;
                Resources resources = mContext.getResources();

                if((fPurchased = dtgChildItem.isProductPurchased(mContext)) == true)
                {
                    button.setText(R.string.STR_RATE);
                    button.setCompoundDrawablesWithIntrinsicBounds(0,  0, R.drawable.purchase_button_star_25x14, 0);
                }
                else
                {
                    button.setText(R.string.demo_buy_dialog_button);
                }

                text.setText(resources.getString(childItem.getText()));

            } else {
                fPurchased = false;

                button.setText(R.string.STR_MORE);
                button.setCompoundDrawablesWithIntrinsicBounds(0,  0, R.drawable.purchase_button_info_25x14, 0);
            }

            // The purchase state is captured when the row is built, so the click reports the state
            // as it was at that time.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((ChildListItem)info).getRedirect().doRedirect(fPurchased);
                }
            });
        }

        // ApplicationsListView.onItemClick reads this tag to find the clicked item.
        view.setTag(info);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Separators are disabled; a position outside the list throws inside getItem and is
        // reported as disabled.
        boolean rv = false;
        try {
            if (this.getItem(position) instanceof SeparatorListItem)
                rv = false;
            else
                rv = true;
        }
        catch (IndexOutOfBoundsException e) {}
        return rv;
    }


}
