package com.hk.quaralia.android.games.ludo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.audio.SoundManager;
import com.hk.quaralia.android.games.ludo.billing.BillingManager;
import com.hk.quaralia.android.games.ludo.board.PieceRing;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.piece.MoveStep;
import com.hk.quaralia.android.games.ludo.piece.Piece;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.Vector;

/**
 * A pool of resources to be shared throughout the application's lifetime.
 */
public final class AppResources {
	public static SoundManager SoundPlayer;
	public static String gameTag = null;
	public static boolean showAds = true;
	public static boolean UNLOCKED = false;
	/**
	 * 152 of 255.
	 */
	public static int startAlpha = 128 + 24;
	public static int framesPerSecond = 0;
	public static Typeface typeface;
	public static float DENSITY_SCALE = 0;
	public static Settings2 PlayerSlot = new Settings2();
	public static AchievementTracker localTracker = null,
			remoteTracker = null;

	public static int frameIndex = 0;
	public static Bitmap overlayBitmap = null;
	public static Rect BoardRect = new Rect(), BoardSrcRect = new Rect();

	public static BitmapShader WoodShader = null;
	public static Matrix RotateMatrix = null;
	public static BitmapDrawable DIALOG_BACKGROUND = null;
	public static RectF scrollRect = new RectF();
	public static BillingManager GameSession = null;
	public static int maxScores[] = new int[16];
	public static int BOARD_OFFSET = 0, bannerHeight = 0;
	public static boolean largeLayout = false;
	public static String gameVersion = "1.0";
	public static RectF tempRect = new RectF(), scratchRect = new RectF();
	public static Rect boardRect = new Rect(), hitRect = new Rect();
	public static Object IMAGE_CACHE = null, THEME_CACHE = null;

	/**
	 * Figures out which base image variant exists in the assets for the given
	 * token.
	 * 
	 * @param context
	 *            The context whose assets are searched.
	 * @param textureId
	 *            The path prefix below "images/tokens/".
	 * @param index
	 *            The token index.
	 * @return 1 if "_b.png" exists, 0 if "_b_r.png" exists, 2 if "_b_s.png"
	 *         exists, -1 otherwise.
	 */
	public static int tokenVariant(Context context, String textureId,
			int index) {
		// The probes run in this order, so if several variants exist, "_b.png" wins. tokenSuffix
		// turns the result back into the file name suffix.
		try {
			context.getAssets().open(
					"images/tokens/" + textureId + "token" + index
							+ "_b.png").close();
			return 1;
		} catch (IOException e) {
		}

		try {
			context.getAssets().open(
					"images/tokens/" + textureId + "token" + index
							+ "_b_r.png").close();
			return 0;
		} catch (IOException e) {
		}

		try {
			context.getAssets().open(
					"images/tokens/" + textureId + "token" + index
							+ "_b_s.png").close();
			return 2;
		} catch (IOException e) {
		}

		return -1;
	}

	/**
	 * @param dest
	 *            The rectangle to transform so it fits inside 'view' and has a
	 *            height to width ratio equal to tgtSize. Note: the rectangle's
	 *            width and height may not be respected since the view is only
	 *            so big.
	 * @param ptr
	 *            A point within the rectangle. It is moved to the center of
	 *            the resulting rectangle.
	 * @param tgtSize
	 *            The follow-through aspect ratio (i.e. the rect's height to
	 *            width ratio
	 * @param view
	 *            The view's area. Should be (0, 0, view w, view h). Its bottom
	 *            is set to the fitted height.
	 * @param scale
	 *            The scale factor to use.
	 * @return Half the difference between the fitted height and the view's
	 *         previous bottom.
	 */
	public static int computeOffsetY(final Rect dest, final Point ptr,
			final Rect view, final Rect tgtSize, final float scale) {
		// The fitted height is the view width times tgtSize's height-to-width ratio. For example,
		// tgtSize 400x600 and view width 480 give 720.
		final int final_height = (int) ((float) tgtSize.height()
				/ (float) tgtSize.width() * (float) view.width());
		final int final_width = view.width();

		dest.left = 0;
		dest.top = 0;
		dest.right = (int) (final_width * scale);
		dest.bottom = (int) (final_height * scale);
		int startx = ptr.x - dest.width() / 2, starty = ptr.y - dest.height()
				/ 2;

		if (startx < 0)
			startx = 0;
		else if (dest.right + startx > view.width())
			startx = view.width() - dest.width();

		// Vertically the rectangle is kept inside the fitted height, not the view. The max keeps
		// starty at 0 or more when dest is taller.
		if (starty < 0)
			starty = 0;
		else if (dest.bottom + starty > final_height)
			starty = Math.max(final_height - dest.height(), 0);

		dest.offsetTo(startx, starty);
		// ptr is moved to the centre of the clamped rectangle, so callers get where it really
		// ended up.
		ptr.x = startx + dest.width() / 2;
		ptr.y = starty + dest.height() / 2;

		// The difference must be taken before view.bottom is overwritten. For example, fitted 720
		// against an old bottom of 800 returns -40.
		final int diff = (final_height - view.bottom) / 2;
		view.bottom = final_height;
		return diff;
	}

	/**
	 * @param dest
	 *            The rectangle to transform so it fits inside 'view' and has a
	 *            width to height ratio equal to tgtSize. Note: the rectangle's
	 *            width and height may not be respected since the view is only
	 *            so big.
	 * @param ptr
	 *            A point within the rectangle. It is moved to the center of
	 *            the resulting rectangle.
	 * @param tgtSize
	 *            The follow-through aspect ratio (i.e. the rect's width to
	 *            height ratio
	 * @param view
	 *            The view's area. Should be (0, 0, view w, view h). Its right
	 *            is set to the fitted width.
	 * @param scale
	 *            The scale factor to use.
	 * @return Half the difference between the fitted width and the view's
	 *         previous right.
	 */
	public static int computeOffsetX(final Rect dest, final Point ptr,
			final Rect view, final Rect tgtSize, final float scale) {
		final int final_width = (int) ((float) tgtSize.width()
				/ (float) tgtSize.height() * (float) view.height());
		final int final_height = view.height();

		dest.left = 0;
		dest.top = 0;
		dest.right = (int) (final_width * scale);
		dest.bottom = (int) (final_height * scale);
		int startx = ptr.x - dest.width() / 2, starty = ptr.y - dest.height()
				/ 2;

		// If dest is at least as wide as the fitted width, or would start left of 0, it is pinned
		// to the left edge.
		if (dest.width() < final_width && startx >= 0) {
			if (dest.right + startx > final_width)
				startx = Math.max(final_width - dest.width(), 0);
		} else
			startx = 0;

		if (starty < 0)
			starty = 0;
		else if (dest.bottom + starty > view.height())
			starty = view.height() - dest.height();

		dest.offsetTo(startx, starty);
		ptr.x = startx + dest.width() / 2;
		ptr.y = starty + dest.height() / 2;

		// The difference must be taken before view.right is overwritten.
		final int diff = (final_width - view.right) / 2;
		view.right = final_width;
		return diff;
	}

	/**
	 * Loads a bitmap from the assets and scales it by half of the device's
	 * density factor.
	 * 
	 * @param context
	 *            The context to use for determining the scale.
	 * @param path
	 *            The path to the file within the assets directory, e.g.
	 *            "images/board.png".
	 * @return The loaded bitmap, or null if it could not be read.
	 */
	public static Bitmap loadAssetBitmap(final Context context,
			final String path) {
		try (InputStream in = context.getAssets().open(path)) {
			Bitmap loaded = BitmapFactory.decodeStream(in);
			// The bitmap is scaled by half the density. For example, density 2.0 gives 1.0 and no
			// rescale, and 3.0 gives 1.5.
			float scale = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 1,
					context.getResources().getDisplayMetrics());
			scale /= 2.0f;
			if (scale != 1.0f) {
				final Bitmap newBit = Bitmap.createScaledBitmap(loaded,
						(int) (loaded.getWidth() * scale),
						(int) (loaded.getHeight() * scale), true);
				loaded.recycle();
				loaded = newBit;
			}
			return loaded;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Yields a bitmap of the on-screen appearance of a token.
	 * <ul>
	 * <li>It loads the base image from a path like
	 * "images/tokens/<i>path</i><b>token</b><i>index</i><b>_b</b>[variant]<b>.png</b>"
	 * <li>If 'tint' is not -1, the token image is tinted with that color
	 * and drawn centered on top of the base image.
	 * </ul>
	 * 
	 * @param context
	 *            The context to evaluate the resources from.
	 * @param filePath
	 *            The path prefix below "images/tokens/".
	 * @param index
	 *            The token index to use.
	 * @param tint
	 *            The tint color, or -1 for the base image only.
	 * @param scale
	 *            The scale factor to use. If this is -1, no scaling is done.
	 * @return The bitmap representation of the token of the given type and
	 *         scale.
	 */
	public static Bitmap loadBitmap(final Context context,
			final String filePath, final int index, final int tint,
			final float scale) {
		// But first, figure out if there are different sort of tokens.
		final String token_type = tokenSuffix(tokenVariant(context, filePath,
				index));

		// Now load the base image of the token.
		Bitmap imgC = loadBitmap(context, "images/tokens/" + filePath
				+ "token" + index + "_b" + token_type + ".png", scale);
		// A token whose base can't be read (a theme whose name is hidden) takes the default token.
		if (imgC == null && !(filePath + index).equals("themes/default/1"))
			return loadBitmap(context, "themes/default/", 1, tint, scale);

		// The plain tint image "token<index>.png" must exist when a tint is given. Both
		// intermediate bitmaps are recycled; the caller owns the result.
		if (tint != -1) {
			Bitmap imgB = loadBitmap(context, "images/tokens/" + filePath
					+ "token" + index + ".png", scale);

			// Tint the token and draw it centered on the base image
			Bitmap b = tintBitmap(imgC, imgB, tint);
			imgC.recycle();
			imgC = null;
			imgB.recycle();
			imgB = null;
			imgC = b;
		}
		return imgC;
	}

	/**
	 * Draws a copy of the top bitmap, multiplied with the given color, centered
	 * on top of the bottom bitmap.
	 * 
	 * @param bottom
	 *            The backdrop bitmap image.
	 * @param top
	 *            The overlay image, which is tinted.
	 * @param color
	 *            The color with which to tint the image
	 * @return The result from combining the two images.
	 */
	public static Bitmap tintBitmap(final Bitmap bottom, final Bitmap top,
			final int color) {
		final Bitmap finalBitmap = Bitmap.createBitmap(bottom.getWidth(),
				bottom.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(finalBitmap);
		canvas.drawBitmap(bottom, 0f, 0f, null);

		final Rect srcRect = new Rect(0, 0, top.getWidth(), top.getHeight()), dstRect = new Rect(
				srcRect);
		// The top image is centred on the bottom one. For example, widths 100 and 60 give an
		// offset of 20. A larger top image gets a negative offset and is clipped.
		dstRect.offsetTo((bottom.getWidth() - top.getWidth()) / 2,
				(bottom.getHeight() - top.getHeight()) / 2);

		// The tint is applied to a copy so the caller's top bitmap is left unchanged. With an
		// opaque colour, MULTIPLY keeps the image's own transparency.
		final Bitmap b = top.copy(Bitmap.Config.ARGB_8888, true);
		final Canvas c = new Canvas(b);
		c.drawColor(color, PorterDuff.Mode.MULTIPLY);

		canvas.drawBitmap(b, srcRect, dstRect, null);
		b.recycle();

		return finalBitmap;
	}

	/**
	 * Multiplies the first bitmap with the given color and draws the second
	 * bitmap over it with partial alpha. Both given bitmaps are recycled.
	 * 
	 * @param imgA
	 *            The image to tint.
	 * @param imgB
	 *            The image drawn on top.
	 * @param color
	 *            The color to tint with.
	 * @param paint
	 *            The paint object used to draw the top image.
	 * @return The combined bitmap.
	 */
	public static Bitmap composeButton(final Bitmap imgA,
			final Bitmap imgB, final int color, final Paint paint) {
		final Bitmap buffer = Bitmap.createBitmap(imgA.getWidth(),
				imgA.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(buffer);
		c.drawBitmap(imgA, 0f, 0f, null);
		c.drawColor(color, PorterDuff.Mode.MULTIPLY);
		// imgA is recycled here, so callers must not use it after this call.
		imgA.recycle();

		// Draw the mask on top of this
		c = new Canvas(buffer);
		// 144 of 255 draws the mask at about 56% opacity. The paint is left at 255 afterwards, not
		// at its previous alpha.
		paint.setAlpha(144);
		c.drawBitmap(imgB, 0f, 0f, paint);
		paint.setAlpha(255);
		imgB.recycle();
		return buffer;
	}

	/**
	 * Loads a token image of a theme.
	 * 
	 * @param context
	 *            The context from which to get the resources.
	 * @param loadIndex
	 *            The theme index times 16 plus the token index within the
	 *            theme.
	 * @param tint
	 *            The tint color, or -1 for none.
	 * @param density
	 *            The scale factor to use.
	 * @return The token bitmap.
	 */
	public static Bitmap loadBitmap(final Context context, int loadIndex,
			int tint, float density) {
		// loadIndex / 16 picks the theme and loadIndex % 16 + 1 the token 1..16. For example, 37
		// gives theme 2, token 6.
		return loadBitmap(context, "themes/"
				+ ((Achievement) AchievementTracker.byId.get(loadIndex / 16)).description
				+ "/", (loadIndex % 16) + 1, tint, density);
	}

	/**
	 * Loads the last token image of the given achievement's theme.
	 * 
	 * @param context
	 *            The context from which to get the resources.
	 * @param tint
	 *            The tint color, or -1 for none.
	 * @param achievement
	 *            The achievement whose image is loaded.
	 */
	public static Bitmap loadBitmap(final Context context,
			final int tint, final Achievement achievement) {
		// Token 16 of the theme is used. DENSITY_SCALE must already be set by initResources; while
		// it is 0 the scaled size would be zero.
		return loadBitmap(context, achievement.trophyId * 16 + 15,
				tint, .8f * AppResources.DENSITY_SCALE);
	}

	/**
	 * Draws a board for a given theme into the given bitmap.
	 * 
	 * @param bg
	 *            The bitmap to draw into, or null to create one.
	 * @param themeIndex
	 *            The index of the theme to draw.
	 * @param width
	 *            The target width in pixels of the drawn board, or -1 to keep
	 *            the image's size.
	 */
	public static Bitmap loadBitmap(final Context context,
			final Bitmap bg, final int themeIndex, final int width) {
		return drawTheme(context, bg, themeIndex, width);
	}

	private static Bitmap drawTheme(final Context context, final Bitmap bg,
			final int themeIndex, final int width) {
		final String themeName = ((Achievement) AchievementTracker.byId
				.get(themeIndex)).description;
		// An empty or missing theme name has no board image, and null is returned.
		final boolean noTheme = themeName == null || themeName.equals("");
		try {
			if (!noTheme) {
				final InputStream in = context.getAssets().open(
						"images/board/themes/" + themeName + ".png");
				final Bitmap loaded = BitmapFactory.decodeStream(in);
				in.close();
				Bitmap result;
				// For example, an 800x600 image with width 400 is drawn at 400x300. A supplied bg
				// is drawn into from its top-left corner and must be at least that big.
				if (width != loaded.getWidth() && width != -1) {
					final int finalHeight = (int) (loaded.getHeight() * ((float) width / loaded
							.getWidth()));
					if (bg == null) {
						result = Bitmap.createBitmap(width, finalHeight,
								Bitmap.Config.RGB_565);
					} else {
						result = bg;
					}
					Canvas c = new Canvas(result);
					Rect srcRect = new Rect(), dstRect = new Rect();

					srcRect.top = 0;
					srcRect.left = 0;
					srcRect.right = loaded.getWidth();
					srcRect.bottom = loaded.getHeight();

					dstRect.top = 0;
					dstRect.left = 0;
					dstRect.right = width;
					dstRect.bottom = finalHeight;

					c.drawBitmap(loaded, srcRect, dstRect, null);
					if (loaded != result)
						loaded.recycle();
					return result;
				}
				// At its own width, the image is copied into a mutable RGB_565 bitmap, or drawn
				// into bg at the origin.
				if (bg == null) {
					result = loaded.copy(Bitmap.Config.RGB_565, true);
				} else {
					new Canvas(bg).drawBitmap(loaded, 0f, 0f, null);
					result = bg;
				}
				loaded.recycle();
				return result;
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Returns a darkened grayscale copy of the given bitmap. Pixels with an
	 * alpha of 80 or less are left as they are.
	 */
	public static Bitmap createDisabledBitmap(final Bitmap source) {
		final Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
		final IntBuffer pixels = IntBuffer.allocate(copy.getWidth()
				* copy.getHeight());
		copy.copyPixelsToBuffer(pixels);
		// duplicate() shares storage with pixels, so writing to result at an index only changes
		// the pixel already read from that index.
		final IntBuffer result = pixels.duplicate();
		((Buffer) pixels).rewind();
		while (pixels.hasRemaining()) {
			final int position = pixels.position();
			final int pixel = pixels.get();
			// For example, a pixel of (200, 100, 60) averages 120 and becomes gray 56. Averages
			// below 64 clamp to black. The average treats red and blue alike, so the byte order in
			// the buffer does not change the result.
			int gray = (Color.red(pixel) + Color.green(pixel) + Color
					.blue(pixel)) / 3 - 64;
			if (gray < 0)
				gray = 0;
			// Pixels with alpha above 80 become fully opaque gray; others keep their original
			// value.
			if (Color.alpha(pixel) > 80)
				result.put(position, gray
						| (0xff000000 | gray << 16 | gray << 8));
		}
		((Buffer) result).rewind();
		copy.copyPixelsFromBuffer(result);
		return copy;
	}

	/**
	 * Loads an image from the assets. If its width differs from maxWidth, it
	 * is scaled proportionally into 'bg' (or into a new bitmap when 'bg' is
	 * null); otherwise it is drawn into 'bg', or returned as loaded when 'bg'
	 * is null.
	 * 
	 * @param context
	 *            The context with which to use AssetManager to load the
	 *            image.
	 * @param bg
	 *            The bitmap to draw into, or null.
	 * @param filePath
	 *            The path to load, e.g. 'board/main.png'.
	 * @param absolute
	 *            If true and no bitmap to draw into is given, a mutable copy of
	 *            the unscaled image is returned.
	 * @param useAlpha
	 *            Whether a newly created bitmap keeps an alpha channel.
	 * @param maxWidth
	 *            The width of the result.
	 * @return The resulting bitmap, or null if the image could not be read.
	 */
	public static Bitmap loadBitmap(final Context context,
			Bitmap bg, final String filePath, final boolean absolute,
			final boolean useAlpha, final int maxWidth) {
		try (InputStream in = context.getAssets().open(filePath)) {
			final Bitmap loaded = BitmapFactory.decodeStream(in);

			// For example, a 1024x768 image with maxWidth 512 yields 512x384 when no bg is given.
			if (maxWidth != loaded.getWidth()) {
				final int finalHeight = (int) (loaded.getHeight() * ((float) maxWidth / loaded
						.getWidth()));
				if (bg == null) {
					bg = Bitmap.createBitmap(maxWidth, finalHeight,
							((useAlpha) ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565));
				}
			} else if (bg == null) {
				// Without absolute, the decoded bitmap itself is returned.
				if (absolute) {
					bg = loaded.copy(loaded.getConfig(), true);
					loaded.recycle();
					return bg;
				}
				return loaded;
			}

			Canvas c = new Canvas(bg);
			Rect srcRect = new Rect(), dstRect = new Rect();

			srcRect.top = 0;
			srcRect.left = 0;
			srcRect.right = loaded.getWidth();
			srcRect.bottom = loaded.getHeight();

			dstRect.top = 0;
			dstRect.left = 0;
			// The image is stretched to bg's full size, so a supplied bg of another shape distorts
			// it.
			dstRect.right = bg.getWidth();
			dstRect.bottom = bg.getHeight();

			c.drawBitmap(loaded, srcRect, dstRect, null);
			loaded.recycle();
		} catch (IOException e) {
			return null;
		}
		return bg;
	}

	public static void logDebug() {
	}

	/**
	 * Load an image without scaling.
	 * 
	 * @param context
	 *            The context to load the image in.
	 * @param path
	 *            The path to load the image from
	 */
	public static Bitmap loadAsset(Context context, String path) {
		return loadBitmap(context, path, -1f);
	}

	public static void mapToScreen(Point dest, final float stX, final float stY,
			final int startx, final int starty, final float DENSITY_SCALE) {
		// For example, stX 150, startx 100 and a scale of 1.5 give x 75.
		dest.x = (int) ((stX - startx) * DENSITY_SCALE);
		dest.y = (int) ((stY - starty) * DENSITY_SCALE);
	}

	public static void computeClampRect(final Rect dest, final Rect src,
			final Rect viewport, final float mX, final float mY) {
		// Wider sources are fitted to the viewport's height, others to its width.
		final float srcf = (float) src.width() / src.height();
		final float tgt_scale_w, tgt_scale_h;
		if (src.width() > src.height()) {
			tgt_scale_w = srcf * viewport.height();
			tgt_scale_h = (float) viewport.height();
		} else {
			tgt_scale_w = (float) viewport.width();
			tgt_scale_h = tgt_scale_w / srcf;
		}

		final float scale_f_h = tgt_scale_h * mX;
		final float scale_f_w = tgt_scale_w * mX;
		final float maxDiffX = 120f, maxDiffY = 60f;

		// Margins when the scaled content is smaller than the viewport
		final int bx, by;
		if (scale_f_h > viewport.height())
			by = 0;
		else
			by = (int) Math.min((viewport.height() - scale_f_h) / 2f, maxDiffY);
		if (scale_f_w > viewport.width())
			bx = 0;
		else
			bx = (int) Math.min((viewport.width() - scale_f_w) / 2f, maxDiffX);

		// dest is the range the content's centre may take. For example, a source of 800x600, a
		// viewport of 480x320 and mX 0.5 give a scaled size of 213x160 and margins of 120 and 60
		// (both capped). That yields top 140, bottom 180, left 226, right 253. When the scaled
		// content exceeds the viewport, top equals bottom and left equals right.
		final float xS = scale_f_w / 2f, yS = scale_f_h / 2f;
		dest.top = (int) (by + yS);
		dest.left = (int) (bx + xS);
		dest.bottom = (int) (Math.max(scale_f_h, viewport.height()) - yS - by);
		dest.right = (int) (Math.max(scale_f_w, viewport.width()) - xS - bx);

		// Equal factors collapse dest to the single centre point of the larger of content and
		// viewport. mY is not used otherwise.
		if (mX == mY) {
			dest.bottom = dest.top = (int) (Math.max(scale_f_h,
					viewport.height()) / 2);
			dest.right = dest.left = (int) (Math.max(scale_f_w,
					viewport.width()) / 2);
		}
	}

	public static void drawBitmap(final Bitmap image, final int centerX,
			final int centerY, final Canvas canvas, Rect viewBox,
			final float scaleX, final float scaleY, final float scaleZ,
			final int alpha, final Rect scaleRect, final Rect dstRect,
			final Rect tmpRect, final Paint paint) {
		final int cx = image.getWidth() / 2, cy = image.getHeight() / 2;
		// Scale the image around its center per the given scale
		scaleRect.top = centerY - cy;
		scaleRect.left = centerX - cx;
		scaleRect.right = scaleRect.left + image.getWidth();
		scaleRect.bottom = scaleRect.top + image.getHeight();
		dstRect.left = 0;
		dstRect.top = 0;
		dstRect.right = image.getWidth();
		dstRect.bottom = image.getHeight();

		tmpRect.top = (int) ((scaleRect.top - viewBox.top) * scaleX);
		tmpRect.left = (int) ((scaleRect.left - viewBox.left) * scaleX);
		tmpRect.right = tmpRect.left + (int) (scaleRect.width() * scaleX);
		tmpRect.bottom = tmpRect.top + (int) (scaleRect.height() * scaleX);
		// The same delta is taken from both sides, so the width shrinks by twice delta. For
		// example, width 100 and scaleY 0.8 give delta 20 and width 60.
		int delta = tmpRect.width() - (int) (tmpRect.width() * scaleY);
		tmpRect.left += delta;
		tmpRect.right -= delta;
		delta = tmpRect.height() - (int) (tmpRect.height() * scaleZ);
		tmpRect.top += delta;
		tmpRect.bottom -= delta;

		// The paint is returned at full alpha, not at its previous value.
		paint.setAlpha(alpha);
		canvas.drawBitmap(image, dstRect, tmpRect, paint);
		paint.setAlpha(255);
	}

	public static void drawShadow(final Canvas canvas, final int shifty,
			final int boardHeight, final int lastPlayerRingX,
			final Paint paint, final int offset) {
		final float min_bar_height = 80f * AppResources.DENSITY_SCALE;
		final float max_bar_height = canvas.getHeight() / 2;
		final float height = canvas.getHeight();
		// For example, canvas height 800 and board height 3200 give a 200-pixel bar. The bar is
		// never under 80 dp-scaled pixels nor over half the canvas, and the half-canvas cap wins
		// if the two clash.
		final float bar_height = Math.min(
				Math.max(height / boardHeight * height, min_bar_height),
				max_bar_height);

		// Distance from the top of the canvas to the top of the scroll bar
		final float bar_delta = (height - bar_height) / boardHeight
				* -(shifty - canvas.getHeight() / 2);

		final float padding = 15f * AppResources.DENSITY_SCALE;
		final float width = 10f * AppResources.DENSITY_SCALE;
		// The bar sits right of the last player ring but is kept inside the canvas width.
		scrollRect.left = Math.min(lastPlayerRingX + padding,
				canvas.getWidth() - padding - width);
		scrollRect.top = bar_delta;
		scrollRect.right = scrollRect.left + width;
		scrollRect.bottom = bar_height + scrollRect.top;

		// Bounds check
		if (scrollRect.top < 0) {
			scrollRect.top = 0;
			scrollRect.bottom = Math.max(scrollRect.bottom, min_bar_height);
		}
		if (scrollRect.bottom > canvas.getHeight()) {
			scrollRect.bottom = canvas.getHeight();
			scrollRect.top = Math.min(scrollRect.top, canvas.getHeight()
					- min_bar_height);
		}

		// Draw the bar on the canvas
		paint.setColor(0xC0808080);
		paint.setStyle(Paint.Style.FILL);
		// setColor set alpha to 0xC0 (192), so the bar fades to 192 - offset, floored at 0.
		paint.setAlpha(Math.max(paint.getAlpha() - offset, 0));
		canvas.drawRect(scrollRect, paint);
		paint.setAlpha(255);
	}

	/**
	 * Draws a loading screen without a background image. Same as
	 * {@link AppResources#drawLoadingScreen(Bitmap, int, Canvas, Bitmap, int, int, TextPaint)}
	 * with a null background.
	 * 
	 * @param n
	 *            The counter which we use to determine the status of the dots.
	 * @param canvas
	 *            The canvas on which to draw the screen.
	 * @param image
	 *            The image to draw above the text.
	 * @param midx
	 *            The width of the drawing area.
	 * @param midy
	 *            The height of the drawing area.
	 * @param paint
	 *            The paint object to use to draw.
	 */
	public static void drawMessage(final int n, final Canvas canvas,
			final Bitmap image, final int midx, final int midy, TextPaint paint) {
		drawLoadingScreen(null, n, canvas, image, midx, midy, paint);
	}

	/**
	 * Draws the loading screen: a background color, an optional background
	 * image cropped to the canvas, the "Loading" text with up to three dots and
	 * an optional image above the text.
	 * 
	 * @param background
	 *            The back drop image. If null, no image will be drawn.
	 * @param n
	 *            The current progress of the loading screen.
	 * @param canvas
	 *            The background on which to draw.
	 * @param logo
	 *            The image above the text. If null, no image will be drawn.
	 * @param midx
	 *            The width of the drawing area.
	 * @param midy
	 *            The height of the drawing area.
	 * @param paint
	 *            The paint object to use to draw.
	 */
	public static void drawLoadingScreen(final Bitmap background, final int n,
			final Canvas canvas, final Bitmap logo, final int midx,
			final int midy, TextPaint paint) {
		String loading = "Loading";
		// n 0..9 shows one dot, 10..19 two, 20..30 three, and above 30 none.
		if (n <= 30) {
			loading += ".";
			loading += ((n >= 10) ? "." : "");
			loading += ((n >= 20) ? "." : "");
		}

		canvas.drawRGB(75, 131, 180);
		if (background != null) {
			// Crop the background to the canvas' aspect ratio. Maintain the
			// center.
			if (canvas.getWidth() > canvas.getHeight()) {
				int desiredHeight = (int) ((float) canvas.getHeight()
						/ canvas.getWidth() * background.getWidth());
				BoardRect.left = 0;
				BoardRect.right = background.getWidth();
				BoardRect.top = (background.getHeight() - desiredHeight) / 2;
				BoardRect.bottom = BoardRect.top + desiredHeight;
			} else {
				int desiredWidth = (int) ((float) canvas.getWidth()
						/ canvas.getHeight() * background.getHeight());
				BoardRect.top = 0;
				BoardRect.bottom = background.getHeight();
				BoardRect.left = (background.getWidth() - desiredWidth) / 2;
				BoardRect.right = BoardRect.left + desiredWidth;
			}

			BoardSrcRect.top = 0;
			BoardSrcRect.left = 0;
			BoardSrcRect.right = canvas.getWidth();
			BoardSrcRect.bottom = canvas.getHeight();

			canvas.drawBitmap(background, BoardRect, BoardSrcRect, null);
		}

		// Now draw the text and the logo
		final int mid_x = midx / 2, mid_y = midy / 2;
		paint.setTextAlign(Paint.Align.LEFT);
		// The x position is measured against "Loading..." so the text start stays put as dots come
		// and go.
		canvas.drawText(loading, (midx - paint.measureText("Loading..."))/2,
				mid_y, paint);
		// The paint is left centre-aligned for callers.
		paint.setTextAlign(Paint.Align.CENTER);
		if (logo != null)
			canvas.drawBitmap(logo, mid_x - logo.getWidth() / 2, mid_y
					- Math.abs(paint.ascent()) - logo.getHeight(), null);
	}

	public static void loadBitmap(Context c, final Paint rotationPaint) {
		// This only runs once; later calls keep the first paint's lines.
		if (WoodShader != null)
			return;

		// The 35-pixel tile's stripe runs along x + y = 30. The short corner line runs along x + y
		// = 65, the same stripe one tile on, so it joins when tiled.
		int dims = 5 * 7;
		Bitmap scaledBmp = Bitmap.createBitmap(dims, dims,
				Bitmap.Config.ARGB_8888);
		Canvas scaledG = new Canvas(scaledBmp);
		scaledBmp.eraseColor(0xffcccccc);
		scaledG.drawLine(scaledBmp.getWidth() - 4, -1,
				-1, scaledBmp.getHeight() - 4, rotationPaint);
		scaledG.drawLine(scaledBmp.getWidth() + 1,
				scaledBmp.getHeight() - 6, scaledBmp.getWidth() - 6,
				scaledBmp.getHeight() + 1, rotationPaint);
		// Filtering is off so the stripe edges stay hard.
		if (DENSITY_SCALE != 1f) {
			Bitmap b2 = Bitmap.createScaledBitmap(scaledBmp,
					(int) (scaledBmp.getWidth() * DENSITY_SCALE),
					(int) (scaledBmp.getHeight() * DENSITY_SCALE), false);
			scaledBmp.recycle();
			scaledBmp = b2;
		}
		DIALOG_BACKGROUND = new BitmapDrawable(c.getResources(), scaledBmp);
		DIALOG_BACKGROUND.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		WoodShader = new BitmapShader(scaledBmp, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		RotateMatrix = new Matrix();
	}

	/**
	 * Given the delta between two points, figures out the rotation angle that
	 * bestfits the conversion.
	 * 
	 * @param x0
	 *            The x of the source point.
	 * @param y0
	 *            The y of the source point.
	 * @param x1
	 *            The x of the destination point.
	 * @param y1
	 *            The y of the TARGET point.
	 * @return The heading that a source should have as it approaches or
	 *         departs from the target, per the destination point.
	 */
	public static int computeRotation(int x0, int y0, int x1, int y1) {
		// The +90 makes 0 mean "towards smaller y" (up on screen): right is 90, down is 180, left
		// is 270. atan2 returns -180..180, so negatives are shifted up and the result is 0..359.
		int angle = (int) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0)) + 90;
		return ((angle < 0) ? angle + 360 : (angle) ) % 360;
	}

	/**
	 * Distance formula; euclidean distance between a pair of points.
	 */
	public static int distance(int x1, int y1, int x0, int y0) {
		// The result is truncated toward zero, not rounded.
		return (int) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
	}

	/**
	 * Adds steps that turn a piece in place from one rotation to another.
	 * 
	 * @param x
	 *            The x position of the piece.
	 * @param y
	 *            The y position of the piece.
	 * @param startRot
	 *            The starting rotation.
	 * @param endRot
	 *            The ending rotation.
	 * @param moves
	 *            The move vector to which to add steps.
	 * @param speed
	 *            Twice the max number of steps to add.
	 */
	private static void addArcSteps(int x, int y, int startRot, int endRot,
			Vector moves, int speed) {
		int rotation_diff;
		rotation_diff = (endRot - startRot);
		// The cap is half of speed; callers passing 20 get at most 10 frames.
		speed /= 2;

		// Given the choice to rotate 270 degrees or 90 degrees from the
		// current heading, take the shorter arc.
		if (Math.abs(rotation_diff) > 180) {
			if (endRot < 180)
				rotation_diff = endRot + 360 - startRot;
			else if (startRot < 180)
				rotation_diff = endRot - (360 + startRot);
		}

		int locked_rotation;
		// Math.abs(rotation_diff) / 5 is integer division, so ceil does not round up. For example,
		// 23 degrees gives 4 frames.
		int numFrames = (int) Math.min(Math.ceil(Math.abs(rotation_diff) / 5),
				speed);
		// Only the in-between frames are added here. The final step always lands exactly on
		// endRot, even when numFrames is 0 or 1.
		for (int j = 1; j < numFrames; j++) {
			final int step_rotation = rotation_diff * j / numFrames;
			locked_rotation = step_rotation + startRot;

			if (locked_rotation < 0)
				locked_rotation += 360;
			else if (locked_rotation >= 360)
				locked_rotation = locked_rotation % 360;
			moves.add(new MoveStep(locked_rotation, x, y, 1f, 1f, 3));
		}
		moves.add(new MoveStep(endRot, x, y, 1f, 1f, 4));
	}

	/**
	 * Adds the steps of a piece flying through a sequence of points. The piece
	 * speeds up during the first third of the points and slows down during the
	 * last third, and grows slightly towards the middle. At the end it turns
	 * back to its original rotation.
	 * 
	 * @param piece
	 *            The piece to move. It is not moved by this method.
	 * @param points
	 *            The sequence of points to move it through.
	 * @param dest
	 *            The vector to which to add the moves.
	 */
	public static void buildMovePath(final Piece piece, final Vector points,
			Vector dest) {
		int start_z = piece.getAngle();
		int start_x = piece.getX();
		int start_y = piece.getY();
		Vector pending = new Vector();
		// For example, with 9 points, step length grows for a < 3 and shrinks for a > 6, and scale
		// grows for a < 4.
		final int accelerateUntil = points.size() / 3;
		final int decelerateFrom = points.size() * 2 / 3;
		final int half = points.size() / 2;
		// The growth of about 0.2 is spread over the first half of the points, so the piece peaks
		// at roughly 1.2 of its size mid-flight.
		final float scaleStep = 0.20000005f / Math.max(1, half);
		float scale = 1f;
		int stepLength = 6;

		for (int a = 0; a < points.size(); a++) {
			if (a < accelerateUntil)
				stepLength += 2;
			else if (a > decelerateFrom)
				stepLength -= 2;
			if (a < half)
				scale += scaleStep;
			else
				scale -= scaleStep;

			Point destP = (Point) points.elementAt(a);
			final int dist = distance(start_x, start_y, destP.x, destP.y);
			final int target_z = computeRotation(start_x, start_y, destP.x,
					destP.y);
			// numSteps in-between steps minus one are queued per leg. The turning loop below
			// touches at most 4 of them, so elementAt(j - 1) stays in range.
			final int numSteps = dist / stepLength;
			final int inc_x = destP.x - start_x;
			final int inc_y = destP.y - start_y;
			for (int j = 1; j < numSteps; j++) {
				pending.add(new MoveStep(target_z, start_x + inc_x * j
						/ numSteps, start_y + inc_y * j / numSteps, scale,
						scale, 4));
			}

			// Turn gradually from the previous heading during the first steps.
			final int rotationSteps = Math.min(5, numSteps);
			int rotation_diff = target_z - start_z;
			if (Math.abs(rotation_diff) > 180) {
				if (target_z < 180)
					rotation_diff = target_z + 360 - start_z;
				else if (start_z < 180)
					rotation_diff = target_z - (start_z + 360);
			}
			for (int j = 1; j < rotationSteps; j++) {
				int locked_rotation = rotation_diff * j / rotationSteps
						+ start_z;
				if (locked_rotation < 0)
					locked_rotation += 360;
				else if (locked_rotation >= 360)
					locked_rotation = locked_rotation % 360;
				((MoveStep) pending.elementAt(j - 1)).rotation = locked_rotation;
			}

			pending.add(new MoveStep(target_z, destP.x, destP.y, scale, scale,
					4));
			for (int k = 0; k < pending.size(); k++) {
				dest.add(pending.elementAt(k));
			}
			pending.clear();
			start_x = destP.x;
			start_y = destP.y;
			start_z = target_z;
		}

		// The closing turn starts from the last queued rotation and ends at the piece's current
		// rotation, at the piece's own coordinates. dest must not be empty here, so at least one
		// point is needed.
		addArcSteps(piece.getX(), piece.getY(),
				((MoveStep) dest.lastElement()).rotation, piece.getAngle(), dest,
				20);
	}

	/**
	 * Given a move from a starting ring to a destination ring, computes the
	 * steps that the piece will go through as it moves between the rings:
	 * <ul>
	 * <li>Except for move type 1, the piece first turns towards the target
	 * ring (faster for move type 2).
	 * <li>The piece then moves in a straight line towards the target, growing
	 * and shrinking along the way. For move type 1 it spins while doing so.
	 * <li>For move types 1, 2 and 3 the piece finally turns to the target
	 * ring's angle.
	 * </ul>
	 * 
	 * @param piece
	 *            The piece being moved. The piece in question is not moved.
	 * @param from
	 *            The ring from which the piece starts.
	 * @param to
	 *            The ring at which the piece finishes.
	 * @param moves
	 *            The vector to which to add the MoveSteps along the way.
	 * @param moveType
	 *            The kind of move.
	 */
	public static void applyMove(PlayerPiece piece, PieceRing from,
			PieceRing to, Vector moves, int moveType) {
		// Types 1 and 2 (and any type other than 0, 3 and 4) use 50; types 0, 3 and 4 use 20. The
		// factor is framesPerSecond / 35 clamped to 0.9..1.5. With framesPerSecond 0 that gives 18 or
		// 45; with 70 or more it gives 30 or 75.
		final int speed = (int) (((moveType != 0 && moveType != 4 && moveType != 3) ? 50
				: 20) * Math.max(0.90f, Math.min(1.5f, AppResources.framesPerSecond / 35f)));
		final int o = piece.getAngle();
		// Half the speed caps both the number of turning frames and the number of straight-line
		// steps.
		final int rotationMagnitude = speed / 2;

		int heading = computeRotation(piece.getX(), piece.getY(),
				to.xOffset(moveType, piece), to.yOffset(moveType, piece));
		if (moveType == 1) {
			// For type 1 the heading gets a random multiple of 90 from 0 to 360, so the spin ends
			// facing a random quarter.
			heading += (int) (Math.random() * 5) * 90;
		}

		int angle = heading - o;

		// Given the choice to rotate 270 degrees or 90 degrees from the
		// current heading, take the shorter arc.
		if (Math.abs(angle) > 180) {
			if (heading < 180)
				angle = heading + 360 - o;
			else if (o < 180)
				angle = heading - (360 + o);
		}

		// We only need 5 degrees/step in rotation.
		int numFrames = (int) Math.min(Math.ceil(Math.abs(angle) / 5),
				rotationMagnitude);
		if (moveType != 1) {
			if (moveType == 2) {
				numFrames /= 2;
			}

			int locked_rotation;
			for (int j = 1; j < numFrames; j++) {
				final int step_rotation = angle * j / numFrames;
				locked_rotation = o + step_rotation;

				if (locked_rotation < 0)
					locked_rotation += 360;
				else if (locked_rotation >= 360)
					locked_rotation = locked_rotation % 360;
				moves.add(new MoveStep(locked_rotation, piece.getX(),
						piece.getY(), 1f, 1f, 0));
			}
		}

		// Now move along a straight line to the target ring.
		int steps = (int) Math.min(
				Math.ceil(distance(piece.getX(), piece.getY(),
						to.xOffset(moveType, piece),
						to.yOffset(moveType, piece)) / 5.0), rotationMagnitude);
		final int stepX = to.xOffset(moveType, piece) - piece.getX();
		final int stepY = to.yOffset(moveType, piece) - piece.getY();
		int halfway = (int) Math.ceil(steps / 2.0);
		float iterator = 0.8f;
		int ids;
		// For types 0, 3 and 4, a move between adjacent rings at path index 4 or above does not
		// grow. The exception is type 3 onto a ring this piece occupies, which grows by 0.5. Other
		// moves grow by 0.4. Moves starting past index 4 or off the path (index -1) also get
		// double the steps.
		if (moveType == 0 || moveType == 3 || moveType == 4) {
			if (piece.getPath().indexOf(from) >= 4
					&& Math.abs(piece.getPath().indexOf(to)
							- piece.getPath().indexOf(from)) == 1) {
				if (moveType == 3 && to.isOccupiedBy(piece)) {
					ids = -1;
					iterator = 0.5f;
				} else {
					ids = -1;
					iterator = 0f;
				}
			} else {
				iterator = 0.4f;
				if (piece.getPath().indexOf(from) > 4
						|| piece.getPath().indexOf(from) == -1) {
					ids = piece.getPath().indexOf(from) > 4 ? 0 : 1;
					steps *= 2;
					halfway *= 2;
					iterator = 0.4f;
				} else {
					ids = -1;
				}
			}
		} else {
			ids = -1;
		}

		// This is the per-step growth. For example, steps 10, halfway 5 and iterator 0.4 give 0.08
		// per step, peaking near 1.4.
		float incrementer = iterator / halfway;
		float scale = 1f;
		// The target ring is marked when the move skips at least one ring, ends at path index 4,
		// or ends off the path.
		final boolean highlightTargetRing = (piece.getPath().indexOf(from) + 1 < piece
				.getPath().indexOf(to)) || piece.getPath().indexOf(to) == 4
				|| piece.getPath().indexOf(to) == -1;

		for (int j = 1; j < steps; j++) {
			scale += incrementer;
			final int x = piece.getX() + stepX * j / steps;
			final int y = piece.getY() + stepY * j / steps;

			MoveStep move = new MoveStep(heading, x, y, scale, scale, 1);
			if (j == 1 && highlightTargetRing)
				move.type = 6;
			move.kind = ids;
			move.arrowX = x;
			move.arrowY = y;
			// The arrow scale ramps up from 0.3 over the first half of the steps. With 10 steps: j=1
			// gives 0.7, j=2 gives 0.9, and j=3 onwards is capped at 1.
			move.arrowScaleX = 1f * Math.min(1f, 0.3f + (j + 1) / (steps / 2f));
			move.arrowScaleY = 1f * Math.min(1f, 0.3f + (j + 1) / (steps / 2f));
			moves.add(move);

			// Grow until halfway, then shrink back
			incrementer = (j == halfway) ? -1f * incrementer : incrementer;
		}

		if (moveType == 1) {
			// Spin three extra full turns on top of the turn to the heading
			final int rdelta = (angle < 0) ? angle - 1080 : angle + 1080;
			// This rewrites the rotation of every entry in moves, dividing by steps, so moves
			// should hold only this move's steps when type 1 reaches here. Type 1 adds no turning
			// frames, so that is steps - 1 entries.
			for (int k = 0; k < moves.size(); k++) {
				MoveStep m = (MoveStep) moves.elementAt(k);
				int rotation = rdelta * k / steps + o;

				if (rotation < 0)
					rotation += 360;
				else if (rotation >= 360)
					rotation = rotation % 360;
				m.rotation = rotation;
			}
		}

		// Types 1, 2 and 3 end with a turn to the ring's angle. All other types stop facing the
		// travel heading.
		if (moveType != 1 && moveType != 2 && moveType != 3) {
			moves.add(new MoveStep(heading, to.xOffset(moveType, piece),
					to.yOffset(moveType, piece), 1f, 1f,
					(moveType == 4) ? (highlightTargetRing ? 7 : 2) : 5));
		} else {
			moves.add(new MoveStep(heading, to.xOffset(moveType, piece),
					to.yOffset(moveType, piece), 1f, 1f,
					highlightTargetRing ? 7 : 2));

			// Now turn to the ring's angle
			int rotAngle_f = to.getAngle();
			// The ring at path index 54 is faced 90 degrees further round than its own angle.
			if (piece.getPath().indexOf(to) == 54)
				rotAngle_f += 90;
			addArcSteps(to.xOffset(moveType, piece),
					to.yOffset(moveType, piece), heading, rotAngle_f, moves,
					speed);
		}
	}

	/**
	 * Creates the MoveSteps that move a piece from its current position
	 * through the given rings, 200 steps per ring, turning towards each ring
	 * during the first steps.
	 * 
	 * @param piece
	 *            The piece being moved. The piece in question is not moved by
	 *            this method.
	 * @param rings
	 *            The PieceRings that the piece passes.
	 * @param dest
	 *            The vector to which to add the MoveSteps along the way.
	 */
	public static void scheduleMoves(final Piece piece,
			final Vector rings, Vector dest) {
		// Each ring gets exactly 200 steps whatever the distance. The first 14 of its 199
		// in-between steps turn gradually towards it.
		final int speed = 200;
		final int rotationMagnitude = Math.min(15, speed);
		int start_x, start_y, start_z;
		start_x = piece.getX();
		start_y = piece.getY();
		start_z = piece.getAngle();
		Vector pending = new Vector();

		for (int a = 0; a < rings.size(); a++) {
			PieceRing destRing = (PieceRing) rings.elementAt(a);
			final int target_z = computeRotation(start_x, start_y,
					destRing.getOffsetX(), destRing.getOffsetY());
			final int inc_x = destRing.getOffsetX() - start_x;
			final int inc_y = destRing.getOffsetY() - start_y;

			for (int j = 1; j < speed; j++) {
				pending.add(new MoveStep(target_z, start_x + inc_x * j / speed,
						start_y + inc_y * j / speed, 1f, 1f, 4));
			}

			// Turn gradually from the previous heading during the first steps.
			int rotation_diff = target_z - start_z;
			if (Math.abs(rotation_diff) > 180) {
				if (target_z < 180)
					rotation_diff = target_z + 360 - start_z;
				else if (start_z < 180)
					rotation_diff = target_z - (start_z + 360);
			}
			for (int j = 1; j < rotationMagnitude; j++) {
				int locked_rotation = rotation_diff * j / rotationMagnitude
						+ start_z;
				if (locked_rotation < 0)
					locked_rotation += 360;
				else if (locked_rotation >= 360)
					locked_rotation = locked_rotation % 360;
				((MoveStep) pending.elementAt(j - 1)).rotation = locked_rotation;
			}

			pending.add(new MoveStep(target_z, destRing.getOffsetX(),
					destRing.getOffsetY(), 1f, 1f, 4));
			for (int k = 0; k < pending.size(); k++) {
				dest.add(pending.elementAt(k));
			}
			pending.clear();
			start_x = destRing.getOffsetX();
			start_y = destRing.getOffsetY();
			start_z = target_z;
		}
	}

	/**
	 * Creates the MoveSteps that move a piece from its current position
	 * through the given points, 10 steps per point, turning towards each point
	 * during the steps. Finally the piece turns to a rotation of 90 degrees.
	 * 
	 * @param piece
	 *            The piece to move. It is not moved by this method.
	 * @param points
	 *            The sequence of points to move it through.
	 * @param dest
	 *            The vector to which to add the moves.
	 */
	public static void scheduleMovesAlt(final Piece piece,
			final Vector points, Vector dest) {
		// Each point gets 9 in-between steps, and all 9 share the gradual turn, since
		// rotationMagnitude is also 10.
		final int speed = 10;
		final int rotationMagnitude = Math.min(15, speed);
		int start_x, start_y, start_z;
		start_x = piece.getX();
		start_y = piece.getY();
		start_z = piece.getAngle();
		Vector pending = new Vector();

		for (int a = 0; a < points.size(); a++) {
			Point destP = (Point) points.elementAt(a);
			final int target_z = computeRotation(start_x, start_y, destP.x,
					destP.y);
			final int inc_x = destP.x - start_x;
			final int inc_y = destP.y - start_y;

			for (int j = 1; j < speed; j++) {
				pending.add(new MoveStep(target_z, start_x + inc_x * j / speed,
						start_y + inc_y * j / speed, 1f, 1f, 4));
			}

			// Turn gradually from the previous heading during the steps.
			int rotation_diff = target_z - start_z;
			if (Math.abs(rotation_diff) > 180) {
				if (target_z < 180)
					rotation_diff = target_z + 360 - start_z;
				else if (start_z < 180)
					rotation_diff = target_z - (start_z + 360);
			}
			for (int j = 1; j < rotationMagnitude; j++) {
				int locked_rotation = rotation_diff * j / rotationMagnitude
						+ start_z;
				if (locked_rotation < 0)
					locked_rotation += 360;
				else if (locked_rotation >= 360)
					locked_rotation = locked_rotation % 360;
				((MoveStep) pending.elementAt(j - 1)).rotation = locked_rotation;
			}

			pending.add(new MoveStep(target_z, destP.x, destP.y, 1f, 1f, 4));
			for (int k = 0; k < pending.size(); k++) {
				dest.add(pending.elementAt(k));
			}
			pending.clear();
			start_x = destP.x;
			start_y = destP.y;
			start_z = target_z;
		}

		// Finally, rotate the piece to 90 degrees
		MoveStep m = (MoveStep) dest.lastElement();
		// dest must hold at least one step, otherwise lastElement throws NoSuchElementException.
		addArcSteps(m.x, m.y, m.rotation, 90, dest, 20);
	}

	public static String checksum(
			final String message) throws UnsupportedEncodingException {
		return checksum(message.getBytes("UTF-8"));
	}

	public static String checksum(final byte[] message) {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			// Signum 1 keeps the value non-negative. Leading zero digits are not kept, so the
			// string can be shorter than 32 characters.
			return new BigInteger(1, md.digest(message)).toString(16);
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads a bitmap from the assets and scales it by the given factor.
	 * 
	 * @param factor
	 *            The scale factor, or -1 to keep the image's size.
	 * @return The loaded bitmap, or null if it could not be read.
	 */
	public static Bitmap loadBitmap(final Context context, final String path,
			final float factor) {
		try (InputStream in = context.getAssets().open(path)) {
			final Bitmap loaded = BitmapFactory.decodeStream(in);
			// -1 is the only value that skips scaling.
			if (factor != -1f) {
				final Bitmap newBit = Bitmap.createScaledBitmap(loaded,
						(int) (loaded.getWidth() * factor),
						(int) (loaded.getHeight() * factor), true);
				// createScaledBitmap can hand back the source itself when the size does not
				// change, so the source is only recycled when a new bitmap came back.
				if (loaded != newBit)
					loaded.recycle();
				return newBit;
			}
			return loaded;
		} catch (final IOException e) {
		}

		return null;
	}

	public static void init(final Context context) {
		// The id is built once per process. A null value becomes the text "null" through the "" +
		// concatenation.
		if (gameTag == null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, ANDROID_ID;
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			ANDROID_ID = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			UUID deviceUuid = new UUID(ANDROID_ID.hashCode(), tmDevice.hashCode());
			gameTag = deviceUuid.toString();
		}

		// A DENSITY_SCALE of 0 marks settings as not loaded yet, so this block runs once.
		if (DENSITY_SCALE == 0) {
			typeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/aero.ttf");

			// Figure out how much to scale symbols by
			DENSITY_SCALE = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 1,
					context.getResources().getDisplayMetrics());
			DENSITY_SCALE /= 2f;

			Settings2.fullScreen = GameStore.getLookup(context,
					"is_full_screen", "Y").equals("Y");
			Settings2.soundOff = GameStore.getLookup(context,
					"is_sound_off", "N").equals("Y");
			Settings2.musicOff = GameStore.getLookup(context,
					"is_music_off", "Y").equals("Y");
			Settings2.autoSignIn = GameStore.getLookup(context,
					"is_auto_sign_in_gplus", "N").equals("Y");
			// A stored value that is not a number throws NumberFormatException.
			Settings2.gplusDisplayCount = Integer.valueOf(GameStore.getLookup(context,
					"gplus_display_count", "0"));
			Settings2.rated = GameStore.getLookup(context,
					"is_rated", "N").equals("Y");

			// A store that has "is_full_screen" but no "is_rated" counts the app as rated.
			if (GameStore.hasLookup(context,
					"is_full_screen")
					&& (!GameStore.hasLookup(context, "is_rated"))) {
				Settings2.rated = true;
			}

			Profile newProfile = new Profile();
			GameStore
					.loadPanel(context, newProfile, true);

			// The profile's own array replaces the default 16-slot array.
			maxScores = newProfile.unlockedLevels;
		}

		// The manager is created once, but its two flags are re-applied on every call.
		if (SoundPlayer == null)
			SoundPlayer = new SoundManager(context, !Settings2.soundOff,
					!Settings2.musicOff);

		SoundPlayer.setSoundEnabled(!Settings2.soundOff);
		SoundPlayer.setMusicEnabled(!Settings2.musicOff);
	}

	public static byte[] serialize(final Object obj) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = null;
		byte[] objectIn = null;

		try {
			os = new ObjectOutputStream(out);
			os.writeObject(obj);
			// null is returned if writing fails.
			objectIn = out.toByteArray();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (final Exception e) {
			}

			try {
				out.close();
			} catch (final Exception e) {
			}
		}

		return objectIn;
	}

	/**
	 * Variant 1 and -1 both give an empty suffix, matching the plain "_b.png" name.
	 */
	public static String tokenSuffix(int token) {
		String tokenType = "";
		switch (token) {
		case 0:
			tokenType = "_r";
			break;
		case 2:
			tokenType = "_s";
			break;
		}
		return tokenType;
	}

	public static Object deserialize(final byte[] objectIn) {
		Object obj = null;
		final ByteArrayInputStream in = new ByteArrayInputStream(objectIn);
		ObjectInputStream is = null;

		try {
			is = new ObjectInputStream(in);
			// null is returned on any failure while reading.
			obj = is.readObject();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (final Exception e) {
			}

			try {
				in.close();
			} catch (final Exception e) {
			}
		}

		return obj;
	}

	/**
	 * Every element must be an Integer, because of the casts below.
	 */
	public static void shuffle(Vector elements) {
		// A single element cannot be swapped with another one
		if (elements.size() < 2)
			return;

		int fromIndex, toIndex;
		for (int a = 0; a < elements.size(); a++) {
			do {
				// A different position is always picked, so every element moves at least once in
				// this pass.
				fromIndex = (int) (Math.random() * elements.size());
			} while (fromIndex == a);

			// toIndex holds the element value, not an index. The insert and remove pairs below
			// swap the two values without changing the size.
			toIndex = (Integer) elements.elementAt(fromIndex);
			elements.insertElementAt((Integer) elements.elementAt(a), fromIndex);
			elements.remove(fromIndex + 1);
			elements.insertElementAt(toIndex, a);
			elements.remove(a + 1);
		}
	}

	public static void showNotification(Context context, Bitmap achievementIcon, String achievementTitle, String achievementSubtitle) {
		Toast toast = new Toast(context);
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.achievement_toast, null);

		((ImageView) view.findViewById(R.id.icon)).setImageBitmap(achievementIcon);
		((TextView) view.findViewById(R.id.title)).setText(achievementTitle);
		((TextView) view.findViewById(R.id.content)).setText(achievementSubtitle);

		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
