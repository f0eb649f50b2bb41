/*
 * Runs the title screen on a SurfaceView whose TitleDrawThread repaints it: onDraw scrolls tiled
 * cloud and city strips over gradient sky and ground, fades the title art, tokens and buttons in
 * or out, and once the fade reaches zero draws titleActivity.currentScreen instead. onSizeChanged
 * must run before a real frame can appear, because it fills screenRect, loads the bitmaps on the
 * first size and lays out paths, title and buttons; until screenRect and the title bitmap exist,
 * onDraw paints only a plain background and a message. Touches go to the title buttons and ufo
 * while fadeAlpha is 255 and to the current screen while it is 0, and are refused in between.
 * onDraw, onSizeChanged, onTouchEvent and recycleBitmaps all lock this view, so layout, input and
 * bitmap release never interleave with a frame. showScene and the button handlers replace the
 * current screen, loading the stored settings for the chosen slot first.
 */
package com.hk.quaralia.android.games.ludo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.board.PieceRing;
import com.hk.quaralia.android.games.ludo.board2.LudoBoardView;
import com.hk.quaralia.android.games.ludo.board2.Board;
import com.hk.quaralia.android.games.ludo.board2.GamePanel;
import com.hk.quaralia.android.games.ludo.board2.BoardView;
import com.hk.quaralia.android.games.ludo.model.Settings2;
import com.hk.quaralia.android.games.ludo.piece.Piece;
import com.hk.quaralia.android.games.ludo.piece.PulsePiece;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.util.AesCipher;

import java.util.Vector;

import org.json.JSONObject;

/**
 * A SurfaceView whose callbacks start and stop the render thread, and whose state is shared with
 * LudoTitleActivity through titleActivity, which holds the bitmaps, paints, rects, buttons and
 * current screen it works on.
 */
final class LudoTitleView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Replaced by a fresh thread in each surfaceCreated, so after the surface is recreated this
	 * field points at the running thread, not the one built in the constructor.
	 */
	TitleDrawThread renderThread;
	/**
	 * When true, dragging the current screen only clamps its top between minus its height and the
	 * screen bottom; when false it uses the tighter 40dp and 240dp margins in onTouchEvent.
	 */
	private boolean boundedScroll = true;

	/**
	 * True between ACTION_DOWN and ACTION_UP; onDraw only eases the current screen back into view
	 * while this is false, so it never fights a finger that is dragging.
	 */
	private boolean touchActive = false;
	private long lastDownTime = 0;

	/**
	 * Last anchor point of the drag; ACTION_MOVE measures from it and then moves it to the new
	 * point, so each move applies only the delta since the last accepted move.
	 */
	private int touchX;
	private int touchY;
	/**
	 * While true, a vertical move must exceed four times touchSlop to count as a drag; after the
	 * first such move the plain slop applies until ACTION_UP resets it.
	 */
	private boolean tapCandidate = true;
	private float swipeOffset;
	/**
	 * Set after the first full scene frame; onTouchEvent refuses all input until then, so taps
	 * cannot reach buttons that have not been laid out.
	 */
	private boolean sceneReady = false;

	/**
	 * Touch slop of 4dp; at a density scale of 2 it is 8 px, so the first drag needs more than 32
	 * px of vertical travel and later ones more than 8 px.
	 */
	private int touchSlop = (int) (4 * AppResources.DENSITY_SCALE);
	private StringBuilder textBuffer = new StringBuilder();

	/**
	 * Scroll offsets for the three strips; each strip is drawn from offset minus its width, and
	 * each offset counts down by one per step and wraps back at minus the strip width.
	 */
	private int cloud1Offset = 0;
	private int cloud2Offset = -15;
	private int cityOffset = -20;
	final LudoTitleActivity titleActivity;

	/**
	 * Registers this view for surface callbacks and builds a render thread; the thread that
	 * actually runs is started in surfaceCreated.
	 */
	public LudoTitleView(LudoTitleActivity activity, Context context) {
		super(context);
		titleActivity = activity;
		getHolder().addCallback(this);
		renderThread = new TitleDrawThread(activity, getHolder(), this);
	}

	/**
	 * Opens or closes the fan of music, sound, full screen and info buttons around the config
	 * button, and does nothing while any of the four is still animating or the config button is
	 * mid-rotation.
	 */
	final void toggleSideButtons() {
		if (!titleActivity.musicButton.isAnimating()
				&& !titleActivity.soundButton.isAnimating()
				&& !titleActivity.fullScreenButton.isAnimating()
				&& !titleActivity.infoButton.isAnimating()) {
			// The config rotation doubles as the open or closed state, so a second tap before it
			// reaches its target is ignored rather than reversing half way.
			if (titleActivity.configButton.getRotation() != titleActivity.configButton.getTargetRotation()) {
				return;
			}

			// Flips the target between 0 and 90; the branch below reads the new target, so 90
			// means the fan opens and 0 means it closes.
			titleActivity.configButton
					.rotateTo(titleActivity.configButton.getRotation() == 90 ? 0 : 90);

			if (titleActivity.configButton.getTargetRotation() == 90) {
				// Music sits above the config button, half a config height plus 0.7 of a music
				// height up; with configY 700, config height 100 and music height 80 this is 700 -
				// 50 - 40 - 16 = 594.
				final int posY = titleActivity.configButton.getY()
						- (titleActivity.configButton.getHeight() / 2)
						- (int) (titleActivity.musicButton.getHeight() * 0.5f)
						- (int) (titleActivity.musicButton.getHeight() * 0.2f);

				titleActivity.musicButton.slideOut(
						titleActivity.configButton.getX(),
						titleActivity.configButton.getY(),
						titleActivity.configButton.getX(), posY);

				// Sound stacks a further 1.2 music heights up, reusing the music height as the
				// spacing; in the example 594 - 96 = 498.
				final int soundPosY = posY
						- (int) (titleActivity.musicButton.getHeight() * 1.2f);
				titleActivity.soundButton.slideOut(
						titleActivity.configButton.getX(),
						titleActivity.configButton.getY(),
						titleActivity.configButton.getX(), soundPosY);

				// Full screen and info run to the right of the config button on its row, with the
				// same half plus 0.2 width gap and a 1.2 width step as the vertical pair.
				final int fullScreenPosX = titleActivity.configButton.getX()
						+ (titleActivity.configButton.getWidth() / 2)
						+ (int) (titleActivity.fullScreenButton.getWidth() * 0.5f)
						+ (int) (titleActivity.fullScreenButton.getWidth() * 0.2f);
				titleActivity.fullScreenButton.slideOut(
						titleActivity.configButton.getX(),
						titleActivity.configButton.getY(), fullScreenPosX,
						titleActivity.configButton.getY());

				final int infoPosX = fullScreenPosX
						+ (int) (titleActivity.infoButton.getWidth() * 1.2f);
				titleActivity.infoButton.slideOut(titleActivity.configButton.getX(),
						titleActivity.configButton.getY(), infoPosX,
						titleActivity.configButton.getY());
			} else {
				// Closing slides each button from wherever it now is back onto the config button's
				// position.
				titleActivity.musicButton.slideIn(titleActivity.musicButton.getX(),
						titleActivity.musicButton.getY(),
						titleActivity.configButton.getX(),
						titleActivity.configButton.getY());
				titleActivity.soundButton.slideIn(titleActivity.soundButton.getX(),
						titleActivity.soundButton.getY(),
						titleActivity.configButton.getX(),
						titleActivity.configButton.getY());
				titleActivity.fullScreenButton.slideIn(
						titleActivity.fullScreenButton.getX(),
						titleActivity.fullScreenButton.getY(),
						titleActivity.configButton.getX(),
						titleActivity.configButton.getY());
				titleActivity.infoButton.slideIn(titleActivity.infoButton.getX(),
						titleActivity.infoButton.getY(),
						titleActivity.configButton.getX(),
						titleActivity.configButton.getY());
			}
		}
	}

	/**
	 * Loads the settings stored for the given slot and shows the matching
	 * game screen
	 * 
	 * @param sceneIndex
	 *            0 for the board screen, any other value for the game panel
	 */
	final Board showScene(int sceneIndex) {
		// A sound button that is visible means the side fan is open, so it is folded away before
		// the new screen appears.
		if (titleActivity.soundButton != null
				&& titleActivity.soundButton.isVisible()) {
			titleActivity.gameView.toggleSideButtons();
		}

		// The slot's stored string is decrypted and parsed as JSON; any failure, including an
		// empty or unreadable entry, leaves PlayerSlot as a fresh Settings2.
		try {
			JSONObject json = new JSONObject(
					AesCipher.decrypt(GameStore.getLookup(titleActivity,
							"settings_" + sceneIndex, "")));
			Settings2.fromJson(json, AppResources.PlayerSlot);

		} catch (Exception e) {
			AppResources.PlayerSlot = new Settings2();
		}

		// Index 0 makes a LudoBoardView unless one is already current; any other index keeps an
		// existing GamePanel and otherwise makes a new GamePanel.
		if (titleActivity.currentScreen instanceof GamePanel
				|| sceneIndex == 0) {
			if (!(titleActivity.currentScreen instanceof LudoBoardView)
					&& sceneIndex == 0) {

				// The outgoing screen has its animation turned off before it is replaced.
				if (titleActivity.currentScreen != null) {
					titleActivity.currentScreen.setAnimated(false);
				}

				titleActivity.currentScreen = new LudoBoardView(
						titleActivity,
						titleActivity.handler);

			}
		} else {

			if (titleActivity.currentScreen != null) {
				titleActivity.currentScreen.setAnimated(false);
			}

			titleActivity.currentScreen = new GamePanel(
					titleActivity,
					titleActivity.handler);

		}

		// Centres the screen horizontally at its current top and sizes it to this view, so the
		// caller gets a placed screen as well as the stored one.
		titleActivity.currentScreen.moveTo((getWidth() - titleActivity.currentScreen
				.getPanelWidth()) / 2,
				titleActivity.currentScreen.getTop());
		titleActivity.currentScreen.resize(getWidth(),
				getHeight());
		return titleActivity.currentScreen;
	}

	/**
	 * Frees resources held by the screen bitmaps and other graphical
	 * resources
	 */
	public final void recycleBitmaps() {
		// Locks the same monitor as onDraw, so no frame is drawing these bitmaps while they are
		// recycled.
		synchronized (this) {
			// Each bitmap is recycled and its cache key removed; with "title" gone, later frames
			// take onDraw's fallback branch instead of touching recycled bitmaps.
			if (LudoTitleActivity.bitmapCache.get("title") != null) {
				((Bitmap) LudoTitleActivity.bitmapCache.get("title")).recycle();
				LudoTitleActivity.bitmapCache.remove("title");
			}

			if (LudoTitleActivity.bitmapCache.get("cloud1") != null) {
				((Bitmap) LudoTitleActivity.bitmapCache.get("cloud1")).recycle();
				LudoTitleActivity.bitmapCache.remove("cloud1");
			}

			if (LudoTitleActivity.bitmapCache.get("cloud2") != null) {
				((Bitmap) LudoTitleActivity.bitmapCache.get("cloud2")).recycle();
				LudoTitleActivity.bitmapCache.remove("cloud2");
			}

			if (LudoTitleActivity.bitmapCache.get("city") != null) {
				((Bitmap) LudoTitleActivity.bitmapCache.get("city")).recycle();
				LudoTitleActivity.bitmapCache.remove("city");
			}

			// The token sprites and the buttons are released after the bitmaps, under the same
			// lock.
			for (int i = 0; i < titleActivity.tokenSprites.size(); i++) {
				((Piece) titleActivity.tokenSprites.elementAt(i)).release();
			}

			for (int i = 0; i < titleActivity.buttons
					.size(); i++) {
				((PulsePiece) titleActivity.buttons.elementAt(i)).release();
			}
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// A null canvas is skipped entirely, not drawn to and not counted as a frame.
		if (canvas != null) {
			synchronized (this) {
				// The full scene needs both a laid out screenRect and a cached title bitmap;
				// otherwise the else branch paints a flat colour and a message.
				if (titleActivity.screenRect != null
						&& LudoTitleActivity.bitmapCache.get("title") != null) {
					// Frames are counted, and once at least 1000 ms have passed the count is
					// published to AppResources.framesPerSecond and restarted.
					titleActivity.frameCounter++;
					if (System.currentTimeMillis()
							- titleActivity.lastUpdateTime >= 1000) {
						titleActivity.lastUpdateTime = System
								.currentTimeMillis();
						AppResources.framesPerSecond = titleActivity.frameCounter;
						titleActivity.frameCounter = 0;
					}

					// Sprites and buttons advance one step per drawn frame, so animation speed
					// follows the frame rate.
					for (int i = 0; i < titleActivity.tokenSprites.size(); i++) {
						((Piece) titleActivity.tokenSprites.elementAt(i))
								.update();

					}

					for (int i = 0; i < titleActivity.buttons
							.size(); i++) {
						((PulsePiece) titleActivity.buttons.elementAt(i))
								.update();
					}

					// City height, also used to place the sky and the clouds
					final int cityHeight = (int) (((Bitmap) LudoTitleActivity.bitmapCache
							.get("city")).getHeight() * 1f);

					canvas.drawPath(titleActivity.skyPath,
							titleActivity.skyPaint);
					canvas.drawPath(titleActivity.groundPath,
							titleActivity.groundPaint);

					// Cloud 1
					final Bitmap cloud1 = (Bitmap) LudoTitleActivity.bitmapCache
							.get("cloud1");

					final int cloudWidth = (int) (cloud1.getWidth() * 1f);
					final int cloudHeight = (int) (cloud1.getHeight() * 1f);

					// The horizon sits at screen height minus the larger of the city height and
					// half the screen, and the cloud's bottom rests on it; with a height of 800
					// and a city of 300 the horizon is at 400.
					int cloudY = titleActivity.screenRect.height()
							- Math.max(
									cityHeight,
									titleActivity.screenRect.height() / 2)
							- cloudHeight;

					// Tiling starts one cloud width left of the offset and repeats right until a
					// tile starts past the screen edge, so the strip is gapless for any offset
					// between minus the width and zero.
					titleActivity.spareRect1.left = cloud1Offset
							- cloudWidth;
					titleActivity.spareRect1.top = cloudY;
					titleActivity.spareRect1.right = titleActivity.spareRect1.left
							+ cloudWidth;
					titleActivity.spareRect1.bottom = cloudHeight
							+ titleActivity.spareRect1.top;

					while (titleActivity.spareRect1.left <= titleActivity.screenRect.right) {
						canvas.drawBitmap(cloud1,
								titleActivity.cloud1Rect,
								titleActivity.spareRect1, null);
						titleActivity.spareRect1.left += cloudWidth;
						titleActivity.spareRect1.right += cloudWidth;
					}

					// Cloud 1 moves only on frames where cloud2Offset is even, giving it half the
					// speed of cloud 2 for a slower parallax layer.
					if (cloud2Offset % 2 == 0) {
						cloud1Offset--;
						if (cloud1Offset == -cloudWidth) {
							cloud1Offset = 0;
						}
					}

					// fade the title elements in or out
					if (!titleActivity.awaitingGameReturn
							&& titleActivity.fadeAlpha < 255) {
						titleActivity.fadeAlpha += 15;
					}

					if (titleActivity.awaitingGameReturn
							&& titleActivity.fadeAlpha > 0) {
						titleActivity.fadeAlpha -= 15;
					}

					// Token 0
					if (titleActivity.fadeAlpha > 0) {
						// tokenPaint's alpha is saved, set to fadeAlpha for this draw and then
						// restored, so the change does not leak into later drawing that uses the
						// same paint.
						final int alpha = titleActivity.tokenPaint.getAlpha();
						titleActivity.tokenPaint
								.setAlpha(titleActivity.fadeAlpha);

						titleActivity.tokens[0].draw(canvas,
								titleActivity.screenRect, 1f);

						titleActivity.tokenPaint.setAlpha(alpha);
					} else {
						titleActivity.tokens[0].draw(canvas,
								titleActivity.screenRect, 1f);
					}

					// Cloud 2
					final Bitmap cloud2 = (Bitmap) LudoTitleActivity.bitmapCache
							.get("cloud2");

					final int cloudWidth2 = (int) (cloud2.getWidth() * 1f);
					final int cloudHeight2 = (int) (cloud2.getHeight() * 1f);

					cloudY = titleActivity.screenRect.height()
							- Math.max(
									cityHeight,
									titleActivity.screenRect.height() / 2)
							- cloudHeight2;

					// Cloud 2 tiles step by its width minus 15, so neighbouring copies overlap by
					// 15 px; its offset also restarts at -15 rather than 0.
					titleActivity.spareRect2.left = cloud2Offset
							- cloudWidth2;
					titleActivity.spareRect2.top = cloudY;
					titleActivity.spareRect2.right = titleActivity.spareRect2.left
							+ cloudWidth2;
					titleActivity.spareRect2.bottom = cloudHeight2
							+ titleActivity.spareRect2.top;
					// Cloud 2 is drawn slightly translucent through tokenPaint, which is then set
					// back to fully opaque for the layers above it.
					titleActivity.tokenPaint.setAlpha(232);

					while (titleActivity.spareRect2.left <= titleActivity.screenRect.right) {
						canvas.drawBitmap(cloud2,
								titleActivity.cloud2Rect,
								titleActivity.spareRect2,
								titleActivity.tokenPaint);
						titleActivity.spareRect2.left += cloudWidth2 - 15;
						titleActivity.spareRect2.right += cloudWidth2 - 15;
					}

					titleActivity.tokenPaint.setAlpha(255);

					// cloud2Offset moves every frame and serves as the frame clock that paces
					// cloud 1 (every second frame) and the city (every third frame).
					cloud2Offset--;
					if (cloud2Offset == -cloudWidth2) {
						cloud2Offset = -15;
					}

					// City
					final Bitmap city = (Bitmap) LudoTitleActivity.bitmapCache
							.get("city");
					final int cityWidth = (int) (city.getWidth() * 1f);

					// The city's bottom is flush with the screen bottom, so only its own height
					// sets its top.
					cloudY = titleActivity.screenRect.height() - cityHeight;

					titleActivity.spareRect3.left = cityOffset
							- cityWidth;
					titleActivity.spareRect3.top = cloudY;
					titleActivity.spareRect3.right = titleActivity.spareRect3.left
							+ cityWidth;
					titleActivity.spareRect3.bottom = cityHeight
							+ titleActivity.spareRect3.top;

					// The city uses the same tiling loop as cloud 1, with its own wrap at minus
					// its width.
					while (titleActivity.spareRect3.left <= titleActivity.screenRect.right) {
						canvas.drawBitmap(city, titleActivity.cityRect,
								titleActivity.spareRect3, null);
						titleActivity.spareRect3.left += cityWidth;
						titleActivity.spareRect3.right += cityWidth;
					}

					if (cloud2Offset % 3 == 0) {
						cityOffset--;
						if (cityOffset == -cityWidth) {
							cityOffset = 0;
						}
					}

					// game title
					if (titleActivity.fadeAlpha > 0) {
						// While any title alpha remains, the title bitmap, ufo, tokens and buttons
						// are drawn with that alpha, and the current screen is not drawn.
						final int alpha = titleActivity.tokenPaint.getAlpha();
						titleActivity.tokenPaint
								.setAlpha(titleActivity.fadeAlpha);
						canvas.drawBitmap(
								(Bitmap) LudoTitleActivity.bitmapCache.get("title"),
								titleActivity.titleRect,
								titleActivity.layoutOrigin,
								titleActivity.tokenPaint);

						titleActivity.ufo.drawFrame(canvas,
								titleActivity.screenRect, 1f,
								titleActivity.fadeAlpha);

						// Token 1
						titleActivity.tokens[1].draw(canvas,
								titleActivity.screenRect, 1f);

						// Token 2
						titleActivity.tokens[2].draw(canvas,
								titleActivity.screenRect, 1f,
								titleActivity.fadeAlpha);

						titleActivity.tokenPaint.setAlpha(alpha);
						// Asks PulsePiece to advance its shared pulse before the buttons render.
						PulsePiece.requestPulseStep();

						// Draw the buttons with the fade alpha
						for (int i = 0; i < titleActivity.buttons
								.size(); i++) {
							((PulsePiece) titleActivity.buttons
									.elementAt(i)).render(canvas,
									titleActivity.screenRect, 1f,
									titleActivity.fadeAlpha);
						}
					} else {
						// Token 1
						titleActivity.tokens[1].draw(canvas,
								titleActivity.screenRect, 1f);
						// Bottom edge of the current screen, used to tell whether it has been
						// dragged too far up or down.
						int currentRealHeight = titleActivity.currentScreen
								.getTop()
								+ titleActivity.currentScreen.getHeight();

						int borderOffset = (int) (40 * AppResources.DENSITY_SCALE);

						// Ease the screen back into the visible area while it is not touched
						if (!touchActive
								&& !titleActivity.currentScreen.isMoving()) {
							// The easing band runs from 40dp down to the lower of the screen's
							// height plus 40dp and the screen bottom minus 240dp.
							titleActivity.dirtyRect.top = borderOffset;
							titleActivity.dirtyRect.left = borderOffset;
							titleActivity.dirtyRect.right = titleActivity.screenRect.right
									- borderOffset;
							titleActivity.dirtyRect.bottom = Math
									.min(titleActivity.currentScreen.getHeight()
											+ borderOffset,
											titleActivity.screenRect.bottom
													- borderOffset * 2
													* 3);

							// Screen pulled above the band with its bottom also above the band's
							// bottom: it steps down by borderOffset per frame, clamped to the
							// band; at a density of 1, a top of -100 goes to -60, -20, then 20,
							// then holds at 40.
							if (titleActivity.currentScreen.getTop() < titleActivity.dirtyRect.top
									&& currentRealHeight < titleActivity.dirtyRect.bottom) {
								titleActivity.currentScreen.reset();

								int posY = titleActivity.currentScreen.getTop()
										+ borderOffset;

								if (posY > titleActivity.dirtyRect.top) {
									posY = titleActivity.dirtyRect.top;
								}
								if (posY
										+ titleActivity.currentScreen.getHeight() > titleActivity.dirtyRect.bottom) {
									posY = titleActivity.dirtyRect.bottom
											- titleActivity.currentScreen
													.getHeight();
								}

								titleActivity.currentScreen.moveTo(
										titleActivity.currentScreen
												.getLeft(), posY);

							} else if (currentRealHeight > titleActivity.dirtyRect.bottom
									&& titleActivity.currentScreen.getTop() > titleActivity.dirtyRect.top) {
								titleActivity.currentScreen.reset();

								int posY = titleActivity.currentScreen.getTop()
										- borderOffset;

								if (posY
										+ titleActivity.currentScreen.getHeight() < titleActivity.dirtyRect.bottom) {
									posY = titleActivity.dirtyRect.bottom
											- titleActivity.currentScreen
													.getHeight();
								}
								if (posY < titleActivity.dirtyRect.top) {
									posY = titleActivity.dirtyRect.top;
								}
								titleActivity.currentScreen.moveTo(
										titleActivity.currentScreen
												.getLeft(), posY);
							}
						}

						if (titleActivity.currentScreen != null) {
							titleActivity.currentScreen.draw(canvas);
						}
					}
					// From here on onTouchEvent accepts input.
					sceneReady = true;
				} else {
					// Fallback frame shown before the scene can be built, or after recycleBitmaps
					// has dropped the title.
					canvas.drawRGB(75, 131, 180);
					titleActivity.textPaint
							.setTextSize(36 * AppResources.DENSITY_SCALE);

					AppResources
							.drawMessage(40,
									canvas,
									AppResources.overlayBitmap,
									titleActivity.screenRect
											.width(),
									titleActivity.screenRect
											.height(),
									titleActivity.textPaint);
				}
			}
		}
	}

	/**
	 * Lays out the sky gradients, the title, the ufo and the buttons for the
	 * new size
	 */
	@Override
	public final void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		// Locks the view so a frame cannot draw against a half updated layout.
		synchronized (this) {
			// loadAssets runs only for the first size; later changes only replace the rect.
			if (titleActivity.screenRect == null) {
				titleActivity.screenRect = new Rect(0, 0, width, height);
				LudoTitleActivity.loadAssets(titleActivity);
			} else {
				titleActivity.screenRect = new Rect(0, 0, width, height);
			}

			// The city and cloud 2 bitmaps must already be cached here, which the first size
			// guarantees by calling loadAssets above.
			final int cityHeight = (int) (((Bitmap) LudoTitleActivity.bitmapCache
					.get("city")).getHeight() * 1f);

			final int cloudHeight2 = (int) (((Bitmap) LudoTitleActivity.bitmapCache
					.get("cloud2")).getHeight() * 1f);

			// The sky gradient runs from blue at the top to white at the horizon, and the sky
			// rectangle covers the same span, from 0 down to height minus max(city height, half
			// the height).
			titleActivity.skyPaint.setShader(new LinearGradient(0, 0, 0,
					titleActivity.screenRect.height()
							- Math.max(cityHeight, titleActivity.screenRect
									.height() / 2), 0xFF4B83B4, 0xFFFFFFFF,
					Shader.TileMode.CLAMP));

			titleActivity.skyPath.reset();
			titleActivity.skyPath
					.addRect(
							new RectF(
									0,
									0,
									titleActivity.screenRect
											.width(),
									titleActivity.screenRect
											.height()
											- Math.max(
													cityHeight,
													titleActivity.screenRect
															.height() / 2)),
							Path.Direction.CW);
			titleActivity.skyPath.close();

			// The ground gradient starts one cloud 2 height below the horizon while the ground
			// rectangle starts at the horizon itself, so the band just under the horizon keeps the
			// start colour because of CLAMP.
			titleActivity.groundPaint
					.setShader(new LinearGradient(
							0,
							titleActivity.screenRect
									.height()
									- Math.max(cityHeight,
											titleActivity.screenRect
													.height() / 2)
									+ cloudHeight2,
							0,
							titleActivity.screenRect
									.height(), 0xFFADDEF8, 0xFFFFFFFF,
							Shader.TileMode.CLAMP));

			titleActivity.groundPath.reset();
			titleActivity.groundPath.addRect(new RectF(0,
					titleActivity.screenRect.height()
							- Math.max(cityHeight, titleActivity.screenRect
									.height() / 2),
					titleActivity.screenRect.width(),
					titleActivity.screenRect.height()),
					Path.Direction.CW);
			titleActivity.groundPath.close();

			// The title is centred horizontally and centred vertically within the top half; with a
			// height of 800 and a title 200 high its top is (400 - 200) / 2 = 100.
			titleActivity.layoutOrigin.left = (titleActivity.screenRect
					.width() - ((Bitmap) LudoTitleActivity.bitmapCache.get("title"))
					.getWidth()) / 2;
			titleActivity.layoutOrigin.top = (titleActivity.screenRect
					.height() / 2 - ((Bitmap) LudoTitleActivity.bitmapCache
					.get("title")).getHeight()) / 2;
			titleActivity.layoutOrigin.right = titleActivity.layoutOrigin.left
					+ ((Bitmap) LudoTitleActivity.bitmapCache.get("title"))
							.getWidth();
			titleActivity.layoutOrigin.bottom = titleActivity.layoutOrigin.top
					+ ((Bitmap) LudoTitleActivity.bitmapCache.get("title"))
							.getHeight();

			if (titleActivity.screenRect.height() < 1100) {
				final int x1 = (int) (titleActivity.titleRect.width() - titleActivity.titleRect
						.width() * 1f) / 2;
				final int y1 = (int) (titleActivity.titleRect.height() - titleActivity.titleRect
						.height() * 1f) / 2;
				titleActivity.layoutOrigin.left += x1;
				titleActivity.layoutOrigin.right -= x1;
				titleActivity.layoutOrigin.top += y1;
				titleActivity.layoutOrigin.bottom -= y1;
			}

			// The ufo's anchor is scaled by the title width relative to 600, so it keeps its place
			// over the title art at any bitmap size.
			final float ufoRatio = ((Bitmap) LudoTitleActivity.bitmapCache
					.get("title")).getWidth() / 600f;

			titleActivity.ufo
					.setPosition(
							LudoTitleActivity.titleAnchorX(titleActivity, ufoRatio),
							LudoTitleActivity.titleAnchorY(titleActivity, ufoRatio));
			// The token paths are rebuilt after the title rect, since they are laid out for the
			// new screen.
			LudoTitleActivity.layoutTopPath(titleActivity);
			LudoTitleActivity.layoutBottomPath(titleActivity);
			titleActivity.layoutTitlePath();

			// Play sits half its own height below the centre line and rules 1.8 play heights below
			// it; rules uses the play height for its spacing.
			titleActivity.playButton
					.setPosition(titleActivity.screenRect
							.width() / 2,
							titleActivity.screenRect.height() / 2
									+ titleActivity.playButton.getHeight() / 2);

			titleActivity.rulesButton
					.setPosition(titleActivity.screenRect
							.width() / 2,
							titleActivity.screenRect.height() / 2
									+ (int) (titleActivity.playButton.getHeight() * 1.8f));

			// Config keeps its x and drops to the bottom edge, and multiplay takes the bottom
			// right corner; the side fan below is measured from config's new y.
			titleActivity.configButton
					.setPosition(titleActivity.configButton.getX(),
							titleActivity.screenRect.height()
									- titleActivity.configButton.getHeight());

			titleActivity.multiplayButton
					.setPosition(titleActivity.screenRect
							.width()
							- titleActivity.multiplayButton.getWidth(),
							titleActivity.screenRect.height()
									- titleActivity.multiplayButton.getHeight());

			// Expanded side buttons are placed again using the same offsets as toggleSideButtons.
			if (titleActivity.musicButton.isVisible()) {
				final int posY = titleActivity.configButton.getY()
						- (titleActivity.configButton.getHeight() / 2)
						- (int) (titleActivity.musicButton.getHeight() * 0.5f)
						- (int) (titleActivity.musicButton.getHeight() * 0.2f);

				titleActivity.musicButton
						.setPosition(titleActivity.musicButton.getX(), posY);

				final int soundPosY = posY
						- (int) (titleActivity.soundButton.getHeight() * 1.2f);

				titleActivity.soundButton.setPosition(
						titleActivity.soundButton.getX(), soundPosY);

				final int fullScreenPosX = titleActivity.configButton.getX()
						+ (titleActivity.configButton.getWidth() / 2)
						+ (int) (titleActivity.fullScreenButton.getWidth() * 0.5f)
						+ (int) (titleActivity.fullScreenButton.getWidth() * 0.2f);

				titleActivity.fullScreenButton
						.setPosition(fullScreenPosX, titleActivity.configButton.getY());

				final int infoPosX = fullScreenPosX
						+ (int) (titleActivity.infoButton.getWidth() * 1.2f);
				titleActivity.infoButton
						.setPosition(infoPosX,
								titleActivity.configButton.getY());
			}

			// Every button's pressed and touched state is cleared, so a press begun before the
			// size change cannot fire on a moved button.
			for (int i = 0; i < titleActivity.buttons.size(); i++) {
				((PulsePiece) titleActivity.buttons.elementAt(i)).setPressed(false);
				((PulsePiece) titleActivity.buttons.elementAt(i)).setTouched(false);
			}

			// A current screen is recentred and resized to the new view size, as showScene does
			// for a new one.
			if (titleActivity.currentScreen != null) {
				titleActivity.currentScreen.moveTo((getWidth() - titleActivity.currentScreen
						.getPanelWidth()) / 2,
						titleActivity.currentScreen.getTop());
				titleActivity.currentScreen.resize(getWidth(),
						getHeight());
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Input is refused while a token theme is set, before the first full frame, and during a
		// fade; by operator precedence the mid-fade test applies only when fadeAlpha is strictly
		// between 0 and 255.
		if (titleActivity.tokenThemeSet || !sceneReady
				|| titleActivity.fadeAlpha > 0
				&& titleActivity.fadeAlpha < 255) {

			return false;
		}

		// Gestures with three or more pointers are refused; the pointer-up branch below assumes at
		// most two.
		if (event.getPointerCount() > 2) {
			return false;
		}

		// Shares the view lock with drawing and layout, so button and screen state change only
		// between frames.
		synchronized (this) {
			final int action = event.getAction();
			final int actionCode = action & MotionEvent.ACTION_MASK;
			// Index of the pointer that went up or down, taken from the packed action bits; it is
			// only read for ACTION_POINTER_UP.
			final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

			if (actionCode == MotionEvent.ACTION_DOWN) {
				this.touchActive = true;
				touchX = (int) event.getX(0);
				touchY = (int) event.getY(0);

				// At fade 0 the title is gone and the press goes straight to the current screen.
				if (titleActivity.fadeAlpha == 0) {
					titleActivity.currentScreen.onPress(touchX, touchY);
					return true;
				}

				final long now = System.currentTimeMillis();
				swipeOffset = 0f;

				// A tap on the ufo is handled as a ufo tap and never reaches a button, even if one
				// lies under it.
				if (!titleActivity.ufo.hitTest(touchX, touchY)) {
					for (int i = 0; i < titleActivity.buttons.size(); i++) {
						PulsePiece buttonSprite = (PulsePiece) titleActivity.buttons
								.elementAt(i);

						// Animating or hidden buttons, such as side buttons mid-slide, cannot be
						// pressed.
						if (buttonSprite.isAnimating() || !buttonSprite.isVisible()) {
							continue;
						}

						if (buttonSprite.hitTest(
								touchX,
								touchY)) {
							AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.clickSound);
							buttonSprite.setTouched(true);
							buttonSprite.setPressed(true);
						}
					}
				} else if (titleActivity.ufo.getState() == 3) {
					Vector<PieceRing> src = new Vector<PieceRing>();
					src.add((PieceRing) titleActivity.titleWaypoints.elementAt(3));
					AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.ufoSound);
					titleActivity.ufo.addMovers(src);
					// After a tap that rolls, ufoTapCount ends at 1; otherwise each ufo tap adds
					// one.
					if (titleActivity.canRollTokens) {
						titleActivity.ufoTapCount = 0;
						LudoTitleActivity.disableTokenRolling(titleActivity);
					}
					titleActivity.ufoTapCount++;
				}
			} else if (actionCode == MotionEvent.ACTION_UP) {
				this.touchActive = false;
				// The next gesture starts again with the larger first move threshold.
				this.tapCandidate = true;

				final int xUp = (int) event.getX(0);
				final int yUp = (int) event.getY(0);

				// At fade 0 the release goes to the current screen, and a true result from
				// onDragEnd plays the click sound.
				if (titleActivity.fadeAlpha == 0) {
					if (titleActivity.currentScreen
							.onDragEnd(xUp, yUp)) {
						AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.clickSound);

					}
					return true;
				}

				this.textBuffer = new StringBuilder();

				for (int i = 0; i < titleActivity.buttons.size(); i++) {
					PulsePiece buttonSprite = (PulsePiece) titleActivity.buttons
							.elementAt(i);

					// A button fires only if it was touched on the down and the finger is still
					// over it and it is still visible on release, so sliding off cancels the tap.
					if (buttonSprite.isVisible() && buttonSprite.isTouched()
							&& buttonSprite.hitTest(xUp, yUp)) {
						// Play checks slot 0 with GameStore.hasMatchingGame: a true result selects
						// slot 0 and calls prepareTokenTheme(true), a false one calls
						// resumeGameScreen.
						if (buttonSprite == titleActivity.playButton) {
							if (GameStore.hasMatchingGame(titleActivity,
									0)) {
								titleActivity.settingsSlot = 0;
								titleActivity.prepareTokenTheme(true);
							} else {
								titleActivity.resumeGameScreen();
							}
						} else if (buttonSprite == titleActivity.infoButton
								|| buttonSprite == titleActivity.rulesButton) {
							// Info and rules both fold the side fan if it is open and replace the
							// current screen with a BoardView, placed 40dp from the top and with
							// the gossiping track playing.
							if (titleActivity.soundButton != null
									&& titleActivity.soundButton.isVisible()) {
								titleActivity.gameView.toggleSideButtons();
							}
							if (titleActivity.currentScreen != null) {
								titleActivity.currentScreen.setAnimated(false);
							}
							titleActivity.currentScreen = new BoardView(
									titleActivity);
							titleActivity.currentScreen.moveTo(
									(getWidth() - titleActivity.currentScreen
											.getPanelWidth()) / 2,
									titleActivity.currentScreen.getTop());
							titleActivity.currentScreen.resize(getWidth(),
									getHeight());
							LudoTitleActivity.markAwaitingGameReturn(titleActivity);
							AppResources.SoundPlayer.playMusic(R.raw.gossiping);
							titleActivity.currentScreen.moveTo(
									titleActivity.currentScreen
											.getLeft(),
									(int) (40 * AppResources.DENSITY_SCALE));
						} else if (buttonSprite == titleActivity.fullScreenButton) {
							// Settings2.fullScreen is the flag this button toggles: the window goes
							// full screen when it was false and leaves full screen when it was
							// true, then the flag flips and the check mark follows it.
							if (!Settings2.fullScreen) {
								titleActivity.getWindow().setFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
							} else {
								titleActivity.getWindow().setFlags(
										0,
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
							Settings2.fullScreen = !Settings2.fullScreen;
							titleActivity.fullScreenButton.setChecked(Settings2.fullScreen);
						} else if (buttonSprite == titleActivity.soundButton) {
							// For sound and music a checked button means off: the check flips, the
							// Settings2 flag copies it and the player is enabled with the opposite
							// value.
							titleActivity.soundButton.setChecked(!buttonSprite.isChecked());

							Settings2.soundOff = buttonSprite.isChecked();
							AppResources.SoundPlayer.setSoundEnabled(!Settings2.soundOff);
						} else if (buttonSprite == titleActivity.musicButton) {
							titleActivity.musicButton.setChecked(!buttonSprite.isChecked());

							Settings2.musicOff = buttonSprite.isChecked();
							AppResources.SoundPlayer.setMusicEnabled(!Settings2.musicOff);
						} else if (buttonSprite == titleActivity.configButton) {
							toggleSideButtons();
						} else if (buttonSprite == titleActivity.multiplayButton) {
							// Multiplay uses slot 1; with a saved match it asks whether to
							// restore, otherwise it opens the game panel at once through
							// showScene(1).
							titleActivity.settingsSlot = 1;
							if (GameStore.hasMatchingGame(titleActivity,
									1)) {
								// The dialog is built once and kept in titleActivity, so later
								// taps reuse it with its listeners, and show is skipped while it
								// is already up.
								if (titleActivity.restoreDialog == null) {
									titleActivity.restoreDialog = new Dialog(
											titleActivity,
											R.style.Theme_SlideInDialog);

									LayoutInflater li = (LayoutInflater) titleActivity
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

									LinearLayout dialogContent = (LinearLayout) li
											.inflate(
													R.layout.confirm_dialog,
													null);
									titleActivity.restoreDialog
											.setContentView(dialogContent);

									TextView txtQuestion = (TextView) dialogContent
											.findViewById(R.id.txt_question);
									txtQuestion.setTypeface(AppResources.typeface);
									txtQuestion.setTextSize(16);
									txtQuestion.setTextColor(Color.WHITE);
									txtQuestion.setText("Restore saved game?");
									Button btnRestoreGame = (Button) dialogContent
											.findViewById(R.id.btn_ok);
									btnRestoreGame.setText("Yes");
									btnRestoreGame
											.setOnClickListener(new SingleModeClickListener(
													this));

									Button btnNewGame = (Button) titleActivity.restoreDialog
											.findViewById(R.id.btn_2);
									btnNewGame.setVisibility(View.VISIBLE);
									btnNewGame.setText("No");
									btnNewGame
											.setOnClickListener(new ContinueClickListener(
													this));

									((Button) titleActivity.restoreDialog
											.findViewById(R.id.btn_cancel))
											.setOnClickListener(new CloseMenuClickListener(
													this));

									WindowManager.LayoutParams params = titleActivity.restoreDialog
											.getWindow().getAttributes();
									// Dims the title behind the dialog to 40 percent.
									params.dimAmount = 0.4f;
									titleActivity.restoreDialog.getWindow()
											.setAttributes(params);

								}

								if (!titleActivity.restoreDialog.isShowing()) {
									titleActivity.restoreDialog.show();
								}

							} else {
								// showScene already stores the screen in titleActivity; the
								// assignment keeps the same object, which is then moved 40dp from
								// the top.
								titleActivity.currentScreen = showScene(1);
								LudoTitleActivity.markAwaitingGameReturn(titleActivity);
								AppResources.SoundPlayer
										.playMusic(R.raw.gossiping);
								titleActivity.currentScreen
										.moveTo(titleActivity.currentScreen
												.getLeft(),
												(int) (40 * AppResources.DENSITY_SCALE));
							}
						}
					}

					// Runs for every button, fired or not, so no button stays pressed or touched
					// after the finger lifts.
					buttonSprite.setPressed(false);
					buttonSprite.setTouched(false);
				}
			} else if (actionCode == MotionEvent.ACTION_MOVE) {
				int hX = (int) event.getX(0);
				int hY = (int) event.getY(0);

				// Only vertical travel counts, measured from the last accepted anchor, with the
				// larger slop while the gesture is still a tap candidate.
				if (Math.abs(hY - touchY) > (this.tapCandidate ? touchSlop * 4
						: touchSlop)) {
					this.tapCandidate = false;

					// With the title showing, a drag only updates each button's pressed look to
					// follow the finger; nothing fires until ACTION_UP.
					if (titleActivity.fadeAlpha != 0) {
						for (int i = 0; i < titleActivity.buttons.size(); i++) {
							PulsePiece buttonSprite = (PulsePiece) titleActivity.buttons
									.elementAt(i);
							if (buttonSprite.hitTest(hX, hY)) {
								if (!buttonSprite.isPressed()) {
									buttonSprite.setPressed(true);
								}
							} else if (buttonSprite.isPressed()) {
								buttonSprite.setPressed(false);
							}
						}
					} else {
						// New top is the old top plus the vertical delta; bounded mode lets it go
						// from minus its height to the screen bottom, so the screen can be dragged
						// fully off either edge and eased back by onDraw.
						int DY = hY - touchY + titleActivity.currentScreen.getTop();
						if (boundedScroll) {
							int minScroll = -titleActivity.currentScreen.getHeight();
							if (DY <= minScroll) {
								DY = minScroll;
							}
							if (DY >= titleActivity.screenRect.bottom) {
								DY = titleActivity.screenRect.bottom;
							}
						} else {
							// Unbounded mode keeps the bottom at least 240dp above the screen
							// bottom and the top at most 40dp down, resetting the screen whenever
							// a limit is hit.
							if (DY + titleActivity.currentScreen.getHeight() < titleActivity.screenRect.bottom
									- (40 * AppResources.DENSITY_SCALE) * 6) {
								DY = titleActivity.screenRect.bottom
										- titleActivity.currentScreen.getHeight()
										- (int) ((40 * AppResources.DENSITY_SCALE) * 6);
								titleActivity.currentScreen.reset();
							}

							if (DY > (int) (40 * AppResources.DENSITY_SCALE)) {
								DY = (int) (40 * AppResources.DENSITY_SCALE);
								titleActivity.currentScreen.reset();
							}
						}
						titleActivity.currentScreen
								.moveTo(
										titleActivity.currentScreen
												.getLeft(),
										DY);
						// A press at (0, 0) is passed to the screen on each accepted drag step.
						titleActivity.currentScreen.onPress(0, 0);

					}
					// The anchor only moves when the slop is exceeded, so small jitters add up
					// until they cross it.
					touchX = hX;
					touchY = hY;
					if (titleActivity.fadeAlpha == 0) {
						titleActivity.currentScreen.recordTouch(hY);
					}
				}
			} else {
				// At fade 0, other actions such as a second pointer are consumed without effect.
				if (titleActivity.fadeAlpha == 0) {
					return true;
				}
				if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {
					event.getPointerCount();
				} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
					// When the lifted pointer has the last index, the anchor jumps to the one
					// before it, otherwise to the last; with two pointers, lifting index 1 anchors
					// on pointer 0 and lifting index 0 anchors on pointer 1.
					if (index == event.getPointerCount() - 1) {
						touchX = (int) event.getX(event.getPointerCount() - 2);
						touchY = (int) event.getY(event.getPointerCount() - 2);
					} else {
						touchX = (int) event.getX(event.getPointerCount() - 1);
						touchY = (int) event.getY(event.getPointerCount() - 1);
					}

					// The pointer count still includes the lifted pointer here, so 2 means one
					// finger stays down and the swipe offset restarts.
					if (event.getPointerCount() == 2) {
						swipeOffset = 0f;
					}
				}
			}
		}
		return true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// Builds and starts a new render thread each time a surface appears, since a Thread cannot
		// be started twice.
		getHolder().addCallback(this);
		renderThread = new TitleDrawThread(titleActivity, getHolder(),
				this);
		renderThread.setRunning(true);
		renderThread.start();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the render loop and blocks until the thread ends; an InterruptedException just
		// repeats the join, so the method never returns while the thread may still draw to the
		// surface.
		boolean retry = true;
		renderThread.setRunning(false);
		while (retry) {
			try {
				renderThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}

	}
}
