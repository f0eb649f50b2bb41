/*
 * Renders the unlock panel as one widget and runs its animations: a header, a board holding a
 * dice-sized grid of 3D cells drawn over the current token, a FIRE button and a coin counter, with
 * the grid and all flights drawn and advanced by draw2 once per call. handleTouch turns a FIRE
 * release into a queued flight, and draw2 consumes each flight's hit frame to shrink the grid,
 * starts the smoke effect when the grid runs out, and finishes the token burst that onMoveStart
 * builds. Other callers (invalidate, refresh, applyConfig, onRequestFinished) only raise flags,
 * and draw2 does the matching reload work on its next frame. gameState is the shared progress
 * record; GameStore loads it in the constructor and refreshTokens and saves it after unlocks,
 * purchases and setSelectedState. The panel is laid out from the origin in the constructor, and
 * moveTo shifts every absolute rect and path together.
 */
package com.hk.quaralia.android.games.ludo.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.billing.BillingProductIds;
import com.hk.quaralia.android.games.ludo.billing.PurchaseCallback;
import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.model.GameConstants;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.piece.AnimFrame;
import com.hk.quaralia.android.games.ludo.piece.PieceListener;
import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.f.sparkle.Sparkle;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

/**
 * Unlock panel. Each FIRE spends one gameState.wins and knocks one cell off a 21-cell grid over
 * the token. An empty grid launches the smoke effect, whose callback flies the token to the
 * selector and then unlocks it.
 */
public final class SettingsPanel extends BaseWidget implements PurchaseCallback, PieceListener {

	/**
	 * Palette from which each cell's fill colour is drawn at random when the panel is built.
	 */
	private static final int[] PIP_COLORS = { 0xffCF5418, 0xffD46230, 0xffC4521E };

	/**
	 * Used only as the denominator of the counter text. It is static, so it is shared by every
	 * panel.
	 */
	public static int tokenTarget = 50;

	/**
	 * Board background cut from the theme image for the current tier. When it is null, draw2
	 * paints the board with the wood shader instead.
	 */
	private Bitmap boardBitmap;
	/**
	 * Current token image, also used as scratch by reloadTheme. Being null on the first draw is
	 * what triggers reloadTheme.
	 */
	private Bitmap themeBitmap;
	/**
	 * Rotated coin sprite for shot flights and the counter. coinSrcRect always covers its full
	 * size.
	 */
	private Bitmap coinBitmap;
	private Bitmap arrowBitmap;
	/**
	 * Off-screen image of the grid, the same size as the dice. It is rebuilt by renderPips and
	 * drawn at the dice's top-left only while cells remain and a token is selected.
	 */
	private Bitmap pipsBitmap;
	private Canvas pipsCanvas;
	/**
	 * Horizontally flipped image drawn near the board's left edge. Its last drawn centre is where
	 * every coin flight starts.
	 */
	private Bitmap mirroredBitmap;

	/**
	 * Set by handleTouch and read through getAction: -1 for none, 1 dice, 2 header, 3 board, 4
	 * counter. A FIRE tap never sets it.
	 */
	private int pressedButton = -1;

	/**
	 * The row counts must add up to 21, the length of pipColors and pipPositions and the value
	 * targetScore is reset to. Changing one means changing them all.
	 */
	private int[] pipCounts = { 3, 4, 3, 4, 3, 4 }; // Number of cells in each of the six rows (21 in total)
	/**
	 * Indexed by the same cell number renderPips uses, so a cell keeps its colour each time the
	 * grid is redrawn.
	 */
	private int[] pipColors = new int[21]; // Randomized palette assigned to each cell
	/**
	 * Progress record: wins are shots left, targetScore is cells left, score is the current token
	 * id (negative when there is none), and pendingMoves and moveLog hold queued ids.
	 */
	private Profile gameState = new Profile();

	/**
	 * Set when an arrow lands and cleared by setSelectedState, which is where that progress is
	 * saved.
	 */
	private boolean dirtyTokens = false;
	/**
	 * Text layout for the status overlay. It stays null when the session status is neither 3 nor 1
	 * or 2, and then the overlay only dims the board.
	 */
	private StaticLayout statusLayout = null;
	private Bitmap statusIcon = null;
	/**
	 * Recomputed on every draw while the overlay shows. handleTouch tests the retry tap against
	 * it, so it holds an empty rect until the first overlay is drawn.
	 */
	private RectF statusRect = new RectF();

	private String statusText = "";
	private Path headerPath = new Path();
	private RectF headerRect = new RectF();
	/**
	 * The board area with square corners. It is filled, outlined and dimmed by the status overlay.
	 */
	private Path bodyPath = new Path();

	private RectF boardRect = new RectF();
	private Path fireButtonPath = new Path();
	private RectF fireButtonRect = new RectF();
	private Path tokenCountPath = new Path();
	private RectF tokenCountRect = new RectF();
	private Path dicePath = new Path();
	private RectF diceRect = new RectF();
	/**
	 * Multiplier on the mirrored image's half height, used to bob it up and down in step with the
	 * token pulse.
	 */
	private float pulseOffset = 1.0f;

	/**
	 * Filled in draw2 and read by startCoinFlight, so a shot needs at least one earlier draw to
	 * have a launch point.
	 */
	private RectF mirrorRect = new RectF();
	private Rect coinSrcRect = new Rect();
	private Rect arrowSrcRect = new Rect();
	private Rect smokeSrcRect = new Rect();
	private Rect themeSrcRect = new Rect();
	private Rect themeDstRect = new Rect();
	/**
	 * Size factor applied to the token while it idles. onMoveStart also reads it so the burst
	 * starts at the same size.
	 */
	private float pulseScale = 1.0f;

	/**
	 * Direction of the pulse. It flips at 1.1 and at 1.0.
	 */
	private boolean pulseUp = true;
	private RectF pipRect = new RectF();
	/**
	 * Horizontal depth of a cell's 3D faces, set once in the constructor.
	 */
	private float pipOffsetX;
	/**
	 * Vertical depth of a cell's faces. renderPips adds it to find the front face's centre.
	 */
	private float pipOffsetY;
	/**
	 * One cell outline made of three closed faces: top, left side and front.
	 */
	private Path pipPath = new Path();
	/**
	 * Shots fired whose arrow has not landed yet. This is separate from gameState.pendingMoves.
	 */
	private int pendingShots = 0;
	/**
	 * Board-relative centre of each cell, indexed by cell number. An entry is written only when
	 * renderPips draws that cell.
	 */
	private float[][] pipPositions = new float[21][2];

	private Bitmap smokeBitmap;
	/**
	 * Each element is a Vector of AnimFrame for one shot, consumed from its head one frame per
	 * draw.
	 */
	private Vector flyingAnimations = new Vector();
	/**
	 * Created lazily in draw2 because its bounds come from the canvas size.
	 */
	private Sparkle smokeEffect = null;

	private Vector burstAnimations = new Vector(); // Frames of the unlocked token flying to the selector

	/**
	 * Scratch matrix reused for every flip and rotation. Each use resets it first.
	 */
	private Matrix matrix = new Matrix();
	private float cornerRadius;
	/**
	 * Set by a successful FIRE tap and cleared by the next draw2.
	 */
	private boolean fireHighlighted = false;
	/**
	 * Set by onRequestFinished so the status text is rebuilt inside draw2.
	 */
	private boolean showStatus = false;
	/**
	 * Set by invalidate. draw2 then runs reloadTheme.
	 */
	private boolean needsBoardReload = false;
	/**
	 * Set by refresh, the constructor or a finished status request. draw2 then runs refreshTokens.
	 */
	private boolean needsReload = false;
	/**
	 * Set by applyConfig. draw2 then reloads only the token image.
	 */
	private boolean needsThemeRefresh = false;
	/**
	 * Tier whose board background is cached. -1 matches no tier, so the first loadThemeBitmap
	 * always builds the background.
	 */
	private int boardThemeIndex = -1;

	private RectF diceBorderRect = new RectF();
	/**
	 * Current spin of the sync icon in degrees, kept in 0..350 in steps of 10.
	 */
	private int angle = 0;
	/**
	 * Paint shared with the caller. Methods here change its style, colour, alpha, shader and
	 * alignment, and put back the stroke width, shader and alignment.
	 */
	private Paint paint;
	private TextPaint statusPaint;

	Context context;
	private Handler handler;
	/**
	 * Its selector's bounds set both the direction the token image faces and where the burst flies
	 * to.
	 */
	private TokenSelectMenu tokenMenu;

	/**
	 * Stacks the layout from y 0: an 85dp header, a 180dp board, then FIRE and the counter side by
	 * side in an 85dp row. At DENSITY_SCALE 2 that is 170 + 360 + 170 = 700 px. It then builds the
	 * cell path, loads the smoke sprite and gameState, and prepares the status text.
	 */
	public SettingsPanel(Context context, Handler handler, TokenSelectMenu tokenMenu, int width, int cornerRadius, Paint paint, TextPaint statusPaint) {
		this.paint = paint;
		this.statusPaint = statusPaint;
		this.context = context;
		this.handler = handler;
		this.cornerRadius = cornerRadius;
		this.tokenMenu = tokenMenu;

		for (int i = 0; i < pipColors.length; i++) {
			// Colours are picked once per panel, so the pattern stays the same while the panel
			// lives.
			pipColors[i] = PIP_COLORS[(int) (Math.random() * PIP_COLORS.length)];
		}

		// Every rect starts at the origin. moveTo later moves them all by the same delta.
		headerRect = new RectF();
		headerRect.top = 0;
		headerRect.left = 0;
		headerRect.right = headerRect.left + width;
		headerRect.bottom = headerRect.top + (85 * AppResources.DENSITY_SCALE);
		// Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left. The header
		// rounds the top corners, FIRE the bottom-left and the counter the bottom-right.
		float[] radii = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0 };
		headerPath.addRoundRect(headerRect, radii, Path.Direction.CW);
		headerPath.close();

		// The board starts exactly where the header ends, so the layout has no gaps.
		boardRect = new RectF();
		boardRect.top = headerRect.bottom;
		boardRect.left = 0;
		boardRect.right = boardRect.left + width;
		boardRect.bottom = boardRect.top + (180 * AppResources.DENSITY_SCALE);
		// All radii are zero, so the board is a plain rectangle that meets the header and bottom
		// row squarely.
		float[] radii2 = { 0, 0, 0, 0, 0, 0, 0, 0 };
		bodyPath.addRoundRect(boardRect, radii2, Path.Direction.CW);
		bodyPath.close();

		// FIRE takes width / 2 in integer division, and the counter takes the rest. For a width of
		// 301, FIRE gets 150 px and the counter 151.
		fireButtonRect = new RectF();
		fireButtonRect.top = boardRect.bottom;
		fireButtonRect.left = 0;
		fireButtonRect.right = fireButtonRect.left + width / 2;
		fireButtonRect.bottom = fireButtonRect.top + (85 * AppResources.DENSITY_SCALE);
		float[] radii3 = { 0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius };
		fireButtonPath.addRoundRect(fireButtonRect, radii3, Path.Direction.CW);
		fireButtonPath.close();

		tokenCountRect = new RectF();
		tokenCountRect.top = boardRect.bottom;
		tokenCountRect.left = fireButtonRect.right;
		tokenCountRect.right = boardRect.right;
		tokenCountRect.bottom = tokenCountRect.top + (85 * AppResources.DENSITY_SCALE);
		float[] radii4 = { 0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0 };
		tokenCountPath.addRoundRect(tokenCountRect, radii4, Path.Direction.CW);
		tokenCountPath.close();

		// The dice is 100dp square. The cell grid, the token and the burst origin are all placed
		// from this rect.
		int diceSize = (int) (100 * AppResources.DENSITY_SCALE);
		diceRect.top = boardRect.top + (boardRect.height() - diceSize) / 2f;
		// The dice is centred vertically in the board with half a dice of space on the right. At
		// DENSITY_SCALE 2 it is 200 px, with its left edge 300 px from the right.
		diceRect.left = boardRect.right - diceSize * 1.5f;
		diceRect.right = diceRect.left + diceSize;
		diceRect.bottom = diceRect.top + diceSize;
		float[] radiiMax = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
		dicePath.addRoundRect(diceRect, radiiMax, Path.Direction.CW);
		dicePath.close();
		// The dice is split into three cells across and six half-height rows. A 100 px dice gives
		// 33.3 x 16.7 px cells, and six rows fill exactly 100 px.
		float pipSize = diceRect.width() / pipCounts[0];
		pipRect = new RectF(0, 0, pipSize, pipSize / 2f);

		// Depth of the 3D cell: about 7.4 px across and 5.6 px down for a 100 px dice. The path is
		// then shifted back so the front face starts at pipRect.left.
		pipOffsetX = pipRect.width() / 4.5f;
		pipOffsetY = pipRect.height() / 3.0f;

		// tempRect is the front face: the cell moved down and right by the depth offsets.
		RectF tempRect = new RectF();
		tempRect.set(pipRect);
		tempRect.offset(pipOffsetX, pipOffsetY);

		// The top face joins the back top edge to the front top edge.
		Path topFacePath = new Path();
		topFacePath.moveTo(pipRect.left, pipRect.top);
		topFacePath.lineTo(tempRect.left, tempRect.top);
		topFacePath.lineTo(tempRect.right, tempRect.top);
		topFacePath.lineTo(pipRect.right, pipRect.top);
		topFacePath.close();
		pipPath.addPath(topFacePath);

		// The left side face joins the back left edge to the front left edge.
		Path sideFacePath = new Path();
		sideFacePath.moveTo(pipRect.left, pipRect.top);
		sideFacePath.lineTo(pipRect.left, pipRect.bottom);
		sideFacePath.lineTo(tempRect.left, tempRect.bottom - 1);
		sideFacePath.lineTo(tempRect.left, tempRect.top);
		sideFacePath.close();
		pipPath.addPath(sideFacePath);

		// The front face is the shifted rectangle itself. The outline stroke is drawn over all
		// three faces.
		Path frontFacePath = new Path();
		frontFacePath.moveTo(tempRect.left, tempRect.top);
		frontFacePath.lineTo(tempRect.left, tempRect.bottom);
		frontFacePath.lineTo(tempRect.right, tempRect.bottom);
		frontFacePath.lineTo(tempRect.right, tempRect.top);
		frontFacePath.close();
		pipPath.addPath(frontFacePath);

		pipPath.close();
		pipPath.offset(-pipOffsetX, 0);

		// The smoke sprite is loaded once and never swapped, so smokeSrcRect is set once here.
		smokeBitmap = AppResources.loadBitmap(context, "images/smoke.png", 0.8f * AppResources.DENSITY_SCALE);
		smokeSrcRect.top = 0;
		smokeSrcRect.left = 0;
		smokeSrcRect.right = smokeBitmap.getWidth();
		smokeSrcRect.bottom = smokeBitmap.getHeight();

		// gameState must be filled before the grid is drawn, because renderPips reads targetScore.
		GameStore.loadPanel(context, gameState, true);
		// While the session is ready the grid is drawn later by refreshTokens, so it reflects
		// freshly loaded data.
		if (GamesManager.resolving && AppResources.GameSession.status == 4) {
			needsReload = true;
		} else {
			// Outside a ready session the grid is drawn at once from the stored targetScore.
			renderPips(gameState.targetScore);
		}

		// The status is decided once here and again only through onRequestFinished or a retry tap.
		if (AppResources.GameSession.status == 3) {
			statusText = "An error has occured while loading data from server. Tap icon to retry.";
			statusIcon = AppResources.loadBitmap(context, "images/warning_icon.png", 0.8f * AppResources.DENSITY_SCALE);
			statusLayout = new StaticLayout(statusText, statusPaint, (int) (boardRect.width() - statusIcon.getWidth() - 50 * AppResources.DENSITY_SCALE), Layout.Alignment.ALIGN_NORMAL, 1.2f,
					1f, false);
		} else if (AppResources.GameSession.status == 1 || AppResources.GameSession.status == 2) {
			statusText = "Connecting server...";
			statusIcon = AppResources.loadBitmap(context, "images/sync_icon.png", 0.8f * AppResources.DENSITY_SCALE);
			statusLayout = new StaticLayout(statusText, statusPaint, (int) (boardRect.width() - statusIcon.getWidth() - 50 * AppResources.DENSITY_SCALE), Layout.Alignment.ALIGN_NORMAL, 1.2f,
					1f, false);
		}
	}

	/**
	 * Tops up gameState.moveLog with bonus ids until queued plus locked ids reach starCount. When
	 * persist is false the caller must save gameState itself, as draw2 does after a burst.
	 */
	private void unlockBonusTokens(boolean persist) {
		// Integer division, one bonus token per five used unlocks. For example, 40 UNLOCKS with 25
		// available gives 3. With 1 queued and 0 locked, 2 more are needed.
		int starCount = (AchievementTracker.unlockedIds.size() - AchievementTracker.availableIds.size()) / 5;
		// A zero or negative result means enough ids are already queued or locked, and nothing
		// changes.
		int neededTokens = starCount - (gameState.moveLog.size() + AchievementTracker.lockedIds.size());
		if (neededTokens > 0) {
			// Ids pack a group and a slot as group * 16 + slot, the same packing loadThemeBitmap
			// decodes. The scan therefore starts at slot 0 of the ITEM_6 group.
			int start = (GameConstants.ITEM_6.trophyId * 16);
			int end = start + starCount - 1;

			boolean changed = false;
			int i = start;
			// Scans ids start..start+starCount-1. An id missing from allIds still uses up one of
			// the needed tokens. An id already queued or locked is skipped without counting.
			while (neededTokens > 0 && i <= end) {
				if (!AchievementTracker.allIds.contains(i)) {
					neededTokens--;
				} else {
					if (!(gameState.moveLog.contains(i)) && !(AchievementTracker.lockedIds.contains(i))) {
						AppResources.logDebug();
						gameState.moveLog.add(i);
						changed = true;
						neededTokens--;
					}
				}
				i++;
			}

			// Saves only when an id was actually added and the caller asked for it.
			if (changed && persist) {
				GameStore.savePanel(context, gameState);
			}
		}
	}

	/**
	 * Redraws pipsBitmap showing only cells 0..dotCount-1, and refreshes pipPositions for those
	 * cells. Zero gives an empty image, and any value of 21 or more draws every cell.
	 */
	private void renderPips(int dotCount) {
		if (pipsBitmap == null) {
			pipsBitmap = Bitmap.createBitmap((int) diceRect.width(), (int) diceRect.height(), Bitmap.Config.ARGB_8888);
			pipsCanvas = new Canvas(pipsBitmap);
		}
		// The image is cleared first so that cells numbered dotCount and above disappear.
		pipsBitmap.eraseColor(Color.TRANSPARENT);
		int idx = 0;
		// Cells are numbered from the bottom row up, right to left within a row, and idx advances
		// even for cells that are not drawn. Lowering dotCount therefore removes the
		// highest-numbered cells first, and each cell keeps a fixed position.
		for (int i = pipCounts.length - 1; i >= 0; i--) {
			// Rows 1, 3 and 5 (the four-cell rows) shift left by half a cell, giving a brick
			// pattern.
			int wrapOffset = (int) (((i + 1) % 2 == 0) ? -(pipRect.width() / 2) : 0);
			for (int j = pipCounts[i] - 1; j >= 0; j--) {
				if (idx < dotCount) {
					// dx and dy are measured from pipRect's current position, so pipPath and
					// pipRect must always be offset together or every later cell lands in the
					// wrong place.
					float dx = (j * pipRect.width() + wrapOffset) - pipRect.left;
					float dy = (i * pipRect.height()) - pipRect.top;

					// The paint is shared with the caller, so the stroke width is put back after
					// each cell.
					float originalStroke = paint.getStrokeWidth();
					// The outline uses two thirds of the shared stroke width, with a minimum of 1.
					// A stroke of 3 becomes 2.
					float newStroke = Math.max(1, originalStroke / 1.5f);
					paint.setStrokeWidth(newStroke);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(pipColors[idx]);
					pipPath.offset(dx, dy);
					pipsCanvas.drawPath(pipPath, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(0xffF6E2BF);
					pipsCanvas.drawPath(pipPath, paint);
					pipRect.offset(dx, dy);
					paint.setStrokeWidth(originalStroke);

					// Cache the center of each cell, relative to the board
					float cx = pipRect.left;
					// The front face sits pipOffsetY below pipRect, so the centre is taken from
					// it. Adding the dice offset below makes the positions board-relative, which
					// is what AnimFrame coordinates use.
					float cy = pipRect.top + pipOffsetY;
					pipPositions[idx][0] = cx + (pipRect.width() / 2f);
					pipPositions[idx][1] = cy + (pipRect.height() / 2f);

					// Apply global offset to pip positions
					pipPositions[idx][0] += diceRect.left - boardRect.left;
					pipPositions[idx][1] += diceRect.top - boardRect.top;
				}
				idx++;
			}
		}

		// The grid is copied into a shader because pipsBitmap is erased before the rounded rect is
		// drawn. This clips the cells to the dice's rounded corners.
		Bitmap finalPips = pipsBitmap.copy(Bitmap.Config.ARGB_8888, false);

		// The shader image is the same size as the round rect drawn at the origin, so it maps one
		// to one and the tiling never shows.
		Shader pipsShader = new BitmapShader(finalPips, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Paint p = new Paint();
		p.setColor(0xffffffff);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setShader(pipsShader);

		pipsBitmap.eraseColor(Color.TRANSPARENT);
		RectF rf = new RectF(0, 0, pipsBitmap.getWidth(), pipsBitmap.getHeight());
		pipsCanvas.drawRoundRect(rf, cornerRadius, cornerRadius, p);
		// The copy is recycled once drawn, because the shader and paint are local and dropped
		// here.
		finalPips.recycle();
	}

	/**
	 * Appends the smoke frames for cell idx to vector. Each frame is held for one draw and centred
	 * on the cell's board-relative position.
	 */
	private void buildSmokeFrames(int idx, Vector vector) {
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		// Scales with the frame rate, with a minimum of 15. For example, 60 frames per second give
		// 22 frames.
		int frameCount = Math.max(15, (int) (15 * AppResources.framesPerSecond / 40f));
		AnimFrame animFrame = new AnimFrame(0, (int) pipPositions[idx][0], (int) pipPositions[idx][1], scaleX, scaleY, 224, 1);
		// The bitmap must be non-null, because draw2 treats a frame without a bitmap as the
		// arrow-hit marker.
		animFrame.bitmap = smokeBitmap;
		animFrame.marker = AppResources.SoundPlayer.smokeSound;
		animFrame.phase = 2;
		vector.add(animFrame);
		// Each later frame grows by 0.05. With 15 frames the smoke ends at scale 1.75.
		for (int i = 1; i <= frameCount; i++) {
			scaleX = scaleX + 0.05f;
			scaleY = scaleY + 0.05f;
			// Smoke grows 0.05 per frame while alpha falls from 224 to 96 at the last frame.
			AnimFrame animFrame2 = new AnimFrame(0, (int) pipPositions[idx][0], (int) pipPositions[idx][1], scaleX, scaleY, 224 - ((i * 128) / frameCount), 1);
			animFrame2.bitmap = smokeBitmap;
			animFrame2.phase = 2;
			vector.add(animFrame2);
		}
	}

	/**
	 * One shot: the coin travels to the arrow start, then the arrow flies to cell idx, then a
	 * separator frame, then smoke at the cell.
	 */
	private void startCoinFlight(int idx) {
		// One flat frame list per shot. At 40 fps it holds 16 coin frames, 15 arrow frames, 1
		// marker and 16 smoke frames, 48 in all; at 60 fps it holds 69.
		Vector coinFlightFrames = new Vector();
		int frameCount = Math.max(15, (int) (15 * AppResources.framesPerSecond / 40f));
		// Start points are board-relative centres. They rely on mirrorRect from the last draw and
		// on reloadTheme having created the sprites.
		float startCoinX = mirrorRect.left - boardRect.left + mirroredBitmap.getWidth() / 2;
		float startCoinY = mirrorRect.top - boardRect.top + mirroredBitmap.getHeight() / 2;
		// The arrow starts a third of its width right of the coin and 1/1.2 of the mirror image's
		// height below it.
		float startArrowX = startCoinX + arrowBitmap.getWidth() / 3;
		float startArrowY = startCoinY + (mirroredBitmap.getHeight() / 1.2f);
		AnimFrame animFrame = new AnimFrame(0, (int) startCoinX, (int) startCoinY, 1, 1, 255, 1);
		animFrame.bitmap = coinBitmap;
		animFrame.marker = AppResources.SoundPlayer.coinLaunchSound;
		coinFlightFrames.add(animFrame);
		float totalCoinDistX = startArrowX - startCoinX;
		float totalCoinDistY = startArrowY - startCoinY;
		for (int i = 1; i <= frameCount; i++) {
			// Linear steps: frame i is i/frameCount of the way, so the last coin frame sits
			// exactly on the arrow start.
			AnimFrame animFrame2 = new AnimFrame(0, (int) (startCoinX + (totalCoinDistX * i) / frameCount), (int) (startCoinY + (totalCoinDistY * i) / frameCount), 1, 1, 255, 1);
			animFrame2.bitmap = coinBitmap;
			if (i == frameCount) {
				animFrame2.marker = AppResources.SoundPlayer.coinLandSound;
			}
			coinFlightFrames.add(animFrame2);
		}
		// The target is the cached centre of cell idx. handleTouch passes an index below
		// targetScore, and those cells have positions from the last renderPips.
		float targetX = pipPositions[idx][0];
		float targetY = pipPositions[idx][1];
		// The arrow stops short by two thirds of its width so its tip, not its centre, meets the
		// cell.
		float totalArrowDistX = (targetX - startArrowX) - (arrowBitmap.getWidth() / 1.5f);
		float totalArrowDistY = targetY - startArrowY;
		// The arrow starts one step past its launch point, because its loop begins at 1.
		for (int i2 = 1; i2 <= frameCount; i2++) {
			AnimFrame animFrame3 = new AnimFrame(0, (int) (startArrowX + (totalArrowDistX * i2) / frameCount), (int) (startArrowY + (totalArrowDistY * i2) / frameCount), 1, 1, 255, 1);
			animFrame3.bitmap = arrowBitmap;
			// Phase 1 makes draw2 draw the arrow sprite for these frames.
			animFrame3.phase = 1;
			if (i2 == 1) {
				animFrame3.marker = AppResources.SoundPlayer.arrowSound;
			}
			coinFlightFrames.add(animFrame3);
		}
		// Left without a bitmap on purpose. It separates the arrow frames from the smoke frames,
		// and draw counts it as the hit.
		AnimFrame animFrame4 = new AnimFrame(0, 0, 0, 1, 1, 255, 1);
		coinFlightFrames.add(animFrame4);
		buildSmokeFrames(idx, coinFlightFrames);
		// New flights go to the front. Every flight in the list advances one frame per draw.
		flyingAnimations.insertElementAt(coinFlightFrames, 0);
	}

	/**
	 * Rebuilds the mirror, coin and arrow sprites in the first player slot's home colour, then
	 * reloads the token. It runs on the first draw and whenever invalidate has been called.
	 */
	private void reloadTheme() {
		// The four theme bitmaps are created together, so one null check covers all of them.
		if (themeBitmap != null) {
			themeBitmap.recycle();
			mirroredBitmap.recycle();
			coinBitmap.recycle();
			arrowBitmap.recycle();
		}
		// System image 8 becomes the mirrored image.
		themeBitmap = AppResources.loadBitmap(context, "system/", 8, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], 0.8f * AppResources.DENSITY_SCALE);
		mirroredBitmap = Bitmap.createBitmap(themeBitmap.getWidth(), themeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		matrix.reset();
		// The mirror image is the theme image flipped horizontally. Coin and arrow are rotated 90
		// degrees. themeBitmap serves only as a temporary until loadThemeBitmap loads the token.
		matrix.preScale(-1, 1);
		mirroredBitmap = Bitmap.createBitmap(themeBitmap, 0, 0, themeBitmap.getWidth(), themeBitmap.getHeight(), matrix, true);
		themeBitmap.recycle();

		// System image 1 becomes the coin.
		themeBitmap = AppResources.loadBitmap(context, "system/", 1, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], 0.6f * AppResources.DENSITY_SCALE);
		matrix.reset();
		matrix.postRotate(90);
		coinBitmap = Bitmap.createBitmap(themeBitmap, 0, 0, themeBitmap.getWidth(), themeBitmap.getHeight(), matrix, true);
		coinSrcRect.left = 0;
		coinSrcRect.top = 0;
		coinSrcRect.right = coinBitmap.getWidth();
		coinSrcRect.bottom = coinBitmap.getHeight();
		themeBitmap.recycle();

		// System image 2 becomes the arrow.
		themeBitmap = AppResources.loadBitmap(context, "system/", 2, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], 0.6f * AppResources.DENSITY_SCALE);
		matrix.reset();
		matrix.postRotate(90);
		arrowBitmap = Bitmap.createBitmap(themeBitmap, 0, 0, themeBitmap.getWidth(), themeBitmap.getHeight(), matrix, true);
		arrowSrcRect.left = 0;
		arrowSrcRect.top = 0;
		arrowSrcRect.right = arrowBitmap.getWidth();
		arrowSrcRect.bottom = arrowBitmap.getHeight();
		// themeBitmap still holds the unrotated arrow source here. loadThemeBitmap recycles it
		// before loading the token.
		loadThemeBitmap();
	}

	/**
	 * Runs from draw via needsReload, after the session is ready. It applies queued unlocks, picks
	 * the current token and redraws the grid and token.
	 */
	private void refreshTokens() {
		// The tracker sets are recomputed first because the bonus queue, the pending unlock checks
		// and the token choice all read them.
		AchievementTracker.recompute();
		GameStore.loadPanel(context, gameState, false);
		// Saves gameState itself if a bonus id is queued.
		unlockBonusTokens(true);

		AppResources.logDebug();
		if (gameState.pendingMoves.size() > 0) {
			boolean changes = false;
			// Runs once per queued entry but always takes element 0, so the list drains in order.
			// Ids that are unknown or locked are dropped without unlocking.
			for (int i = gameState.pendingMoves.size() - 1; i >= 0; i--) {
				int pattern = (Integer) gameState.pendingMoves.elementAt(0);
				if (AchievementTracker.allIds.contains(pattern) && !(AchievementTracker.lockedIds.contains(pattern))) {
					AppResources.remoteTracker.unlockToken(pattern);
					changes = true;
				}
				gameState.pendingMoves.removeElementAt(0);
			}

			// The game state is saved only when some id was really unlocked.
			if (changes) {
				LudoTitleActivity.saveGameState(context);
			}
			// The panel is always saved here because pendingMoves has been emptied.
			GameStore.savePanel(context, gameState);
		}

		// A current index whose bit is set is replaced by firstAvailable. A negative index is
		// replaced only when something is available, and an empty grid is refilled to 21 first.
		if (gameState.score < 0 || !AchievementTracker.isBitSet(gameState.score)) {
			// With no current token and nothing available, score stays negative. The FIRE button
			// then stays grey and the idle image shows.
			if (gameState.score < 0 && AchievementTracker.availableIds.size() > 0) {
				// An empty grid is refilled only when a new token is about to be assigned.
				if (gameState.targetScore == 0) {
					gameState.targetScore = 21;
				}
				gameState.score = AchievementTracker.firstAvailable();
				GameStore.savePanel(context, gameState);
			}
		} else {
			gameState.score = AchievementTracker.firstAvailable();
			GameStore.savePanel(context, gameState);
		}

		// The grid and token are redrawn from the refreshed state, whichever branch above ran.
		renderPips(gameState.targetScore);
		loadThemeBitmap();
		AppResources.logDebug();
	}

	/**
	 * Loads the current token image and rebuilds the board background when its tier changes. It
	 * recycles the previous themeBitmap.
	 */
	private void loadThemeBitmap() {
		// The old image is recycled up front because every path below loads a new one.
		if (themeBitmap != null) {
			themeBitmap.recycle();
		}
		// assetPath is used only for the tokenVariant lookup. It stays empty for a negative score
		// until the fallback branch sets it.
		String assetPath = "";
		int trophyId = gameState.score;
		int imageIdx = 0;
		// A negative score means no current token, so the group lookup is skipped.
		if (trophyId >= 0) {
			// The id packs a group and a slot. For example, 35 gives group 2 and image index 4
			// (slot 3 + 1).
			assetPath = "themes/" + ((Achievement) AchievementTracker.byId.get(trophyId / 16)).description + "/";
			imageIdx = (trophyId % 16) + 1;
		}
		// An unfinished grid loads the token with colour -1. A cleared grid loads it in the home
		// colour. No current token loads system image 16 at full scale.
		if (gameState.targetScore != 0 && trophyId >= 0) {
			themeBitmap = AppResources.loadBitmap(context, trophyId, -1, 0.8f * AppResources.DENSITY_SCALE);
		} else {
			if (trophyId < 0) {
				assetPath = "system/";
				themeBitmap = AppResources.loadBitmap(context, "system/", 16, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], 1 * AppResources.DENSITY_SCALE);
				imageIdx = 16;
			} else {
				themeBitmap = AppResources.loadBitmap(context, trophyId, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[0]], 0.8f * AppResources.DENSITY_SCALE);
			}
		}
		// Rotate the token image towards the selector unless the asset says otherwise
		if (AppResources.tokenVariant(context, assetPath, imageIdx) == 0) {
			Bitmap cached = themeBitmap;
			matrix.reset();
			// The angle runs from the dice's top-left corner to the selector's top-left corner, so
			// moving either one changes the facing on the next load.
			matrix.postRotate(AppResources.computeRotation((int) diceRect.left, (int) diceRect.top, (int) tokenMenu.getSelector().getBounds().left,
					(int) tokenMenu.getSelector().getBounds().top));
			themeBitmap = Bitmap.createBitmap(cached, 0, 0, themeBitmap.getWidth(), themeBitmap.getHeight(), matrix, true);
			cached.recycle();
		}

		themeSrcRect.left = 0;
		themeSrcRect.top = 0;
		themeSrcRect.right = themeBitmap.getWidth();
		themeSrcRect.bottom = themeBitmap.getHeight();

		// Java division truncates toward zero, so score -1 gives tier 0 and score 35 gives tier 2.
		// The background is rebuilt only when the tier changes.
		int tier = Math.abs(gameState.score / 16);
		if (boardThemeIndex != tier) {
			boardThemeIndex = tier;
			if (boardBitmap != null) {
				boardBitmap.recycle();
				boardBitmap = null;
			}
			// The board image is loaded at the header's width, and the band cut from it below is
			// the board's width.
			Bitmap boardImage = AppResources.loadBitmap(context, null, boardThemeIndex, (int) headerRect.width());
			// After a fallback, boardThemeIndex holds the default id. A later call with the same
			// tier therefore tries that tier again, unless the two ids match.
			if (boardImage == null) {
				boardThemeIndex = GameConstants.ITEM_0.trophyId;
				boardImage = AppResources.loadBitmap(context, null, boardThemeIndex, (int) headerRect.width());
			}
			// No board image either (hidden theme name): boardBitmap stays null and draw2 uses the wood.
			if (boardImage == null) return;
			// RGB_565 has no alpha, so the board background is opaque.
			boardBitmap = Bitmap.createBitmap((int) boardRect.width(), (int) boardRect.height(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(boardBitmap);
			// Takes a band the height of the board from the vertical middle of the image. The
			// shared AppResources rects are overwritten here.
			AppResources.BoardRect.top = (boardImage.getHeight() - boardBitmap.getHeight()) / 2;
			AppResources.BoardRect.left = 0;
			AppResources.BoardRect.right = AppResources.BoardRect.left + boardBitmap.getWidth();
			AppResources.BoardRect.bottom = AppResources.BoardRect.top + boardBitmap.getHeight();
			AppResources.BoardSrcRect.top = 0;
			AppResources.BoardSrcRect.left = 0;
			AppResources.BoardSrcRect.right = boardBitmap.getWidth();
			AppResources.BoardSrcRect.bottom = boardBitmap.getHeight();
			// BoardRect is the source band within boardImage, and BoardSrcRect the destination
			// that fills boardBitmap.
			canvas.drawBitmap(boardImage, AppResources.BoardRect, AppResources.BoardSrcRect, null);
		}
	}

	/**
	 * Highlighting has no effect on this panel.
	 */
	@Override
	public final void setHighlighted(boolean highlighted) {
	}

	/**
	 * A successful purchase adds coins to wins (30 for pack 1, 35 for pack 2) and saves at once.
	 * Failures and other SKUs change nothing.
	 */
	@Override
	public final void onInventoryQueried(GameEvent result, GameAction purchase) {
		if (result.isSuccess()) {
			String sku = purchase.getSku();
			if (sku.equals(BillingProductIds.skuCoinsPack1)) {
				gameState.wins = gameState.wins + 30;
				GameStore.savePanel(context, gameState);
			} else if (sku.equals(BillingProductIds.skuCoinsPack2)) {
				gameState.wins = gameState.wins + 35;
				GameStore.savePanel(context, gameState);
			}
		}
	}

	/**
	 * Consumption needs no action here. Coins are credited in onInventoryQueried.
	 */
	@Override
	public final void onPurchaseConsumed(GameAction purchase, GameEvent result) {
	}

	/**
	 * Renders one frame and advances every running animation by one step, so animation speed
	 * follows the draw rate. That is why frame counts scale with framesPerSecond.
	 */
	@Override
	public final synchronized void draw2(Canvas canvas) {
		// First frame: the sprites are built lazily, because they depend on the player colour and
		// the selector.
		if (themeBitmap == null) {
			reloadTheme();
		}
		if (smokeEffect == null) {
			Rect boundsRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			// The effect's bounds are the whole canvas, although it is moved to the dice centre on
			// each update.
			smokeEffect = new Sparkle(boundsRect, (int) (700 * AppResources.DENSITY_SCALE), 40);
			smokeEffect.enlarge();
			smokeEffect.enableShape();
			smokeEffect.setListener(this);
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff598E96);
		canvas.drawPath(headerPath, paint);

		paint.setColor(0xff888888);
		canvas.drawPath(tokenCountPath, paint);

		// FIRE is lit only when there are wins to spend, cells not yet targeted, a current token
		// and a ready session (status 4 while resolving). These match what handleTouch accepts.
		if (gameState.wins > 0 && gameState.targetScore - pendingShots > 0 && gameState.score >= 0 && GamesManager.resolving &&
				AppResources.GameSession.status == 4) {
			paint.setColor(fireHighlighted ? GameBoardView.HOME_COLORS[0] : 0xffE18700);
		} else {
			paint.setColor(0xff888888);
		}
		// The highlight set by a successful fire lasts exactly one frame.
		fireHighlighted = false;
		canvas.drawPath(fireButtonPath, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffffffff);
		// The title is centred in the header, with its baseline lowered by half the ascent and
		// raised by 3dp.
		canvas.drawText("UNLOCK TOKEN", (headerRect.left + headerRect.width() / 2), headerRect.top + headerRect.height() / 2 + (Math.abs(paint.ascent() / 2)) - 3 * AppResources.DENSITY_SCALE, paint);
		canvas.drawText("FIRE!", (fireButtonRect.left + fireButtonRect.width() / 2), fireButtonRect.top + fireButtonRect.height() / 2 + (Math.abs(paint.ascent() / 3)), paint);
		// For example, 12 wins and a tokenTarget of 50 give " x 12/50".
		String counterText = " x " + gameState.wins + "/" + tokenTarget;
		// Coin and counter text are centred together as one unit.
		float contentWidth = paint.measureText(counterText) + coinBitmap.getWidth();
		canvas.drawBitmap(coinBitmap, tokenCountRect.left + (tokenCountRect.width() - contentWidth) / 2, tokenCountRect.top + (tokenCountRect.height() - coinBitmap.getHeight()) / 2,
				null);
		// The headings above rely on the shared paint being center-aligned. It is switched to LEFT
		// for the counter and then set back to CENTER.
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(counterText, (tokenCountRect.left + (tokenCountRect.width() - contentWidth) / 2) + coinBitmap.getWidth(),
				tokenCountRect.top + tokenCountRect.height() / 2 + (Math.abs(paint.ascent() / 3)), paint);
		paint.setTextAlign(Paint.Align.CENTER);
		// These deferred flags let other callers request work that runs inside the synchronized
		// draw. The theme reload runs before refreshTokens, which itself calls loadThemeBitmap.
		if (needsBoardReload) {
			reloadTheme();
			needsBoardReload = false;
		}
		if (needsReload) {
			refreshTokens();
			needsReload = false;
		}
		if (showStatus) {
			// For any status other than 3, or 4 while resolving, the icon stays null and the
			// status overlay below draws no icon or text.
			if (statusIcon != null) {
				statusIcon.recycle();
				statusIcon = null;
			}

			if (AppResources.GameSession.status == 3) {
				statusText = "An error has occured while loading data from server. Tap icon to retry.";
				statusIcon = AppResources.loadBitmap(context, "images/warning_icon.png", 0.8f * AppResources.DENSITY_SCALE);
				statusLayout = new StaticLayout(statusText, statusPaint, (int) (boardRect.width() - statusIcon.getWidth() - 50 * AppResources.DENSITY_SCALE), Layout.Alignment.ALIGN_NORMAL, 1.2f,
						1f, false);
			} else if (AppResources.GameSession.status == 4 && GamesManager.resolving) {
				// needsReload has already been checked this frame, so the refresh happens on the
				// next draw.
				needsReload = true;
			}
			showStatus = false;
		}
		if (needsThemeRefresh) {
			loadThemeBitmap();
			needsThemeRefresh = false;
		}
		// The background is drawn before the dice border so that the border sits on top of it.
		if (boardBitmap != null) {
			canvas.drawBitmap(boardBitmap, boardRect.left, boardRect.top, null);
		} else {
			paint.setShader(AppResources.WoodShader);
			canvas.drawPath(bodyPath, paint);
			paint.setShader(null);
		}
		// An 11dp border around the dice is white when the session is ready and grey otherwise,
		// then outlined in black.
		int offset = (int) (11 * AppResources.DENSITY_SCALE);
		diceBorderRect.top = diceRect.top - offset;
		diceBorderRect.left = diceRect.left - offset;
		diceBorderRect.right = diceRect.right + offset;
		diceBorderRect.bottom = diceRect.bottom + offset;
		paint.setStyle(Paint.Style.FILL);
		if (GamesManager.resolving && AppResources.GameSession.status == 4) {
			paint.setColor(0xffffffff);
		} else {
			paint.setColor(0xff888888);
		}
		canvas.drawRoundRect(diceBorderRect, cornerRadius, cornerRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
		canvas.drawRoundRect(diceBorderRect, cornerRadius, cornerRadius, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(AppResources.WoodShader);
		canvas.drawPath(dicePath, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
		canvas.drawPath(headerPath, paint);
		canvas.drawPath(bodyPath, paint);
		canvas.drawPath(fireButtonPath, paint);
		canvas.drawPath(tokenCountPath, paint);
		// After setSelectedState(false) the token image is recycled. The token, grid, flights and
		// mirror image are then all skipped.
		if (!themeBitmap.isRecycled()) {
			// Clamped to the dice before scaling, so at peak pulse the token can overflow the dice
			// by up to 10%.
			float baseWidth = Math.min(themeBitmap.getWidth(), diceRect.width());
			int scaledWidth = (int) ((gameState.score < 0 ? 1 : pulseScale) * baseWidth);
			float baseHeight = Math.min(themeBitmap.getHeight(), diceRect.height());
			int scaledHeight = (int) ((gameState.score < 0 ? 1 : pulseScale) * baseHeight);
			// The pulse steps 0.005 per frame between 1.0 and 1.1, about 20 frames each way.
			// pulseOffset moves with it (1.0 to about 1.2) and bobs the mirrored image.
			if (pulseUp) {
				pulseScale = pulseScale + 0.005f;
				pulseOffset = pulseOffset + 0.01f;
			} else {
				pulseScale = pulseScale - 0.005f;
				pulseOffset = pulseOffset - 0.01f;
			}
			if (pulseScale >= 1.1f) {
				pulseUp = false;
			} else if (pulseScale <= 1.0f) {
				pulseUp = true;
			}
			// Centres the pulsing token in the dice. A burst frame overwrites these bounds while
			// it runs.
			themeDstRect.top = (int) (diceRect.top + (diceRect.height() - scaledHeight) / 2f);
			themeDstRect.left = (int) (diceRect.left + (diceRect.width() - scaledWidth) / 2f);
			themeDstRect.right = themeDstRect.left + scaledWidth;
			themeDstRect.bottom = themeDstRect.top + scaledHeight;
			// A cleared grid gets an extra dark outline on the dice.
			if (gameState.targetScore == 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.DKGRAY);
				canvas.drawPath(dicePath, paint);
			}

			// While a burst runs, its head frame is drawn in place of the idle token.
			if (burstAnimations.size() > 0) {
				AnimFrame baseFrame = (AnimFrame) burstAnimations.elementAt(0);
				// The fading alpha goes on the shared paint. It is reset to 255 before the mirror
				// image is drawn.
				paint.setAlpha(baseFrame.alpha);
				Bitmap sprite = baseFrame.bitmap;
				int frameHeight = (int) (sprite.getHeight() * baseFrame.scaleY);
				int frameWidth = (int) (sprite.getWidth() * baseFrame.scaleX);
				themeSrcRect.right = sprite.getWidth();
				themeSrcRect.bottom = sprite.getHeight();
				int offsetX = (int) boardRect.left;
				int offsetY = (int) boardRect.top;
				// Frame coordinates are board-relative centres, so the board's position is added
				// back and half the scaled size is taken off.
				themeDstRect.left = offsetX + baseFrame.x - (frameWidth / 2);
				themeDstRect.top = offsetY + baseFrame.y - (frameHeight / 2);
				themeDstRect.right = themeDstRect.left + frameWidth;
				themeDstRect.bottom = themeDstRect.top + frameHeight;
				canvas.drawBitmap(sprite, themeSrcRect, themeDstRect, paint);
				// A sound marker plays once and is then cleared, so a frame held for many draws
				// does not repeat it.
				if (baseFrame.marker != -1) {
					AppResources.SoundPlayer.playSound(baseFrame.marker);
					baseFrame.marker = -1;
				}
				baseFrame.repeat--;
				if (baseFrame.repeat == 0) {
					// Each draw shows one frame. repeat is how many draws a frame is held before
					// it is removed.
					burstAnimations.remove(0);
				}
				// The burst has ended. Unlock the current token, move to the nearest available one
				// and refill the grid to 21 cells.
				if (burstAnimations.size() == 0) {
					// Any shots still counted are cleared. The grid is refilled next.
					pendingShots = 0;
					if (gameState.score >= 0) {
						AppResources.remoteTracker.unlockToken(gameState.score);
						// Not saved here. savePanel further down in this branch writes the queued
						// ids.
						unlockBonusTokens(false);
						Achievement group = (Achievement) AchievementTracker.byId.get(gameState.score / 16);
						if (AchievementTracker.closedGroups.contains(group)) {
							// Posted to the handler rather than run inside draw.
							handler.post(new AchievementNotifier(this, group));
						}
						// The next token is picked after the unlock and saved with the game state,
						// so the panel save below stores the new score.
						gameState.score = AchievementTracker.nearestAvailable(gameState.score);
						LudoTitleActivity.saveGameState(context);
					}
					// The grid is refilled even when score was negative, so the next token starts
					// with all 21 cells.
					gameState.targetScore = 21;
					renderPips(gameState.targetScore);
					// When sprite is themeBitmap, it is left alone because loadThemeBitmap below
					// recycles it.
					if (sprite != themeBitmap) {
						sprite.recycle();
					}
					GameStore.savePanel(context, gameState);
					loadThemeBitmap();
				}
			} else {
				canvas.drawBitmap(themeBitmap, themeSrcRect, themeDstRect, null);
			}

			// The grid is drawn only while cells remain and a token exists, so the cleared token
			// shows through.
			if (gameState.targetScore > 0 && gameState.score >= 0) {
				canvas.drawBitmap(pipsBitmap, diceRect.left, diceRect.top, null);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.DKGRAY);
			canvas.drawPath(dicePath, paint);

			// The effect is re-centred on the dice every frame, so it follows the panel if it
			// moves.
			if (smokeEffect.active) {
				smokeEffect.update();
				smokeEffect.moveTo((int) (diceRect.left + diceRect.width() / 2), (int) (diceRect.top + diceRect.height() / 2));
				smokeEffect.draw(canvas, 0, 0, 1);
			}
			if (flyingAnimations.size() > 0) {
				// Flights advance together. After a removal, i is stepped back so the next flight
				// is not skipped.
				for (int i = 0; i < flyingAnimations.size(); i++) {
					Vector burstFrames = (Vector) flyingAnimations.elementAt(i);
					AnimFrame baseFrame = (AnimFrame) burstFrames.elementAt(0);
					// A frame with no bitmap marks the arrow hitting its cell. It is consumed here
					// and the grid loses one cell. bitmap is filled in on every frame drawn below,
					// so this test is true only once per flight.
					if (baseFrame.bitmap == null) {
						burstFrames.remove(0);
						baseFrame = (AnimFrame) burstFrames.elementAt(0);
						// Each hit removes one cell. With 21 cells and no other shots, the arrow
						// aimed at cell 20 lands, targetScore becomes 20 and renderPips stops
						// drawing cell 20.
						gameState.targetScore = gameState.targetScore - 1;
						renderPips(gameState.targetScore);
						pendingShots--;
						dirtyTokens = true;
					}
					// Phase 2 selects the smoke sprite and phase 1 the arrow. Coin frames leave
					// phase unset and fall through to the coin.
					Bitmap sprite = baseFrame.phase == 2 ? smokeBitmap : baseFrame.phase == 1 ? arrowBitmap : coinBitmap;
					Rect spriteRect = sprite == smokeBitmap ? smokeSrcRect : (sprite == coinBitmap ? coinSrcRect : arrowSrcRect);
					baseFrame.bitmap = sprite;

					int frameHeight = (int) (sprite.getHeight() * baseFrame.scaleY);
					int frameWidth = (int) (sprite.getWidth() * baseFrame.scaleX);
					int offsetX = (int) boardRect.left;
					int offsetY = (int) boardRect.top;
					themeDstRect.left = offsetX + baseFrame.x - (frameWidth / 2);
					themeDstRect.top = offsetY + baseFrame.y - (frameHeight / 2);
					themeDstRect.right = themeDstRect.left + frameWidth;
					themeDstRect.bottom = themeDstRect.top + frameHeight;
					paint.setAlpha(baseFrame.alpha);
					canvas.drawBitmap(sprite, spriteRect, themeDstRect, paint);
					if (baseFrame.marker != -1) {
						AppResources.SoundPlayer.playSound(baseFrame.marker);
						baseFrame.marker = -1;
					}
					baseFrame.repeat--;
					if (baseFrame.repeat == 0) {
						burstFrames.remove(0);
					}
					if (burstFrames.size() == 0) {
						flyingAnimations.remove(i--);
						if (flyingAnimations.size() == 0) {
							// When the last flight ends and the grid is empty, the smoke effect
							// starts. Its listener callback (onMoveStart) builds the burst.
							if (gameState.targetScore == 0) {
								if (gameState.score >= 0) {
									// The effect lasts at least 30 draws. At 60 fps it lasts 45.
									int allowedTime = Math.max(30, (int) (30 * AppResources.framesPerSecond / 40f));
									smokeEffect.configure((int) (650 * AppResources.DENSITY_SCALE), 40, allowedTime, (long) (Math.random() * 10000), 0);
									smokeEffect.launch(0, null, 10, 0f, 0f);
								}
							}
						}
					}
				}
			}

			paint.setAlpha(255);
			// The mirror image sits half its width in from the board's left. At pulseOffset 1.2
			// its top is 20% of its half height lower than at 1.0.
			mirrorRect.left = boardRect.left + mirroredBitmap.getWidth() / 2;
			mirrorRect.top = boardRect.top + (mirroredBitmap.getHeight() / 2) * pulseOffset;
			mirrorRect.right = mirrorRect.left + mirroredBitmap.getWidth();
			mirrorRect.bottom = mirrorRect.top + mirroredBitmap.getHeight();
			canvas.drawBitmap(mirroredBitmap, mirrorRect.left, mirrorRect.top, null);
		}
		// Any session status other than 4 dims the board at alpha 160, even when a status icon has
		// not been loaded.
		if (AppResources.GameSession.status != 4) {
			paint.setColor(0xff444444);
			paint.setStyle(Paint.Style.FILL);
			paint.setAlpha(160);
			canvas.drawPath(bodyPath, paint);
			paint.setAlpha(255);
			if (statusIcon != null && !statusIcon.isRecycled()) {
				// Icon, a 10dp gap and the text are centred as one group. The text width is capped
				// at the layout width.
				statusRect.left = boardRect.left + (boardRect.width() - statusIcon.getWidth() - (10 * AppResources.DENSITY_SCALE) - Math.min(statusLayout.getWidth(), statusPaint.measureText(statusText))) / 2;
				statusRect.top = boardRect.top + (boardRect.height() - statusIcon.getHeight()) / 2;
				statusRect.right = statusRect.left + statusIcon.getWidth();
				statusRect.bottom = statusRect.top + statusIcon.getHeight();
				// setMatrix replaces the canvas matrix, and null restores identity. The icon spins
				// 10 degrees per frame about its own centre.
				if (AppResources.GameSession.status == 1 || AppResources.GameSession.status == 2) {
					angle = angle + 10;
					if (angle >= 360) {
						angle = 0;
					}
					AppResources.RotateMatrix.reset();
					AppResources.RotateMatrix.setRotate(angle, (statusRect.left + statusIcon.getWidth() / 2), (statusRect.top + statusIcon.getHeight() / 2));
					canvas.setMatrix(AppResources.RotateMatrix);
					canvas.drawBitmap(statusIcon, statusRect.left, statusRect.top, null);
					canvas.setMatrix(null);
				} else {
					canvas.drawBitmap(statusIcon, statusRect.left, statusRect.top, null);
				}
				// The text is placed 10dp right of the icon, centred on the board's height and
				// nudged 2dp down.
				canvas.save();
				canvas.translate(statusRect.right + 10 * AppResources.DENSITY_SCALE, boardRect.top + (boardRect.height() - statusLayout.getHeight()) / 2 + 2 * AppResources.DENSITY_SCALE);
				statusPaint.setColor(0xffffffff);
				statusLayout.draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * Only raises a flag. draw2 rebuilds the status text or schedules a refresh on its next frame.
	 */
	@Override
	public final void onRequestFinished() {
		showStatus = true;
	}

	/**
	 * Header plus board plus bottom row. At DENSITY_SCALE 2 that is 170 + 360 + 170 = 700 px.
	 */
	@Override
	public final int getHeight3() {
		return (int) (headerRect.height() + boardRect.height() + fireButtonRect.height());
	}

	/**
	 * Defers the sprite rebuild to the next draw, where it runs before any pending refresh.
	 */
	public final void invalidate() {
		needsBoardReload = true;
	}

	@Override
	public final void onMoveEnd(Object obj) {
	}

	/**
	 * Defers refreshTokens to the next draw.
	 */
	public final void refresh() {
		needsReload = true;
	}

	/**
	 * Returns the live record, so changes made by the caller affect the panel directly.
	 * applyConfig then reloads the token image.
	 */
	public final Profile getConfig() {
		return gameState;
	}

	/**
	 * Reloads the token image on the next draw without touching the grid or the sprites.
	 */
	public final void applyConfig() {
		needsThemeRefresh = true;
	}

	/**
	 * Valid after handleTouch. It is reset to -1 at the start of each handleTouch call.
	 */
	public final int getAction() {
		return pressedButton;
	}

	@Override
	public final void moveTo(int x, int y) {
		// Only absolute rects and paths move. Pip positions and animation frames are
		// board-relative, and mirrorRect and statusRect are recomputed on every draw.
		int deltaX = x - this.x;
		int deltaY = y - this.y;
		headerRect.offset(deltaX, deltaY);
		headerPath.offset(deltaX, deltaY);
		boardRect.offset(deltaX, deltaY);
		bodyPath.offset(deltaX, deltaY);
		fireButtonRect.offset(deltaX, deltaY);
		fireButtonPath.offset(deltaX, deltaY);
		tokenCountRect.offset(deltaX, deltaY);
		tokenCountPath.offset(deltaX, deltaY);
		diceRect.offset(deltaX, deltaY);
		dicePath.offset(deltaX, deltaY);
		this.x = x;
		this.y = y;
	}

	@Override
	public final void onMoveStart(Object obj) {
		// Only the smoke effect finishing its life starts the burst. Other move-start events are
		// ignored.
		if (obj == smokeEffect && smokeEffect.getLifetime() == 0) {
			loadThemeBitmap();
			// The intro frame is held for at least 50 draws. At 60 fps it is held for 75.
			int totalDuration = Math.max(50, (int) (50 * AppResources.framesPerSecond / 40f));
			Bitmap spriteBitmap = themeBitmap;
			int frameCount = Math.max(15, (int) (15 * AppResources.framesPerSecond / 40f));
			// The origin is the dice centre and the target the selector's centre, both made
			// board-relative like the other AnimFrame coordinates.
			float originX = (diceRect.left - boardRect.left) + (diceRect.width() / 2);
			float originY = (diceRect.top - boardRect.top) + (diceRect.height() / 2);
			// The selector's bounds are read once here. Moving the selector during the burst does
			// not redirect it.
			RectF targetRect = tokenMenu.getSelector().getBounds();
			float targetX = (targetRect.left - boardRect.left) + (targetRect.width() / 2);
			float targetY = (targetRect.top - boardRect.top) + (targetRect.height() / 2);
			// Holds at the dice centre for totalDuration draws. It starts at the current
			// pulseScale so the token does not jump in size.
			AnimFrame introFrame = new AnimFrame(0, (int) originX, (int) originY, pulseScale, pulseScale, 255, totalDuration);
			// The intro frame plays the token sound, and the first mid frame plays the launch
			// sound.
			introFrame.marker = AppResources.SoundPlayer.tokenSound;
			introFrame.bitmap = spriteBitmap;
			burstAnimations.add(introFrame);
			float deltaX = targetX - originX;
			float deltaY = targetY - originY;
			// frameCount / 2 is integer division. With 15 frames, scale grows 0.08 for 7 steps,
			// reaching 1.56. The 20 outro frames then take 1.0 off, ending at 0.56, while alpha
			// fades from 255 down to 0.
			float halfFrames = frameCount / 2;
			float scaleX = 1.0f;
			float scaleY = 1.0f;
			for (int i = 1; i <= frameCount; i++) {
				if (i <= halfFrames) {
					scaleX = scaleX + 0.08f;
					scaleY = scaleY + 0.08f;
				}
				AnimFrame midFrame = new AnimFrame(0, (int) (originX + (deltaX * i) / frameCount), (int) (originY + (deltaY * i) / frameCount), scaleX, scaleY, 255, 1);
				midFrame.bitmap = spriteBitmap;
				if (i == 1) {
					midFrame.marker = AppResources.SoundPlayer.tokenLaunchSound;
				}
				burstAnimations.add(midFrame);
			}
			// At least 20 outro frames, all held at the selector's centre.
			int outroFrames = Math.max(20, (int) (20 * AppResources.framesPerSecond / 40f));
			for (int i2 = 1; i2 <= outroFrames; i2++) {
				scaleX = scaleX - 0.05f;
				scaleY = scaleY - 0.05f;
				// Alpha reaches 0 on the last outro frame. For example, with 20 frames, frame 10
				// has alpha 128.
				AnimFrame targetFrame = new AnimFrame(0, (int) targetX, (int) targetY, scaleX, scaleY, 255 - ((i2 * 255) / outroFrames), 1);
				targetFrame.bitmap = spriteBitmap;
				burstAnimations.add(targetFrame);
			}
		}
	}

	/**
	 * Records the press point that handleTouch compares with the release point. When disabled, the
	 * older point is kept.
	 */
	@Override
	public final void setTouchPoint(int x, int y) {
		if (enabled) {
			touchX = x;
			touchY = y;
		}
	}

	/**
	 * Called with the release point. Returns whether the tap was used. The rects are tested in
	 * order, and the dice lies inside the board, so a dice tap gives 1 rather than 3.
	 */
	public final boolean handleTouch(int x, int y) {
		boolean touched = false;
		pressedButton = -1;
		if (enabled) {
			// A retry tap switches to the connecting text and queries again. It still returns
			// false and leaves pressedButton at -1.
			if (AppResources.GameSession.status == 3) {
				if (statusRect.contains(touchX, touchY) && statusRect.contains(x, y)) {
					statusText = "Connecting server...";
					if (statusIcon != null) {
						statusIcon.recycle();
						statusIcon = null;
					}
					statusIcon = AppResources.loadBitmap(context, "images/sync_icon.png", 0.8f * AppResources.DENSITY_SCALE);
					statusLayout = new StaticLayout(statusText, statusPaint, (int) (boardRect.width() - statusIcon.getWidth() - 50 * AppResources.DENSITY_SCALE), Layout.Alignment.ALIGN_NORMAL, 1.2f,
							1f, false);
					// Only the inventory query is started here. The result arrives through
					// onInventoryQueried and onRequestFinished.
					AppResources.GameSession.queryInventory();
				}
			} else if (AppResources.GameSession.status == 4 && GamesManager.resolving) {
				// Both the press point (from setTouchPoint) and the release point must fall inside
				// the same rect.
				if (fireButtonRect.contains(touchX, touchY) && fireButtonRect.contains(x, y)) {
					// With no wins, the tap is still consumed but pressedButton stays -1.
					if (gameState.wins <= 0) {
						touched = true;
					} else if (gameState.targetScore == 0 || gameState.score < 0) {
						// Returns false when the grid is empty or there is no current token.
						return touched;
					} else {
						// Aim at the highest-index cell still drawn that no in-flight shot already
						// targets. For example, targetScore 21 with 2 shots in flight gives idx
						// 18. targetScore only drops when an arrow lands, so pendingShots keeps
						// two quick taps from picking the same cell.
						int idx = gameState.targetScore - pendingShots - 1;
						if (idx >= 0) {
							startCoinFlight(idx);
							pendingShots++;
							gameState.wins--;
							fireHighlighted = true;
							touched = true;
						} else {
							touched = true;
						}
					}
				} else if (diceRect.contains(touchX, touchY) && diceRect.contains(x, y)) {
					// Dice taps are ignored while shots are in flight.
					if (pendingShots == 0) {
						pressedButton = 1;
						touched = true;
					}
				} else if (headerRect.contains(touchX, touchY) && headerRect.contains(x, y)) {
					pressedButton = 2;
					touched = true;
				} else if (boardRect.contains(touchX, touchY) && boardRect.contains(x, y)) {
					pressedButton = 3;
					touched = true;
				} else if (tokenCountRect.contains(touchX, touchY) && tokenCountRect.contains(x, y)) {
					pressedButton = 4;
					touched = true;
				}
			}
		}
		return touched;
	}

	@Override
	public final void setSelectedState(boolean destroy) {
		// Grid progress from landed shots is written only here.
		if (dirtyTokens) {
			GameStore.savePanel(context, gameState);
			dirtyTokens = false;
		}

		// The bitmaps are recycled only when destroy is false. The fields keep pointing at the
		// recycled bitmaps rather than being set to null.
		if (!destroy && themeBitmap != null) {
			themeBitmap.recycle();
			pipsBitmap.recycle();
			mirroredBitmap.recycle();
			coinBitmap.recycle();
			arrowBitmap.recycle();
			smokeBitmap.recycle();
		}
	}
}
