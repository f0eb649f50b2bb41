package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.DialogInterface;

/**
 * Cancelling leaves the picker unchanged; the dialog just closes.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final TokenSelector picker;

    DialogCancelListener2(TokenSelector picker) {
        this.picker = picker;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // No action on cancel
    }
}
