/*
 * Unlike ClearSlotCancelListener, its onCancel makes no call on the TokenSelector passed to its
 * constructor.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.content.DialogInterface;

/**
 * Cancelling leaves the picker unchanged; the dialog just closes.
 */
final class EmptyCancelListener implements DialogInterface.OnCancelListener {
    final TokenSelector picker;

    EmptyCancelListener(TokenSelector picker) {
        this.picker = picker;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // No action on cancel
    }
}
