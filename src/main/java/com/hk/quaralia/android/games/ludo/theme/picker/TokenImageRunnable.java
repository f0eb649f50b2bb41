/*
 * Reveals one token cell: shows its image with the bitmap stored for this cell view in
 * pendingBitmaps, plays the pop-in animation, and fades in the cell background.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.util.ViewThread;

final class TokenImageRunnable extends ViewThread
{
	final TokenSelector selector;
	
	TokenImageRunnable(TokenSelector tokenselector, View view)
	{
		super(view);
		selector = tokenselector;
	}
	
	@Override
	public final void run()
	{
		ImageView token_image = (ImageView)view.findViewById(R.id.token_image);
		token_image.setVisibility(View.VISIBLE);
		
		token_image.setImageBitmap((Bitmap) selector.pendingBitmaps.get(view));
		token_image.startAnimation(AnimationUtils.loadAnimation(selector.context, R.anim.token_pop_in));

		View token_back = view.findViewById(R.id.token_image_back);
		// A non-null tag on the cell view gives the background its on look.
		if (view.getTag() != null)
		{
			token_back.setBackgroundResource(R.drawable.custom_btn_token_on);
		}
		token_back.startAnimation(AnimationUtils.loadAnimation(selector.context, R.anim.fadein));
		// Only an image tagged with a non-negative Integer becomes clickable; any other tag leaves
		// the image without a click handler.
		if (token_image.getTag() instanceof Integer && ((Integer) token_image.getTag()).intValue() >= 0)
			token_image.setOnClickListener(new TokenPickListener(this));

	}
}
