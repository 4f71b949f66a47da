/*
 * Shared click listener that does nothing, so tapping a dialog button only closes that dialog.
 */
package com.starmicronics.mpoputility;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    public static final DismissClickListener instance = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }

}
