/*
 * A drawer child row that also holds the IButtonRedirect its row button calls with the purchase
 * state.
 */
package com.quanetro.launcher;

abstract class ChildListItem extends ListItem implements IApplicationListViewItem
{
    IButtonRedirect mRedirect;

    public ChildListItem(int textId, int iconId, IButtonRedirect redirect)
    {
        super(textId, iconId);
        mRedirect = redirect;
    }

    public IButtonRedirect getRedirect()
    {
        return mRedirect;
    }
}
