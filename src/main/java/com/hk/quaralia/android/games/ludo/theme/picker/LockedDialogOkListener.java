/*
 * Click handler for the locked-theme dialog's OK button: it dismisses the picker's lockedDialog,
 * which the picker keeps and shows again on later taps.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;

final class LockedDialogOkListener implements View.OnClickListener {
    final ThemePicker picker;

    LockedDialogOkListener(ThemePicker picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        picker.lockedDialog.dismiss();
    }
}
