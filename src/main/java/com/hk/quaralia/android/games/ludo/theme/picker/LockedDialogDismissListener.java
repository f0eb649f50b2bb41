/*
 * Dismiss listener for the picker's locked-theme dialog; it keeps a reference to the picker but
 * does nothing when the dialog closes.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.DialogInterface;

final class LockedDialogDismissListener implements DialogInterface.OnDismissListener {
    final ThemePicker picker;

    LockedDialogDismissListener(ThemePicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // No action on dismiss
    }
}
