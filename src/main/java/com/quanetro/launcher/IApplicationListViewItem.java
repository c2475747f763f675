/*
 * Common contract for drawer list rows: text and icon as resource ids.
 */
package com.quanetro.launcher;

public interface IApplicationListViewItem
{
    void setText(int textId);
    int getText();

    void setIcon(int iconResId);
    int getIcon();
}
