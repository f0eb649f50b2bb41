/*
 * Click handler shared by a TokenSelector's free and bonus checkboxes, which makes them act as a
 * two-way radio pair. A null tag marks a checkbox as unchecked, and clicks on the already checked
 * one do nothing. Clicking the unchecked one sets the page count for its mode, checks it and
 * unchecks the other. If the token dialog is open, it also returns to page 0 and redraws.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.view.View;
import android.widget.ImageView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;

final class ModeToggleListener implements View.OnClickListener {
    final TokenSelector picker;

    ModeToggleListener(TokenSelector picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View view) {
        if (view.getTag() == null) {
            if (view == picker.freeCheckbox) {
                picker.pageCount = AchievementTracker.ownedGroups.size();
            } else {
                // Each page holds 5 × 12 taken items, rounded up: 130 taken gives 130 / 60 ≈ 2.17,
                // so 3 pages. With 0 taken the result is 0, which the next line raises to 1.
                picker.pageCount = (int) Math.ceil(AchievementTracker.countTaken() / 5.0f / 12.0f);
            }
            picker.pageCount = Math.max(picker.pageCount, 1);
            view.setTag(0);
            view.setBackgroundResource(R.drawable.round_rect_checked);
            ImageView otherCheckbox = view == picker.freeCheckbox ? picker.bonusCheckbox : picker.freeCheckbox;
            otherCheckbox.setTag(null);
            otherCheckbox.setBackgroundResource(R.drawable.round_rect_unchecked);
            if (picker.tokenDialog.isShowing()) {
                picker.pageIndex = 0;
                TokenSelector.showTokenPage(picker);
            }
        }
    }
}
