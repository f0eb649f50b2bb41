/*
 * Builds the "Continue game?" dialog once, caches it in the board view's dialogContinue field, and
 * shows it if it is not already visible. Yes only dismisses it, so this class's dismiss listener
 * unlocks input. No first replaces that listener, so the same dismissal returns to the title
 * screen instead.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.util.AppResources;

final class ContinueDialogThread extends Thread {
    final GameBoardView screen;
    ContinueDialogThread(GameBoardView screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        // The dialog is built only on the first run; later runs reuse the cached dialog with
        // whatever dismiss listener it last had.
        if (screen.dialogContinue == null) {
            screen.dialogContinue = new Dialog(screen.activity, R.style.Theme_CustomDialog);
            LayoutInflater inflater = (LayoutInflater)screen.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout dialogLayout = (LinearLayout)inflater.inflate(R.layout.confirm_dialog, null);
            screen.dialogContinue.setContentView(dialogLayout);
            TextView textView = (TextView)dialogLayout.findViewById(R.id.txt_question);
            textView.setTypeface(AppResources.typeface);
            textView.setTextSize(16);
            textView.setTextColor(0xFFFFFFFF);
            textView.setText("Continue game?");
            Button okButton = (Button)dialogLayout.findViewById(R.id.btn_ok);
            okButton.setText("Yes");
            okButton.setOnClickListener(new ContinueYesListener(this));
            // This lookup goes through the dialog rather than the layout, so it only works after
            // setContentView above has attached the layout.
            Button cancelButton = (Button)screen.dialogContinue.findViewById(R.id.btn_cancel);
            cancelButton.setText("No");
            cancelButton.setOnClickListener(new ContinueNoListener(this));
            screen.dialogContinue.setOnDismissListener(new ContinueDialogDismissListener(this));
            WindowManager.LayoutParams layoutParams = screen.dialogContinue.getWindow().getAttributes();
            // The dimAmount is read, changed and written back, so the board behind the dialog is
            // dimmed to 0.4 without touching other window attributes.
            layoutParams.dimAmount = 0.4f;
            screen.dialogContinue.getWindow().setAttributes(layoutParams);
            // With cancelable off, the back key and outside taps cannot close the dialog, so only
            // Yes or No can.
            screen.dialogContinue.setCancelable(false);
        }
        // Guards against calling show again when a repeat run finds the dialog already on screen.
        if (!screen.dialogContinue.isShowing()) {
            screen.dialogContinue.show();
        }
    }
}
