/*
 * A hidden, disabled grid placeholder with zero ids and no Intent, so it is never launched.
 */
package com.quanetro.launcher;

class BlankApplicationGridItem extends ApplicationGridBaseItem {
    BlankApplicationGridItem(BlankApplicationGridItem itemToCopy)
    {
        super(itemToCopy);
    }

    BlankApplicationGridItem()
    {
        super(0, 0, null, null, 0);
    }
}
