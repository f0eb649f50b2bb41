/*
 * Builds and runs a four-seat race board game. The constructor paints one static 1834 by 1834
 * board bitmap from tinted assets and builds four 61-cell paths whose track cells are shared
 * PieceRing objects. It then creates the dice, the ufo, the player pieces, the pause button and
 * the medal sprites. Each call to draw takes queued Move entries from the Game, then updates and
 * paints sprites, overlays, spotlights and Sparkle animators while holding the lock on the sprites
 * vector. Touches queue moves, and the onMoveStart and onMoveEnd callbacks from the sprites drive
 * the turn cycle: roll, select, move, shrink the dice, save, and pass the turn.
 */
package com.hk.quaralia.android.games.ludo.board;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.ImageView;

import com.hk.quaralia.android.games.ludo.LudoActivity;
import com.hk.quaralia.android.games.ludo.ManualActivity;
import com.hk.quaralia.android.games.ludo.ai.move.MoveSelector;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.model.Game;
import com.hk.quaralia.android.games.ludo.model.Move;
import com.hk.quaralia.android.games.ludo.model.Profile;
import com.hk.quaralia.android.games.ludo.piece.BouncePiece;
import com.hk.quaralia.android.games.ludo.piece.Piece;
import com.hk.quaralia.android.games.ludo.piece.PieceListener;
import com.hk.quaralia.android.games.ludo.piece.DiceSprite;
import com.hk.quaralia.android.games.ludo.piece.UfoSprite;
import com.hk.quaralia.android.games.ludo.piece.PlayerPiece;
import com.hk.quaralia.android.games.ludo.f.sparkle.Sparkle;
import com.hk.quaralia.android.games.ludo.prefs.GameStore;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

/**
 * Acts as the PieceListener for every dice, ufo, piece and sparkle it creates. Dice and piece
 * events are also forwarded to the optional outer listener given to setListener.
 */
public final class GameBoardView implements PieceListener
{
	/**
	 * The fully painted static board. The constructor composes it once, getBoardBitmap hands it
	 * out, and release recycles it.
	 */
	private Bitmap boardBitmap;
	/**
	 * Margins of the background picture that lie outside the square board crop. cropToBoard fills
	 * these four strips, and they stay null when the one-argument-shorter constructor is used.
	 */
	private Bitmap topStrip;
	private Bitmap bottomStrip;
	private Bitmap leftStrip;
	private Bitmap rightStrip;
	private Rect boardRect;
	/**
	 * A snapshot clone of sprites taken at the end of createSprites. draw updates the sprites in
	 * this snapshot's order, so moving the dice to the end of sprites changes only the draw order,
	 * not the update order.
	 */
	private Vector updateSprites;
	/**
	 * Lock shared by draw, onTouch, collectSelectable and closeGame. List order is draw order.
	 */
	private Vector sprites = new Vector();
	/**
	 * Updated and drawn after sprites. onTouch hit-tests them from last to first and records the
	 * first hit as pressed.
	 */
	private Vector overlays = new Vector();

	/**
	 * The pause sprite. onTouch enlarges it to 1.05 on a press, and onPauseTouch restores the
	 * scale and opens the menu.
	 */
	private BouncePiece pauseButton;

	/**
	 * One medal per finishing place, indexed by position in gameState.history. Each starts
	 * unplaced at 0,0 until a seat's place is known.
	 */
	BouncePiece[] medals = new BouncePiece[4];
	
	private UfoSprite ufo;
	private DiceSprite dice;

	/**
	 * Index i holds the cells used by seat (round + i) % 4. Cells 0 to 3 are base cells, 4 is the
	 * start cell, 5 to 54 are track cells shared with other paths, and 55 to 60 are the home
	 * stretch.
	 */
	private Vector[] playerPaths = new Vector[4];

	/**
	 * Palettes indexed by a turn position mod 4. The constructor copies entries from them into the
	 * mutable arrays below.
	 */
	public static final int[] BASE_COLORS = { -1357516, -4352, -15958589, -7946716 };
	public static final int[] BASE_COLORS_ALT = { -1357516, -4352, -15958589, -7946716 };
	public static final int[] BASE_TINTS = { -341053, -66886, -4793361, -2364482 };
	/**
	 * Static and rewritten by every constructor call, so the most recently built board decides
	 * these colors for every reader.
	 */
	public static int[] playerColors = { -1357516, -4352, -15958589, -7946716 };
	public static int[] playerColorsAlt = { -1357516, -4352, -15958589, -7946716 };
	public static int[] playerTints = { -341053, -66886, -4793361, -2364482 };
	/**
	 * Holds eight entries and is indexed by the raw turn position without the mod 4 used for the
	 * other palettes, so positions 4 to 7 select from the second half.
	 */
	public static final int[] HOME_COLORS = { -4319710, -6652159, -16758923, -16290512, -2860131, -3098335, -12090686, -11033289 };
	public static int[] homeColors = { -4319710, -4871660, -13816189, -16290512 };
	/**
	 * The sprite hit by the latest onTouch, or null when nothing was hit. onPauseTouch checks it
	 * before opening the menu.
	 */
	private Piece pressed;
	/**
	 * The piece most recently started by draw or reported through the listener callbacks.
	 * getLastTouched returns it.
	 */
	private Piece lastTouched;

	private int spinAngle;
	/**
	 * Counts draw frames. drawSpotlights rebuilds the rotated focus bitmap when the count reaches
	 * a multiple of 3, then resets it to 0.
	 */
	private int frameCounter = 1;
	/**
	 * Spotlight size factor. It bounces between 0.85 and 0.9 in steps of pulseStep.
	 */
	private float pulseScale = 0.85f;
	private float pulseStep = 0.01f;
	/**
	 * Entries have the form "x,y" and give the board coordinates to spotlight. collectSelectable
	 * rejects duplicate entries.
	 */
	private Vector selectedSpots = new Vector();
	Paint paint = new Paint();
	private Matrix matrix = new Matrix();
	private Bitmap focusBitmap;
	private Bitmap focusBitmapRotated;
	private Rect focusRect = new Rect();

	/**
	 * Seven tint overlays per seat. Each column holds one bitmap shared by all four seats.
	 */
	private Bitmap[][] pieceTints = new Bitmap[4][7];

	private PlayerPiece[][] pieces = new PlayerPiece[4][4];
	/**
	 * Per seat: slot 0 explosion, 1 medal, 2 toss text, 3 tinted plane, 4 toss arrow. Slots 0 and
	 * 2 share one bitmap across seats.
	 */
	private Bitmap[][] spriteFrames = new Bitmap[4][5];

	ImageView hiddenTokenSpacer;

	Dialog dialogPause = null;
	Dialog dialogWin = null;
	Dialog dialogAmmo = null;
	Dialog dialogHiddenToken = null;
	Dialog dialogContinue = null;

	// the game state
	Game gameState;

	/**
	 * Dialog and state-update runnables are posted here instead of running inside draw or the
	 * sprite callbacks.
	 */
	Handler handler;

	LudoActivity activity;

	/**
	 * With 0 the board picks random opponent tokens, awards coins on exit, tracks piece bonuses
	 * and shows the ammo dialog. Other values read turn positions from the saved settings and show
	 * multiplayer results.
	 */
	private int playerIndex;

	/**
	 * Outer listener that receives only dice and piece start and end events, after lastTouched is
	 * updated.
	 */
	private PieceListener listener;

	/**
	 * Passes a null background and rect, so the board is built on a transparent ARGB_4444 bitmap
	 * and no margin strips are cut.
	 */
	public GameBoardView(final LudoActivity activity, Handler handler, Game game, int playerIndex, int difficulty)
	{
		this(activity, handler, null, null, game, playerIndex, difficulty);
	}

	/**
	 * The order of these steps matters. Settings and game state must exist before the colors, and
	 * the colors must exist before tinting. The painted board comes before the frames and tints,
	 * which come before the paths. createSprites reads all of those, and only then is state
	 * restored or saved.
	 */
	public GameBoardView(final LudoActivity activity, Handler handler, Bitmap bitmap, Rect rect, Game game, int playerIndex, int difficulty)
	{
		// Used only for the player names drawn on the corner base plates. It must be set up before
		// those plates are composed.
		textPaint = new TextPaint();
		textPaint.setTypeface(AppResources.typeface);
		textPaint.setTextSize(48.0f);
		textPaint.setAntiAlias(true);
		textPaint.setShadowLayer(8.0f, 1.0f, 1.0f, 0xff000000);
		textPaint.setStrokeWidth(8.0f);
		textPaint.setColor(0xffffffff);
		textPaint.setTextAlign(Paint.Align.CENTER);

		// Loads the stored Profile into settings. The loop then raises every unlocked level to at
		// least the matching maxScores entry: with maxScores 3 and a stored 1, the level becomes
		// 3.
		GameStore.loadPanel(activity, settings, true);

		for (int i = 0; i < AppResources.maxScores.length; i++)
		{
			settings.unlockedLevels[i] = Math.max(AppResources.maxScores[i], settings.unlockedLevels[i]);
		}

		// One flag per seat, set when all four of that seat's pieces report nonzero captures.
		playerDone = new boolean[4];

		this.activity = activity;
		this.handler = handler;
		boardRect = rect;
		this.playerIndex = playerIndex;
		resumed = false;

		// null for a new game, non-null for resuming
		gameState = game;
		// A non-null game counts as a resume. Every later restore branch checks resumed.
		if (gameState != null)
		{
			resumed = true;
		}
		else // new game
		{
			// The first Game argument is a random integer from 0 to 3, because the cast truncates
			// a value below 4.
			gameState = new Game((int) (Math.random() * 4), playerIndex);
			// Assigns the shared PlayerSlot object itself, so the robot names written below also
			// change AppResources.PlayerSlot.
			gameState.settings = AppResources.PlayerSlot;

			// Each seat whose type is 0 gets a fixed robot name, overwriting any stored name.
			if (gameState.settings.playerTypes[0] == 0)
			{
				gameState.settings.playerNames[0] = "Robot-I";
			}
			if (gameState.settings.playerTypes[1] == 0)
			{
				gameState.settings.playerNames[1] = "Robot-II";
			}
			if (gameState.settings.playerTypes[2] == 0)
			{
				gameState.settings.playerNames[2] = "Robot-III";
			}
			if (gameState.settings.playerTypes[3] == 0)
			{
				gameState.settings.playerNames[3] = "Robot-IV";
			}
		}

		// pick random pieces for the other players
		if (playerIndex == 0 && !resumed)
		{
			// Rotates which seat sits at the bottom-left corner. A selectedTile of 1 gives round
			// 3, and a selectedTile of 0 gives round 0.
			gameState.round = (4 - gameState.settings.selectedTile) % 4;

			Vector pieceIds = new Vector();

			// Candidate token ids run from difficulty * 16 to difficulty * 16 + 15. The first four
			// are always included, and the others only when their achievement bit is set.
			// Difficulty 2 gives 32 to 47, with 32 to 35 always present.
			for (int i = 0, value = difficulty * 16; i < 16; i++, value++)
			{
				if (AchievementTracker.isBitSet(value) || i < 4)
				{
					pieceIds.add(value);
				}
			}
			// At least four ids are present after shuffling, so indices 0 to 2 always exist. Seats
			// 1, 2 and 3 each take one id for all of their tokens.
			AppResources.shuffle(pieceIds);

			// playerId goes 1, 2, 3; three steps never wrap back to seat 0.
			for (int i = 0, playerId = 1; i < 3; i++)
			{
				for (int k = 0; k < gameState.settings.tokens[playerId].length; k++)
				{
					gameState.settings.tokens[playerId][k] = (Integer) pieceIds.elementAt(i);
				}

				playerId = (playerId + 1) % 4;
			}
		}

		// A resumed board on a non-zero player index keeps the turn positions saved with the game.
		// Every other case uses the current slot settings.
		int[] turnPositions;
		if (!resumed || playerIndex == 0)
		{
			turnPositions = AppResources.PlayerSlot.playerIndex;
		}
		else
		{
			turnPositions = gameState.settings.playerIndex;
		}

		// For each seat i, all colors follow turnPositions[i]. With a turn position of 5, the
		// palettes use entry 1 and homeColors uses entry 5.
		for (int i = 0; i < 4; i++)
		{
			playerColors[i] = BASE_COLORS[turnPositions[i] % 4];
			playerColorsAlt[i] = BASE_COLORS_ALT[turnPositions[i] % 4];
			playerTints[i] = BASE_TINTS[turnPositions[i] % 4];
			homeColors[i] = HOME_COLORS[turnPositions[i]];
		}

		// Eleven sparkles: slot 0 is the home burst, 1 to 5 chain back along the home stretch, and
		// 6 to 10 form the closing series along the path start.
		for (int i = 0; i < animators.length; i++)
		{
			animators[i] = new Sparkle(null, 800, 30);
			animators[i].setListener(this);
		}

		Canvas canvas;

		// With a background picture, the board is an opaque RGB_565 bitmap filled with a solid
		// color, and the picture is then scaled over it.
		if (bitmap != null)
		{
			boardBitmap = Bitmap.createBitmap(1834, 1834, Bitmap.Config.RGB_565);
			boardBitmap.eraseColor(-8215602);
			canvas = new Canvas(boardBitmap);

			// A portrait view keeps a centered band of the picture whose side follows the view's
			// aspect ratio. A picture height of 2000 in a 1080 by 1920 view gives side 1125 and
			// src.top 437.
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			if (rect.height() > rect.width())
			{
				int side = bitmap.getHeight() * rect.width() / rect.height();

				src.top = (bitmap.getHeight() - side) / 2;
				src.bottom = src.top + side;
				src.left = (bitmap.getHeight() - side) / 2;
				src.right = src.left + side;

				cropToBoard(bitmap, src);
			}
			else if (rect.width() > rect.height())
			{
				int side = bitmap.getWidth() * rect.height() / rect.width();

				src.top = (bitmap.getWidth() - side) / 2;
				src.bottom = src.top + side;
				src.left = (bitmap.getWidth() - side) / 2;
				src.right = src.left + side;

				cropToBoard(bitmap, src);
			}

			// The selected source area is stretched over the whole 1834 square. A square view
			// leaves src as the full picture and cuts no strips.
			canvas.drawBitmap(bitmap, src, new Rect(0, 0, boardBitmap.getWidth(), boardBitmap.getHeight()), null);
		}
		else
		{
			// Without a background, the board stays fully transparent so that whatever lies behind
			// it shows through the gaps.
			boardBitmap = Bitmap.createBitmap(1834, 1834, Bitmap.Config.ARGB_4444);
			boardBitmap.eraseColor(0x00000000);
			canvas = new Canvas(boardBitmap);
		}

		// game board backplate
		Bitmap bb = AppResources.loadAsset(activity, "images/board/board_back.png");
		// The backplate is placed at 150, 152. Every board y coordinate in this file subtracts
		// BOARD_OFFSET, which shifts all artwork and cells by the same amount.
		canvas.drawBitmap(bb, new Rect(0, 0, bb.getWidth(), bb.getHeight()), new Rect(150, 152 - AppResources.BOARD_OFFSET, bb.getWidth() + 150, bb.getHeight() + 152 - AppResources.BOARD_OFFSET), null);
		bb.recycle();

		// small base plates
		String baseSuffix = gameState.mode == 0 ? "simple_" : "";

		// In mode 0 these load the "simple_" plates, and the plain* bitmaps below load the plain
		// ones.
		Bitmap baseRectB = AppResources.loadAsset(activity, "images/board/base_" + baseSuffix + "rect_b.png");
		// In mode 0 these three bitmaps hold the simple plates. Otherwise they hold the plain
		// plates, and the plain* variables below stay null.
		Bitmap baseRect1 = AppResources.loadAsset(activity, "images/board/base_" + baseSuffix + "rect1.png");
		Bitmap baseRect2 = AppResources.loadAsset(activity, "images/board/base_" + baseSuffix + "rect2.png");

		Bitmap plainRectB = null, plainRect1 = null, plainRect2 = null;

		if (gameState.mode == 0)
		{
			plainRectB = AppResources.loadAsset(activity, "images/board/base_rect_b.png");
			plainRect1 = AppResources.loadAsset(activity, "images/board/base_rect1.png");
			plainRect2 = AppResources.loadAsset(activity, "images/board/base_rect2.png");
		}

		Bitmap b;

		// Corner plates by relative seat: round sits at bottom-left, round + 1 at top-left, round
		// + 2 at top-right and round + 3 at bottom-right. A seat whose type is 2 gets no plate.
		// Rotated plates take their name near the bottom edge, and unrotated plates take it at y
		// 65.
		if (gameState.settings.playerTypes[gameState.round] != 2)
		{
			boolean isPlain = false;

			// In mode 0 a type 1 seat gets the plain plate labelled PLAYER, and any other seat
			// gets the simple plate with no text. Outside mode 0 every plate carries the seat's
			// name.
			if (gameState.mode == 0 && gameState.settings.playerTypes[gameState.round] == 1)
			{
				b = composeTinted3(plainRectB, plainRect1, plainRect2, playerColorsAlt[gameState.round], playerTints[gameState.round], 0, false);
				isPlain = true;
			}
			else
			{
				b = composeTinted3(baseRectB, baseRect1, baseRect2, playerColorsAlt[gameState.round], playerTints[gameState.round], 0, false);
			}

			if (gameState.mode != 0 || isPlain)
			{
				Canvas bcanvas = new Canvas(b);

				int index = gameState.round;
				// Middle ellipsizing keeps the text within the plate width minus 20 pixels, so a
				// long name keeps its start and end.
				String playerName = TextUtils.ellipsize(isPlain ? "PLAYER" : gameState.settings.playerNames[index], textPaint, bcanvas.getWidth() - 20,
						TextUtils.TruncateAt.MIDDLE).toString();

				bcanvas.drawText(playerName, b.getWidth() / 2, 65, textPaint);
			}

			// Passing true recycles the composed plate once it has been drawn into the board
			// bitmap.
			drawCentered(canvas, b, 362, 1504 - AppResources.BOARD_OFFSET, true);
		}
		if (gameState.settings.playerTypes[(gameState.round + 1) % 4] != 2)
		{
			boolean isPlain = false;

			if (gameState.mode == 0 && gameState.settings.playerTypes[(gameState.round + 1) % 4] == 1)
			{
				b = composeTinted3(plainRectB, plainRect1, plainRect2, playerColorsAlt[(gameState.round + 1) % 4], playerTints[(gameState.round + 1) % 4], 180, false);
				isPlain = true;
			}
			else
			{
				b = composeTinted3(baseRectB, baseRect1, baseRect2, playerColorsAlt[(gameState.round + 1) % 4], playerTints[(gameState.round + 1) % 4], 180, false);
			}

			if (gameState.mode != 0 || isPlain)
			{
				Canvas bcanvas = new Canvas(b);

				int index = (gameState.round + 1) % 4;
				String playerName = TextUtils.ellipsize(isPlain ? "PLAYER" : gameState.settings.playerNames[index], textPaint, bcanvas.getWidth() - 20,
						TextUtils.TruncateAt.MIDDLE).toString();

				bcanvas.drawText(playerName, b.getWidth() / 2, b.getHeight() - 34, textPaint);
			}

			drawCentered(canvas, b, 362, 333 - AppResources.BOARD_OFFSET, true);
		}
		if (gameState.settings.playerTypes[(gameState.round + 2) % 4] != 2)
		{
			boolean isPlain = false;

			if (gameState.mode == 0 && gameState.settings.playerTypes[(gameState.round + 2) % 4] == 1)
			{
				b = composeTinted3(plainRectB, plainRect1, plainRect2, playerColorsAlt[(gameState.round + 2) % 4], playerTints[(gameState.round + 2) % 4], 180, false);
				isPlain = true;
			}
			else
			{
				b = composeTinted3(baseRectB, baseRect1, baseRect2, playerColorsAlt[(gameState.round + 2) % 4], playerTints[(gameState.round + 2) % 4], 180, false);
			}

			if (gameState.mode != 0 || isPlain)
			{
				Canvas bcanvas = new Canvas(b);

				int index = (gameState.round + 2) % 4;
				String playerName = TextUtils.ellipsize(isPlain ? "PLAYER" : gameState.settings.playerNames[index], textPaint, bcanvas.getWidth() - 20,
						TextUtils.TruncateAt.MIDDLE).toString();

				bcanvas.drawText(playerName, b.getWidth() / 2, b.getHeight() - 34, textPaint);
			}

			drawCentered(canvas, b, 1473, 333 - AppResources.BOARD_OFFSET, true);
		}
		if (gameState.settings.playerTypes[(gameState.round + 3) % 4] != 2)
		{
			boolean isPlain = false;

			if (gameState.mode == 0 && gameState.settings.playerTypes[(gameState.round + 3) % 4] == 1)
			{
				// The fourth corner passes true, which recycles the plate bitmaps it was given
				// after composing.
				b = composeTinted3(plainRectB, plainRect1, plainRect2, playerColorsAlt[(gameState.round + 3) % 4], playerTints[(gameState.round + 3) % 4], 0, true);
				isPlain = true;
			}
			else
			{
				b = composeTinted3(baseRectB, baseRect1, baseRect2, playerColorsAlt[(gameState.round + 3) % 4], playerTints[(gameState.round + 3) % 4], 0, true);
			}

			if (gameState.mode != 0 || isPlain)
			{
				Canvas bcanvas = new Canvas(b);

				int index = (gameState.round + 3) % 4;
				String playerName = TextUtils.ellipsize(isPlain ? "PLAYER" : gameState.settings.playerNames[index], textPaint, bcanvas.getWidth() - 20,
						TextUtils.TruncateAt.MIDDLE).toString();

				bcanvas.drawText(playerName, b.getWidth() / 2, 65, textPaint);
			}

			drawCentered(canvas, b, 1473, 1504 - AppResources.BOARD_OFFSET, true);
		}

		// corner marker gradients
		Bitmap triangleBase = AppResources.loadAsset(activity, "images/board/base_triangle_b.png");
		// Corner triangles are rotated by 0, 90, 180 and 270 degrees for relative seats 0 to 3.
		// The last one recycles the shared triangle assets.
		Bitmap cfg0 = AppResources.loadAsset(activity, "images/board/base_triangle1.png");
		Bitmap cfg1 = AppResources.loadAsset(activity, "images/board/base_triangle2.png");

		if (gameState.settings.playerTypes[gameState.round] != 2)
		{
			b = composeTinted3(triangleBase, cfg0, cfg1, playerColorsAlt[gameState.round], playerTints[gameState.round], 0, false);
			drawCentered(canvas, b, 606, 1582 - AppResources.BOARD_OFFSET, true);
		}
		if (gameState.settings.playerTypes[(gameState.round + 1) % 4] != 2)
		{
			b = composeTinted3(triangleBase, cfg0, cfg1, playerColorsAlt[(gameState.round + 1) % 4], playerTints[(gameState.round + 1) % 4], 90, false);
			drawCentered(canvas, b, 256, 607 - AppResources.BOARD_OFFSET, true);
		}
		if (gameState.settings.playerTypes[(gameState.round + 2) % 4] != 2)
		{
			b = composeTinted3(triangleBase, cfg0, cfg1, playerColorsAlt[(gameState.round + 2) % 4], playerTints[(gameState.round + 2) % 4], 180, false);
			drawCentered(canvas, b, 1228, 257 - AppResources.BOARD_OFFSET, true);
		}
		if (gameState.settings.playerTypes[(gameState.round + 3) % 4] != 2)
		{
			b = composeTinted3(triangleBase, cfg0, cfg1, playerColorsAlt[(gameState.round + 3) % 4], playerTints[(gameState.round + 3) % 4], 270, true);
			drawCentered(canvas, b, 1578, 1232 - AppResources.BOARD_OFFSET, true);
		}

		// path tiles
		Bitmap rectb = AppResources.loadAsset(activity, "images/board/rect_b.png");
		// Each composed cell tile is drawn at several board spots. Only the last drawCentered of
		// each group recycles it, so earlier draws still have a valid bitmap.
		Bitmap rectFill = AppResources.loadAsset(activity, "images/board/rect.png");

		// player 1
		b = composeTinted(rectb, rectFill, playerColors[gameState.round], 0, false);

		drawCentered(canvas, b, 619, 1436 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 273, 1005 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1565, 1005 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1218, 1436 - AppResources.BOARD_OFFSET, true);

		b = composeTinted(rectb, rectFill, playerColors[gameState.round], 90, false);

		drawCentered(canvas, b, 484, 1220 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 745, 276 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1082, 276 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1343, 1220 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 914, 1567 - AppResources.BOARD_OFFSET, true);

		// player 2

		b = composeTinted(rectb, rectFill, playerColors[(gameState.round + 1) % 4], 0, false);

		drawCentered(canvas, b, 619, 1351 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 273, 922 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 619, 492 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1565, 753 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1565, 1090 - AppResources.BOARD_OFFSET, true);

		b = composeTinted(rectb, rectFill, playerColors[(gameState.round + 1) % 4], 90, false);

		drawCentered(canvas, b, 400, 1220 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 400, 622 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 830, 276 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 830, 1567 - AppResources.BOARD_OFFSET, true);

		// player 3

		b = composeTinted(rectb, rectFill, playerColors[(gameState.round + 2) % 4], 0, false);

		drawCentered(canvas, b, 273, 838 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 619, 407 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1218, 407 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1565, 838 - AppResources.BOARD_OFFSET, true);

		b = composeTinted(rectb, rectFill, playerColors[(gameState.round + 2) % 4], 90, false);

		drawCentered(canvas, b, 484, 622 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 914, 276 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1343, 622 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1082, 1567 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 745, 1567 - AppResources.BOARD_OFFSET, true);

		// player 4

		b = composeTinted(rectb, rectFill, playerColors[(gameState.round + 3) % 4], 0, false);

		drawCentered(canvas, b, 273, 1090 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 273, 753 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1218, 492 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1565, 922 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1218, 1351 - AppResources.BOARD_OFFSET, true);

		// true here recycles rectb and rectFill. rectb is reassigned from a fresh asset before its
		// next use, and rectFill is not used again.
		b = composeTinted(rectb, rectFill, playerColors[(gameState.round + 3) % 4], 90, true);

		drawCentered(canvas, b, 998, 276 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1430, 622 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1430, 1220 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 998, 1567 - AppResources.BOARD_OFFSET, true);

		// triangles

		rectb = AppResources.loadAsset(activity, "images/board/triangle_b.png");
		cfg0 = AppResources.loadAsset(activity, "images/board/triangle.png");

		// Every triangle is composed and recycled separately. The final call per group passes true
		// to composeTinted, which frees rectb and cfg0 before they are reloaded for the next
		// asset.
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[gameState.round], 0, false), 1555, 630 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[gameState.round], 90, false), 1204, 613 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[gameState.round], 180, false), 624, 608 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[gameState.round], 270, false), 281, 627 - AppResources.BOARD_OFFSET, true);

		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 1) % 4], 0, false), 1208, 284 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 1) % 4], 90, false), 1204, 1558 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 1) % 4], 180, false), 1223, 1207 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 1) % 4], 270, false), 1227, 627 - AppResources.BOARD_OFFSET, true);

		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 2) % 4], 0, false), 1208, 1229 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 2) % 4], 90, false), 1551, 1211 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 2) % 4], 180, false), 278, 1207 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 2) % 4], 270, false), 628, 1225 - AppResources.BOARD_OFFSET, true);

		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 3) % 4], 0, false), 610, 629 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 3) % 4], 90, false), 605, 1212 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 3) % 4], 180, false), 624, 1553 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 3) % 4], 270, true), 628, 279 - AppResources.BOARD_OFFSET, true);

		// goals
		rectb = AppResources.loadAsset(activity, "images/board/goal_b.png");
		// Goal markers use one orientation per relative seat. The last call frees goal_b and goal
		// before the arrow assets are loaded.
		cfg0 = AppResources.loadAsset(activity, "images/board/goal.png");

		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[gameState.round], 0, false), 919, 1207 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 1) % 4], 90, false), 630, 921 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 2) % 4], 180, false), 914, 631 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerColors[(gameState.round + 3) % 4], 270, true), 1203, 917 - AppResources.BOARD_OFFSET, true);

		// arrows
		rectb = AppResources.loadAsset(activity, "images/board/arrow_b.png");
		cfg0 = AppResources.loadAsset(activity, "images/board/arrow.png");

		// Each seat gets two runs of three arrows spaced 36 pixels apart, all rotated by the
		// seat's angle.
		b = composeTinted(rectb, cfg0, playerColorsAlt[gameState.round], 0, false);
		drawCentered(canvas, b, 756, 585 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 792, 585 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 828, 585 - AppResources.BOARD_OFFSET, false);

		drawCentered(canvas, b, 1011, 585 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1047, 585 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1083, 585 - AppResources.BOARD_OFFSET, true);

		b = composeTinted(rectb, cfg0, playerColorsAlt[(gameState.round + 1) % 4], 90, false);
		drawCentered(canvas, b, 1253, 751 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1253, 787 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1253, 823 - AppResources.BOARD_OFFSET, false);

		drawCentered(canvas, b, 1253, 1006 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1253, 1042 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1253, 1078 - AppResources.BOARD_OFFSET, true);

		b = composeTinted(rectb, cfg0, playerColorsAlt[(gameState.round + 2) % 4], 180, false);
		drawCentered(canvas, b, 756, 1253 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 792, 1253 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 828, 1253 - AppResources.BOARD_OFFSET, false);

		drawCentered(canvas, b, 1011, 1253 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1047, 1253 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 1083, 1253 - AppResources.BOARD_OFFSET, true);

		b = composeTinted(rectb, cfg0, playerColorsAlt[(gameState.round + 3) % 4], 270, true);
		drawCentered(canvas, b, 583, 751 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 583, 787 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 583, 823 - AppResources.BOARD_OFFSET, false);

		drawCentered(canvas, b, 583, 1006 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 583, 1042 - AppResources.BOARD_OFFSET, false);
		drawCentered(canvas, b, 583, 1078 - AppResources.BOARD_OFFSET, true);

		rectb = AppResources.loadAsset(activity, "images/board/arrow2_b.png");
		cfg0 = AppResources.loadAsset(activity, "images/board/arrow2.png");

		// The large arrows and the stars below use playerTints rather than playerColors.
		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[gameState.round], 270, false), 917, 1510 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[(gameState.round + 1) % 4], 0, false), 324, 921 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[(gameState.round + 2) % 4], 90, false), 917, 326 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[(gameState.round + 3) % 4], 180, true), 1507, 916 - AppResources.BOARD_OFFSET, true);

		// stars
		rectb = AppResources.loadAsset(activity, "images/board/star_b.png");
		cfg0 = AppResources.loadAsset(activity, "images/board/star.png");

		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[gameState.round], 0, false), 917, 1001 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[(gameState.round + 1) % 4], 90, false), 836, 919 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[(gameState.round + 2) % 4], 180, false), 916, 837 - AppResources.BOARD_OFFSET, true);
		drawCentered(canvas, composeTinted(rectb, cfg0, playerTints[(gameState.round + 3) % 4], 270, true), 997, 919 - AppResources.BOARD_OFFSET, true);

		// These run after all board painting because createSprites reads spriteFrames, pieceTints
		// and playerPaths.
		loadAnimationFrames();

		loadPieceTints();

		buildPaths();

		createSprites();

		// Restores a saved game. Capture counts are restored for all pieces, but positions only
		// for seats whose type is not 2.
		if (resumed)
		{
			// reload
			ufo.updateStage();

			for (int i = 0; i < 4; i++)
			{
				for (int j = 0; j < 4; j++)
				{
					PlayerPiece piece = pieces[i][j];

					piece.setCaptures(gameState.scores[i][j]);

					if (gameState.settings.playerTypes[i] != 2)
					{
						piece.moveTo(gameState.positions[i][j]);
					}
				}
			}

			// A selectedToken other than -1 means a roll was showing when the game was saved, so
			// the dice face is restored.
			if (gameState.selectedToken != -1)
			{
				dice.setFrame(game.selectedToken);
				dice.resetScale();

				// A pending piece move with distance 2 is put back at the head of the queue, so
				// draw replays it. Any other move is advanced past, and onDiceRolled reselects the
				// movable pieces.
				if (gameState.currentMove.distance == 2)
				{
					// reinsert
					gameState.moveQueue.insertElementAt(gameState.currentMove, 0);
					gameState.currentMove = null;
				}
				else
				{
					gameState.nextMove();
					onDiceRolled();
				}
			}
			else
			{
				// No roll was pending: the queue is advanced and the dice grows in for a new roll.
				gameState.nextMove();

				dice.startGrow(15);
			}
		}
		else
		{
			// A new game writes the starting positions into gameState, so a save made before the
			// first move is already consistent.
			saveState();

			dice.startGrow(15);
		}

		// prune memory bloaters

		AppResources.IMAGE_CACHE = null;
		// Drops image caches and resets achievement data once the board no longer needs them, to
		// free memory.
		AppResources.THEME_CACHE = null;
		AchievementTracker.resetAll();

		// If the rules flag is missing, the next draw opens the manual once and stores the flag.
		rulesShown = GameStore.hasLookup(activity, "is_rules_displayed");
	}

	/**
	 * Rank bonus by finishing place: first gives 4, second 2, third 1, anything else 0, including
	 * -1 for not placed.
	 */
	static int rankBonus(int winPos)
	{
		return winPos == 0 ? 4 : winPos == 1 ? 2 : winPos == 2 ? 1 : 0;
	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of base: a color-multiplied copy of ref is centered,
	 * base is drawn on top, and the result is optionally rotated. The caller owns the result.
	 * doRecycle frees only the two inputs.
	 */
	private Bitmap composeTinted(Bitmap base, Bitmap ref, int color, int angle, boolean doRecycle)
	{
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Rect srcRect = new Rect(0, 0, ref.getWidth(), ref.getHeight());
		Rect dstRect = new Rect(srcRect);

		// Centers ref inside base with integer halves: an 80 by 80 ref in a 100 by 100 base lands
		// at 10,10.
		dstRect.offsetTo((base.getWidth() - ref.getWidth()) / 2, (base.getHeight() - ref.getHeight()) / 2);

		// Tints a mutable copy, because multiplying in place would change the shared ref used for
		// later compositions.
		Bitmap copy = ref.copy(Bitmap.Config.ARGB_8888, true);
		Canvas cpCanv = new Canvas(copy);
		// With MULTIPLY, white pixels of ref take on the full color, and darker pixels stay
		// darker.
		cpCanv.drawColor(color, PorterDuff.Mode.MULTIPLY);

		canvas.drawBitmap(copy, srcRect, dstRect, null);

		copy.recycle();

		// base is drawn last, so its outline covers the tinted fill.
		canvas.drawBitmap(base, 0, 0, null);

		// At angle 0 no extra bitmap is made. A 90-degree turn swaps width and height, and 45
		// degrees enlarges the bounding box.
		if (angle != 0)
		{
			matrix.reset();
			matrix.postRotate(angle);
			Bitmap b = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
			result.recycle();
			result = b;
		}

		if (doRecycle)
		{
			base.recycle();
			ref.recycle();
		}

		return result;
	}

	/**
	 * Works like composeTinted, but with two layers tinted separately. ref2 is placed in the
	 * rectangle computed from ref's size and drawn over the first layer.
	 */
	private Bitmap composeTinted3(Bitmap base, Bitmap ref, Bitmap ref2, int color, int color2, int angle, boolean doRecycle)
	{
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Rect srcRect = new Rect(0, 0, ref.getWidth(), ref.getHeight());
		Rect dstRect = new Rect(srcRect);

		dstRect.offsetTo((base.getWidth() - ref.getWidth()) / 2, (base.getHeight() - ref.getHeight()) / 2);

		Bitmap copy = ref.copy(Bitmap.Config.ARGB_8888, true);
		Canvas cpCanv = new Canvas(copy);
		cpCanv.drawColor(color, PorterDuff.Mode.MULTIPLY);

		canvas.drawBitmap(copy, srcRect, dstRect, null);

		copy.recycle();

		// The second layer reuses srcRect and dstRect built from ref, so ref2 is expected to match
		// ref's size.
		copy = ref2.copy(Bitmap.Config.ARGB_8888, true);
		cpCanv = new Canvas(copy);
		cpCanv.drawColor(color2, PorterDuff.Mode.MULTIPLY);

		canvas.drawBitmap(copy, srcRect, dstRect, null);

		copy.recycle();

		// The outline bitmap goes on top of both tinted layers, and the optional rotation is
		// applied to the finished composite.
		canvas.drawBitmap(base, 0, 0, null);

		if (angle != 0)
		{
			matrix.reset();
			matrix.postRotate(angle);
			Bitmap b = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
			result.recycle();
			result = b;
		}

		if (doRecycle)
		{
			base.recycle();
			ref.recycle();
			ref2.recycle();
		}

		return result;
	}

	/**
	 * Copies the four picture margins left outside src into RGB_565 strips. Top and bottom have
	 * src's width and src.top's height; left and right have src.left's width and src's height.
	 */
	private void cropToBoard(Bitmap bitmap, Rect src)
	{
		// top blob
		topStrip = Bitmap.createBitmap(src.width(), src.top, Bitmap.Config.RGB_565);

		// The top strip takes the picture band above src, aligned horizontally with src.
		Rect tsrc = new Rect(src.left, 0, src.left + topStrip.getWidth(), topStrip.getHeight());
		Rect dst = new Rect(0, 0, topStrip.getWidth(), topStrip.getHeight());

		Canvas ib = new Canvas(topStrip);
		ib.drawBitmap(bitmap, tsrc, dst, null);

		// bottom blob
		bottomStrip = Bitmap.createBitmap(topStrip.getWidth(), topStrip.getHeight(), Bitmap.Config.RGB_565);
		ib = new Canvas(bottomStrip);
		// The bottom strip reads the same height from the very bottom of the picture, and its dst
		// rect is reused from the top strip.
		tsrc = new Rect(src.left, bitmap.getHeight() - bottomStrip.getHeight(), src.left + bottomStrip.getWidth(), bitmap.getHeight());
		ib.drawBitmap(bitmap, tsrc, dst, null);

		// left blob
		leftStrip = Bitmap.createBitmap(src.left, src.height(), Bitmap.Config.RGB_565);

		// The left strip takes the band from x 0 to src.left, aligned vertically with src.
		tsrc = new Rect(0, src.top, leftStrip.getWidth(), src.top + leftStrip.getHeight());
		dst = new Rect(0, 0, leftStrip.getWidth(), leftStrip.getHeight());

		ib = new Canvas(leftStrip);
		ib.drawBitmap(bitmap, tsrc, dst, null);

		// right blob
		rightStrip = Bitmap.createBitmap(leftStrip.getWidth(), leftStrip.getHeight(), Bitmap.Config.RGB_565);

		ib = new Canvas(rightStrip);
		// The right strip reads the same width from the right edge of the picture.
		tsrc = new Rect(bitmap.getWidth() - rightStrip.getWidth(), src.top, bitmap.getWidth(), src.top + rightStrip.getHeight());
		ib.drawBitmap(bitmap, tsrc, dst, null);
	}

	/**
	 * Draws b centered on x, y and optionally recycles it. Halves use integer division, so a
	 * 101-pixel-wide bitmap at x 362 starts at x 312.
	 */
	private static void drawCentered(Canvas canvas, Bitmap b, int x, int y, boolean recycle)
	{
		canvas.drawBitmap(b, x - b.getWidth() / 2, y - b.getHeight() / 2, null);

		if (recycle)
		{
			b.recycle();
		}
	}

	private void drawSpotlights(Canvas canvas, Rect boardRect, float scale)
	{
		// animate spotlights over tagged pieces
		int count = selectedSpots.size();

		// With no spotlights queued, frameCounter and pulseScale are left unchanged.
		if (count > 0)
		{
			// The rotated copy is rebuilt only every third frame, to limit bitmap allocation.
			if (frameCounter % 3 == 0)
			{
				// Keeps the angle within 0 to 89. At 0 the base bitmap is reused rather than
				// copied.
				spinAngle = spinAngle % 90;

				if (spinAngle != 0)
				{
					// The previous copy is recycled only if it is a separate bitmap. Recycling
					// focusBitmap itself would break every later frame.
					if (focusBitmapRotated != focusBitmap)
					{
						focusBitmapRotated.recycle();
					}

					matrix.reset();
					matrix.postRotate(spinAngle);
					focusBitmapRotated = Bitmap.createBitmap(focusBitmap, 0, 0, focusBitmap.getWidth(), focusBitmap.getHeight(), matrix, true);
				}
				else
				{
					focusBitmapRotated = focusBitmap;
				}

				frameCounter = 0;
			}

			// pulse the glows
			if (pulseScale <= 0.85f)
			{
				// The size factor climbs by 0.004 up to 0.9, then falls back to 0.85, giving a
				// steady pulse.
				pulseStep = 0.004f;
			}
			else if (pulseScale >= 0.9f)
			{
				pulseStep = -0.004f;
			}

			pulseScale += pulseStep;

			for (int i = 0; i < selectedSpots.size(); i++)
			{
				// Each entry is parsed from its "x,y" form on every frame.
				String[] coords = ((String) selectedSpots.elementAt(i)).split(",");

				Bitmap b = focusBitmapRotated;
				int centerX = Integer.valueOf(coords[0]);
				int centerY = Integer.valueOf(coords[1]);

				int halfWidth = b.getWidth() / 2;
				int halfHeight = b.getHeight() / 2;

				// AppResources.BoardRect and BoardSrcRect are shared static scratch rects. This is
				// safe here only because draw holds the sprites lock.
				AppResources.BoardRect.top = centerY - halfHeight;

				AppResources.BoardRect.left = centerX - halfWidth;
				AppResources.BoardRect.right = AppResources.BoardRect.left + b.getWidth();
				AppResources.BoardRect.bottom = AppResources.BoardRect.top + b.getHeight();

				AppResources.BoardSrcRect.left = AppResources.BoardSrcRect.top = 0;
				AppResources.BoardSrcRect.right = b.getWidth();
				AppResources.BoardSrcRect.bottom = b.getHeight();

				// Converts board coordinates to view coordinates by subtracting the board rect's
				// origin and multiplying by scale.
				focusRect.top = (int) ((AppResources.BoardRect.top - boardRect.top) * scale);
				focusRect.left = (int) ((AppResources.BoardRect.left - boardRect.left) * scale);
				focusRect.right = (int) (AppResources.BoardRect.width() * scale) + focusRect.left;
				focusRect.bottom = (int) (AppResources.BoardRect.height() * scale) + focusRect.top;

				// Each side moves in by (1 - pulseScale) of the size, so the final size is 2 *
				// pulseScale - 1. At 0.85, a width of 100 loses 15 per side and ends at 70.
				int shrinkX = focusRect.width() - (int) (focusRect.width() * pulseScale);
				focusRect.left += shrinkX;
				focusRect.right -= shrinkX;

				int shrinkY = focusRect.height() - (int) (focusRect.height() * pulseScale);
				focusRect.top += shrinkY;
				focusRect.bottom -= shrinkY;

				// A fixed alpha of 207 out of 255 keeps the pieces under the glow visible.
				paint.setAlpha(207);

				canvas.drawBitmap(b, AppResources.BoardSrcRect, focusRect, paint);
			}

			frameCounter++;
		}
	}

	/**
	 * A piece with a nonzero capture count counts as finished. An empty array returns true.
	 */
	private static boolean allPiecesHome(PlayerPiece[] pieces)
	{
		for (int i = 0; i < pieces.length; i++)
		{
			// A single unfinished piece is enough to stop and return false.
			if (pieces[i].getCaptures() == 0)
			{
				return false;
			}
		}

		return true;
	}

	public static void releaseStatic()
	{
	}

	/**
	 * Fills spriteFrames. Slots 0, 1, 2 and 4 start with one shared bitmap for all seats. For the
	 * three seats after round, slot 1 is rebuilt and slot 4 is mirrored, and slot 3 holds a plane
	 * tinted per seat.
	 */
	private void loadAnimationFrames()
	{
		Matrix m = new Matrix();

		// explosion frames
		Bitmap shared = AppResources.loadAsset(activity, "images/exp.png");
		// All four seats point at the same bitmap here. release relies on its isRecycled check to
		// free this bitmap only once.
		for (Bitmap[] frame : new Bitmap[][] { spriteFrames[0], spriteFrames[1], spriteFrames[2], spriteFrames[3] })
		{
			frame[0] = shared;
		}

		// medal
		shared = AppResources.loadAsset(activity, "images/medal.png");
		for (Bitmap[] frame : new Bitmap[][] { spriteFrames[0], spriteFrames[1], spriteFrames[2], spriteFrames[3] })
		{
			frame[1] = shared;
		}

		// text
		shared = AppResources.loadAsset(activity, "images/toss_text.png");
		for (Bitmap[] frame : new Bitmap[][] { spriteFrames[0], spriteFrames[1], spriteFrames[2], spriteFrames[3] })
		{
			frame[2] = shared;
		}

		// arrow
		shared = AppResources.loadAsset(activity, "images/toss_arrow.png");
		for (Bitmap[] frame : new Bitmap[][] { spriteFrames[0], spriteFrames[1], spriteFrames[2], spriteFrames[3] })
		{
			frame[4] = shared;
		}

		Bitmap b1 = AppResources.loadAsset(activity, "images/toss_plane_b.png");
		Bitmap b2 = AppResources.loadAsset(activity, "images/toss_plane.png");

		// i walks the seats starting at round, and j is the seat's offset from round. With round
		// 2, j = 0, 1, 2, 3 maps to seats 2, 3, 0, 1.
		for (int i = gameState.round % 4, j = 0; j < 4; i = (i + 1) % 4, j++)
		{
			spriteFrames[i][3] = AppResources.tintBitmap(b1, b2, playerColorsAlt[i]);

			// The seat at round (j = 0) keeps the shared medal and arrow bitmaps unchanged.
			if (j > 0)
			{
				m.reset();
				// Rebuilds the medal with a freshly reset matrix so that each later seat holds its
				// own medal bitmap.
				spriteFrames[i][1] = Bitmap.createBitmap(spriteFrames[i][1], 0, 0, spriteFrames[i][1].getWidth(), spriteFrames[i][1].getHeight(), m, true);

				m.reset();
				// The arrow is flipped vertically for offset 1, both ways for offset 2, and
				// horizontally for offset 3.
				switch (j)
				{
					case 1:
						m.preScale(1f, -1f);
						break;
					case 2:
						m.preScale(-1f, -1f);
						break;
					default:
						m.preScale(-1f, 1f);
						break;
				}
				spriteFrames[i][4] = Bitmap.createBitmap(spriteFrames[i][4], 0, 0, spriteFrames[i][4].getWidth(), spriteFrames[i][4].getHeight(), m, true);

				// For offsets 2 and 3 the tinted plane is mirrored horizontally. The unmirrored
				// tinted bitmap stays referenced by nothing.
				if (j >= 2)
				{
					m.reset();
					m.preScale(-1f, 1f);
					spriteFrames[i][3] = Bitmap.createBitmap(spriteFrames[i][3], 0, 0, spriteFrames[i][3].getWidth(), spriteFrames[i][3].getHeight(), m, true);
				}
			}
		}

		// The plane assets are recycled only after every seat's tinted copy has been made from
		// them.
		b1.recycle();
		b2.recycle();

		// animation for player selected pieces
		focusBitmap = AppResources.tintBitmap(AppResources.loadAsset(activity, "images/focus_b.png"), AppResources.loadAsset(activity, "images/focus.png"), -413133);
		// The focus glow is rotated 45 degrees once. Afterwards both focus fields point to the
		// same bitmap, which drawSpotlights checks for before recycling.
		m.reset();
		m.postRotate(45);
		focusBitmapRotated = Bitmap.createBitmap(focusBitmap, 0, 0, focusBitmap.getWidth(), focusBitmap.getHeight(), m, true);
		focusBitmap.recycle();
		focusBitmap = focusBitmapRotated;
	}

	/**
	 * Loads seven tint overlays, one per column, and tints each with the same color.
	 */
	private void loadPieceTints()
	{
		for (int i = 0; i < pieceTints[0].length; i++)
		{
			Bitmap b1 = AppResources.loadAsset(activity, "images/tint" + (i + 1) + "_b.png");
			Bitmap b2 = AppResources.loadAsset(activity, "images/tint" + (i + 1) + ".png");

			// One tinted bitmap per column is shared by all four seats, so it exists only once in
			// memory.
			Bitmap b = AppResources.tintBitmap(b1, b2, -413133);

			// Assigns the shared bitmap to all four seats, starting at round and wrapping with mod
			// 4.
			for (int j = gameState.round, k = 0; k < pieceTints.length; j = (j + 1) % 4, k++)
			{
				pieceTints[j][i] = b;
			}

			b1.recycle();
			b2.recycle();
		}
	}

	/**
	 * Builds the dice and the ufo, then the pieces of each seat round + i on path i. A piece is
	 * placed in its base cell only when the seat's type is not 2. Then the pause button, the
	 * medals, the dice and the ufo are added to sprites.
	 */
	private void createSprites()
	{
		// The dice and the ufo share the same sprite frames, game state and paint as the pieces.
		dice = new DiceSprite(AppResources.loadAsset(activity, "images/dice.png"), spriteFrames, gameState, paint);
		dice.setListener(this);
		ufo = new UfoSprite(AppResources.loadAsset(activity, "images/ufo/ufo.png"), AppResources.loadAsset(activity, "images/ufo/ufo_overlay_1.png"),
				AppResources.loadAsset(activity, "images/ufo/ufo_overlay_2.png"), AppResources.loadAsset(activity, "images/ufo/ufo_overlay_3.png"), AppResources.loadAsset(activity, "images/ball.png"),
				AppResources.loadAsset(activity, "images/smoke.png"), AppResources.loadAsset(activity, "images/ufo/exclaimation.png"), 917, 918 - AppResources.BOARD_OFFSET, sprites, gameState, paint);
		ufo.setListener(this);

		// playerId follows the seat, while i picks the path, so seat (round + i) % 4 uses
		// playerPaths[i].
		int playerId = gameState.round;

		int renderMode;
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				// revert to default pieces
				if (!resumed && !AchievementTracker.isUnlocked(gameState.settings.tokens[playerId][j]))
				{
					// The default token id equals the seat number, which maps to achievement 0 and
					// variant seat + 1 below. Resumed games keep their saved ids.
					gameState.settings.tokens[playerId][j] = playerId;
				}

				// The token id divided by 16 selects the achievement theme, and the remainder plus
				// one selects the variant. Id 37 gives theme 2 and variant 6.
				Achievement achieved = (Achievement) AchievementTracker.byId.get(Integer.valueOf(gameState.settings.tokens[playerId][j] / 16));

				renderMode = AppResources.tokenVariant(activity, "themes/" + achieved.description + "/", (gameState.settings.tokens[playerId][j] % 16) + 1);
				Bitmap bitmap = AppResources.loadBitmap(activity, gameState.settings.tokens[playerId][j], GameBoardView.homeColors[playerId], 1.0f);

				// Each piece gets its seat's path, tints and sprite frames. Its start index is j,
				// which is also the base cell it sits in.
				pieces[playerId][j] = new PlayerPiece(settings, playerIndex, playerId, j, bitmap, j, playerPaths[i], sprites, pieceTints[playerId], spriteFrames[playerId], paint, renderMode);
				pieces[playerId][j].setListener(this);
				if (gameState.settings.playerTypes[playerId] != 2)
				{
					// Piece j goes into base cell j of its path.
					PieceRing c = (PieceRing) playerPaths[i].elementAt(j);
					c.addPiece(pieces[playerId][j], sprites, 3);
				}
			}

			playerId = (playerId + 1) % 4;
		}

		// The pause button is added before the medals, the dice and the ufo, so those are drawn
		// over it.
		Bitmap b = AppResources.loadAsset(activity, "images/buttons/pause_btn.png");
		pauseButton = new BouncePiece(b, 791, 1369 - AppResources.BOARD_OFFSET, 1f, 1f, true, paint);

		sprites.add(pauseButton);

		for (int i = 0; i < medals.length; i++)
		{
			medals[i] = new BouncePiece(AppResources.loadAsset(activity, "images/board/medal_" + (i + 1) + ".png"), 0, 0, 0f, 0f, false, paint);
			sprites.add(medals[i]);
		}

		// When resuming, seats already in history get their medal at their path's start cell. The
		// history index gives the medal used, so the first finisher gets medals[0].
		for (int j = 0; j < 4; j++)
		{
			int index = gameState.history.indexOf(String.valueOf(j));

			if (index != -1)
			{
				// Path cell 4 is the seat's start cell, the same anchor onMoveStart uses for newly
				// earned medals.
				medals[index].setPosition(((PieceRing) pieces[j][0].getPath().elementAt(4)).getOffsetX(),
						((PieceRing) pieces[j][0].getPath().elementAt(4)).getOffsetY());
				medals[index].startWithDelay(0);
			}
		}

		// The dice and the ufo are added last so they are drawn above the pieces and medals.
		sprites.add(dice);
		sprites.add(ufo);

		// Later additions to sprites, such as those made by the ufo or by cells, are drawn but not
		// updated through this snapshot.
		updateSprites = (Vector) sprites.clone();

		// If the seat set to move first has type 2, the turn advances to the next unfinished seat
		// before the dice is positioned.
		if (gameState.settings.playerTypes[gameState.playerCount] == 2)
		{
			gameState.playerCount = nextPlayer();
		}

		// Runs after playerCount is final, so the dice starts beside the seat whose turn it is.
		dice.updatePosition();
	}

	/**
	 * Builds four 61-cell paths. Paths 1 to 3 reuse cells of the previous path as the same
	 * objects, so pieces of different seats meet on one PieceRing, and each track is the previous
	 * one shifted by 13 cells. Finally, cell 22 of each path is parented to cell 57 of the path
	 * two seats away, which in turn is parented to cell 34 of the first path.
	 */
	private void buildPaths()
	{
		int id;

		playerPaths[0] = new Vector();

		// offset 0..3

		playerPaths[0].insertElementAt(new PieceRing(418, 1597 - AppResources.BOARD_OFFSET, 45, 2), (id = 0));
		// The four base cells come first in a 2 by 2 block, so a piece's start index doubles as
		// its base cell index.
		playerPaths[0].insertElementAt(new PieceRing(418, 1479 - AppResources.BOARD_OFFSET, 45, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(300, 1597 - AppResources.BOARD_OFFSET, 45, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(300, 1479 - AppResources.BOARD_OFFSET, 45, 2), ++id);

		// Index 4 is the start cell. onDiceRolled counts a piece with path index 4 or more as out
		// of its base.
		playerPaths[0].insertElementAt(new PieceRing(576, 1611 - AppResources.BOARD_OFFSET, 45, 2), ++id);

		// Track cells run from index 5 to index 54. The last argument of each cell is 1 or 2 and
		// is passed unchanged to PieceRing.
		playerPaths[0].insertElementAt(new PieceRing(653, 1528 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(616, 1435 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(616, 1345 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(652, 1256 - AppResources.BOARD_OFFSET, 315, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(580, 1180 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(486, 1219 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(400, 1219 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(306, 1180 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(269, 1087 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(269, 1002 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(269, 920 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(269, 836 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(269, 750 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(306, 657 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(400, 620 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(486, 620 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(580, 655 - AppResources.BOARD_OFFSET, 45, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(652, 582 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(616, 489 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(616, 404 - AppResources.BOARD_OFFSET, 0, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(652, 310 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(746, 275 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(831, 275 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(915, 275 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(999, 275 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1085, 275 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1178, 310 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1215, 405 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1215, 489 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1178, 582 - AppResources.BOARD_OFFSET, 135, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1250, 656 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1344, 618 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1430, 618 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1524, 656 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1561, 748 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1561, 834 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1561, 918 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1561, 1000 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1561, 1088 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1524, 1180 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1430, 1216 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1345, 1216 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1250, 1180 - AppResources.BOARD_OFFSET, 225, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1178, 1256 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1215, 1347 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1215, 1432 - AppResources.BOARD_OFFSET, 180, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1178, 1526 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1084, 1563 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(1000, 1563 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(915, 1563 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(915, 1422 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(915, 1338 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(915, 1256 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(915, 1169 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		playerPaths[0].insertElementAt(new PieceRing(915, 1085 - AppResources.BOARD_OFFSET, 0, 1), ++id);
		// Index 60, the last cell of path 0, is the center goal. onMoveStart starts the home
		// sparkle on the last path element.
		playerPaths[0].insertElementAt(new PieceRing(915, 1000 - AppResources.BOARD_OFFSET, 0, 1), ++id);

		// player 2

		playerPaths[1] = new Vector();

		// offset 0..3

		playerPaths[1].insertElementAt(new PieceRing(308, 363 - AppResources.BOARD_OFFSET, 135, 2), (id = 0));
		// Each seat has its own base and start cells. Only track cells are shared.
		playerPaths[1].insertElementAt(new PieceRing(424, 363 - AppResources.BOARD_OFFSET, 135, 2), ++id);
		playerPaths[1].insertElementAt(new PieceRing(308, 247 - AppResources.BOARD_OFFSET, 135, 2), ++id);
		playerPaths[1].insertElementAt(new PieceRing(424, 247 - AppResources.BOARD_OFFSET, 135, 2), ++id);

		playerPaths[1].insertElementAt(new PieceRing(227, 577 - AppResources.BOARD_OFFSET, 135, 2), ++id);

		// Path 1 index 5 is path 0 index 18, so path 1's track starts 13 cells further along the
		// same loop.
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(18), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(19), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(20), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(21), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(22), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(23), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(24), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(25), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(26), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(27), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(28), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(29), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(30), ++id);

		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(31), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(32), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(33), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(34), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(35), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(36), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(37), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(38), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(39), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(40), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(41), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(42), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(43), ++id);

		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(44), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(45), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(46), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(47), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(48), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(49), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(50), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(51), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(52), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(53), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(54), ++id);

		// These two cells are path 1's own, used where path 0 ends its lap. Path 0's cells 16 and
		// 17 are not part of path 1.
		playerPaths[1].insertElementAt(new PieceRing(830, 1562 - AppResources.BOARD_OFFSET, 270, 1), ++id);

		playerPaths[1].insertElementAt(new PieceRing(746, 1562 - AppResources.BOARD_OFFSET, 270, 1), ++id);

		// The lap wraps around to path 0's cells 5 to 15.
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(5), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(6), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(7), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(8), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(9), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(10), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(11), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(12), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(13), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(14), ++id);
		playerPaths[1].insertElementAt((PieceRing) playerPaths[0].elementAt(15), ++id);

		// Path 1's private home stretch holds six cells, indices 55 to 60.
		playerPaths[1].insertElementAt(new PieceRing(410, 918 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[1].insertElementAt(new PieceRing(495, 918 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[1].insertElementAt(new PieceRing(582, 918 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[1].insertElementAt(new PieceRing(665, 918 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[1].insertElementAt(new PieceRing(748, 918 - AppResources.BOARD_OFFSET, 90, 2), ++id);
		playerPaths[1].insertElementAt(new PieceRing(832, 918 - AppResources.BOARD_OFFSET, 90, 2), ++id);

		// player 3

		playerPaths[2] = new Vector();

		// offset 0..3

		playerPaths[2].insertElementAt(new PieceRing(1418, 247 - AppResources.BOARD_OFFSET, 225, 1), (id = 0));
		playerPaths[2].insertElementAt(new PieceRing(1418, 363 - AppResources.BOARD_OFFSET, 225, 1), ++id);
		playerPaths[2].insertElementAt(new PieceRing(1538, 247 - AppResources.BOARD_OFFSET, 225, 1), ++id);
		playerPaths[2].insertElementAt(new PieceRing(1538, 363 - AppResources.BOARD_OFFSET, 225, 1), ++id);

		playerPaths[2].insertElementAt(new PieceRing(1256, 227 - AppResources.BOARD_OFFSET, 225, 1), ++id);

		// Path 2 is built from path 1 by the same 13-cell shift.
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(18), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(19), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(20), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(21), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(22), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(23), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(24), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(25), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(26), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(27), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(28), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(29), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(30), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(31), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(32), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(33), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(34), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(35), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(36), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(37), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(38), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(39), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(40), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(41), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(42), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(43), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(44), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(45), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(46), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(47), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(48), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(49), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(50), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(51), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(52), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(53), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(54), ++id);

		// Path 2 passes through path 0's cells 16 and 17, the cells path 1 skips.
		playerPaths[2].insertElementAt((PieceRing) playerPaths[0].elementAt(16), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[0].elementAt(17), ++id);

		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(5), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(6), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(7), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(8), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(9), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(10), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(11), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(12), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(13), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(14), ++id);
		playerPaths[2].insertElementAt((PieceRing) playerPaths[1].elementAt(15), ++id);

		// Path 2's home stretch runs down the center column.
		playerPaths[2].insertElementAt(new PieceRing(915, 414 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[2].insertElementAt(new PieceRing(915, 498 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[2].insertElementAt(new PieceRing(915, 583 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[2].insertElementAt(new PieceRing(915, 667 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[2].insertElementAt(new PieceRing(915, 750 - AppResources.BOARD_OFFSET, 180, 2), ++id);
		playerPaths[2].insertElementAt(new PieceRing(915, 835 - AppResources.BOARD_OFFSET, 180, 2), ++id);

		// player 4

		playerPaths[3] = new Vector();

		// offset 0..3

		playerPaths[3].insertElementAt(new PieceRing(1533, 1479 - AppResources.BOARD_OFFSET, 315, 1), (id = 0));
		playerPaths[3].insertElementAt(new PieceRing(1415, 1479 - AppResources.BOARD_OFFSET, 315, 1), ++id);
		playerPaths[3].insertElementAt(new PieceRing(1533, 1597 - AppResources.BOARD_OFFSET, 315, 1), ++id);
		playerPaths[3].insertElementAt(new PieceRing(1415, 1597 - AppResources.BOARD_OFFSET, 315, 1), ++id);

		playerPaths[3].insertElementAt(new PieceRing(1607, 1260 - AppResources.BOARD_OFFSET, 315, 1), ++id);

		// Path 3 repeats the 13-cell shift, built from path 2.
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(18), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(19), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(20), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(21), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(22), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(23), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(24), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(25), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(26), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(27), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(28), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(29), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(30), ++id);

		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(31), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(32), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(33), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(34), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(35), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(36), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(37), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(38), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(39), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(40), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(41), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(42), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(43), ++id);

		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(44), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(45), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(46), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(47), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(48), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(49), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(50), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(51), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(52), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(53), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(54), ++id);

		// Path 3 takes path 1's cells 16 and 17 where path 2 uses its own lap end.
		playerPaths[3].insertElementAt((PieceRing) playerPaths[1].elementAt(16), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[1].elementAt(17), ++id);

		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(5), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(6), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(7), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(8), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(9), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(10), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(11), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(12), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(13), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(14), ++id);
		playerPaths[3].insertElementAt((PieceRing) playerPaths[2].elementAt(15), ++id);

		playerPaths[3].insertElementAt(new PieceRing(1419, 918 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[3].insertElementAt(new PieceRing(1336, 918 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[3].insertElementAt(new PieceRing(1250, 918 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[3].insertElementAt(new PieceRing(1167, 918 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		playerPaths[3].insertElementAt(new PieceRing(1082, 918 - AppResources.BOARD_OFFSET, 270, 1), ++id);
		// After the last home cell, the setParent calls pair paths 0 and 2, and paths 1 and 3. For
		// example, path 0 cell 22 leads to path 2 cell 57, which leads to path 0 cell 34.
		playerPaths[3].insertElementAt(new PieceRing(998, 918 - AppResources.BOARD_OFFSET, 270, 1), ++id);

		((PieceRing) playerPaths[0].elementAt(22)).setParent((PieceRing) playerPaths[2].elementAt(57));
		((PieceRing) playerPaths[1].elementAt(22)).setParent((PieceRing) playerPaths[3].elementAt(57));
		((PieceRing) playerPaths[2].elementAt(22)).setParent((PieceRing) playerPaths[0].elementAt(57));
		((PieceRing) playerPaths[3].elementAt(22)).setParent((PieceRing) playerPaths[1].elementAt(57));

		((PieceRing) playerPaths[2].elementAt(57)).setParent((PieceRing) playerPaths[0].elementAt(34));
		((PieceRing) playerPaths[3].elementAt(57)).setParent((PieceRing) playerPaths[1].elementAt(34));
		((PieceRing) playerPaths[0].elementAt(57)).setParent((PieceRing) playerPaths[2].elementAt(34));
		((PieceRing) playerPaths[1].elementAt(57)).setParent((PieceRing) playerPaths[3].elementAt(34));
	}

	/**
	 * Handles a finished roll. It marks the pieces the current seat may move, then either lets the
	 * ufo strike, ends the turn, asks MoveSelector, or spotlights the choices.
	 */
	private void onDiceRolled()
	{
		// Frames are 0-based faces, so frame 5 is a six. onTouch adds 1 to turn the frame into a
		// step count.
		int frame = dice.getFrame();

		// A frame of -1 means no face is showing, and the call does nothing.
		if (frame != -1)
		{
			// The ufo's stage advances before the pieces are checked, and the stage 3 test below
			// uses the new value.
			ufo.updateStage();

			int outOfBase = 0;
			int countPossible = 0;

			// Every piece of the current seat is either selected or cleared, so no earlier
			// selection remains.
			for (int i = 0; i < pieces[gameState.playerCount].length; i++)
			{
				PlayerPiece piece = pieces[gameState.playerCount][i];

				// A piece may move only if it reports zero captures and either is out of its base
				// (path index 4 or more) or the rolled frame is listed in takeOffNumbers.
				if (piece.getCaptures() == 0 && (piece.getPathIndex() >= 4 || gameState.settings.takeOffNumbers.indexOf(String.valueOf(frame)) != -1))
				{
					// Below stage 3 movable pieces are highlighted. At stage 3 or higher the roll
					// is used by the ufo instead.
					if (ufo.getStage() < 3)
					{
						piece.setSelected(true);
					}

					// Only movable pieces count, and outOfBase counts only those already on or
					// past the start cell.
					if (piece.getPathIndex() >= 4)
					{
						outOfBase++;
					}
					countPossible++;
				}
				else
				{
					piece.setSelected(false);
				}
			}

			// At stage 3 or higher a strike needs at least one movable piece on the track.
			// Otherwise the dice shrinks, which ends the roll.
			if (ufo.getStage() >= 3)
			{
				if (outOfBase > 0)
				{
					AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_UFO_STRIKE);
					ufo.strike();
				}
				else
				{
					dice.startShrink(20);
				}
			}
			else
			{
				// Frame 5 is a six and gets its own sound.
				if (dice.getFrame() == 5)
				{
					AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_SIX);
				}
				else
				{
					AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_DICE);
				}

				// can't go, make next player's turn
				if (countPossible == 0)
				{
					// The shrink's end event in onMoveEnd saves the state and passes the turn.
					dice.startShrink(20);
				}
				else
				{
					// Seats of type 0 choose through MoveSelector. Any other type gets spotlights
					// and waits for a touch.
					if (gameState.settings.playerTypes[gameState.playerCount] == 0)
					{
						MoveSelector.chooseMove(this);
					}
					else
					{
						// can be played but allowed to choose
						collectSelectable(false);
					}
				}
			}
		}
	}

	// attempts to get the next player
	private int nextPlayer()
	{
		// Tries at most four seats after the current one, skipping seats of type 2 and seats whose
		// pieces are all finished. If none qualifies, four steps bring playerCount back to its
		// starting seat.
		for (int i = 0; i < 4; i++)
		{
			// With playerCount 1, seat 2 of type 2 and seat 3 finished, the loop stops on seat 0.
			gameState.playerCount = (gameState.playerCount + 1) % 4;

			if (gameState.settings.playerTypes[gameState.playerCount] != 2)
			{
				if (!allPiecesHome(pieces[gameState.playerCount]))
				{
					break;
				}
			}
		}

		// Also writes the result into gameState.playerCount, and callers assign the returned value
		// again.
		return gameState.playerCount;
	}

	/**
	 * Checks only seats of type 1. With no type 1 seats it returns true.
	 */
	private boolean allHumansHome()
	{
		for (int i = 0; i < playerDone.length; i++)
		{
			if (gameState.settings.playerTypes[i] == 1)
			{
				for (int j = 0; j < pieces[i].length; j++)
				{
					if (pieces[i][j].getCaptures() == 0)
					{
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Copies every piece's path index and capture count into gameState. The constructor reads
	 * these back when resuming.
	 */
	private void saveState()
	{
		for (int i = 0; i < pieces.length; i++)
		{
			for (int j = 0; j < pieces[i].length; j++)
			{
				PlayerPiece piece = pieces[i][j];
				gameState.positions[i][j] = piece.getPathIndex();
				gameState.scores[i][j] = piece.getCaptures();
			}
		}
	}

	static void showContinueDialog(GameBoardView board)
	{
		// Posts the dialog to the handler rather than showing it from the calling thread.
		board.handler.post(new ContinueDialogThread(board));
	}

	static void showMultiplayerResults(GameBoardView board)
	{
		board.handler.post(new MultiplayerResultsThread(board));
	}

	/**
	 * With true, clears the current seat's selection and all spotlights and returns 0. With false,
	 * rebuilds the spotlights and returns how many were added.
	 */
	private int collectSelectable(boolean unselect)
	{
		int count = 0;

		// Holds the same lock as draw, so drawSpotlights never reads the list halfway through a
		// rebuild.
		synchronized (sprites)
		{
			if (unselect)
			{
				for (int i = 0; i < pieces[gameState.playerCount].length; i++)
				{
					pieces[gameState.playerCount][i].setSelected(false);
				}

				selectedSpots.clear();
			}
			else
			{
				selectedSpots.clear();

				for (int i = 0; i < pieces[gameState.playerCount].length; i++)
				{
					PlayerPiece piece = pieces[gameState.playerCount][i];

					if (piece.isSelected())
					{
						PieceRing cell = piece.getCurrentCell();

						if (cell != null)
						{
							// The spotlight goes on the last piece in the selected piece's cell,
							// so the glow sits on the piece drawn on top there.
							PlayerPiece last = cell.getLastPiece();

							if (last != null)
							{
								String key = String.valueOf(last.getX()) + "," + last.getY();

								// Two selected pieces sharing a cell give one spotlight, and only
								// one is counted.
								if (!selectedSpots.contains(key))
								{
									selectedSpots.add(key);

									count++;
								}
							}
						}
					}
				}
			}
		}

		return count;
	}

	/**
	 * Runs one frame under the sprites lock: start any queued move, update, draw sprites,
	 * overlays, spotlights and sparkles, then open the rules once. Updates are skipped while input
	 * is locked or activity.isZooming() is true, which freezes the board but still draws it.
	 */
	public final void draw(Canvas canvas, Rect r1, Rect r2)
	{
		synchronized (sprites)
		{
			// Board-to-view scale. A source height of 1834 drawn into 917 pixels gives 0.5.
			float scale = (float) r2.height() / r1.height();

			// Only the head move is considered, and only while input is unlocked, moves are not
			// held, and no zoom is in progress.
			if (gameState.moveQueue.size() > 0 && !inputLocked && !movesHeld && !activity.isZooming())
			{
				Move move = (Move) gameState.moveQueue.elementAt(0);

				// move.from is a frame delay. A Move with from 3 waits three eligible frames and
				// starts on the fourth.
				if (move.from == 0)
				{
					switch (move.distance)
					{
						// Distance 1 is a roll. It starts only when no face is showing and the
						// dice is idle; otherwise the move stays queued for a later frame.
						case 1:
							if (dice.getFrame() == -1 && !dice.isAnimating())
							{
								// Moving the dice to the end of sprites makes it draw over
								// everything else.
								if (sprites.remove(dice))
								{
									sprites.add(dice);
								}
							
								// The second startSpin argument is 0 for type 1 seats and 10 for
								// all other seats.
								if (gameState.settings.playerTypes[gameState.playerCount] == 1)
								{
									dice.startSpin(move.path[0], 0);
								}
								else
								{
									dice.startSpin(move.path[0], 10);
								}

								// The move leaves the queue only once the spin has actually
								// started.
								gameState.nextMove();
							}
							break;
						// Distance 2 moves piece path[0] by path[1] steps, and waits while that
						// piece is still animating.
						case 2:
							PlayerPiece piece = pieces[gameState.playerCount][move.path[0]];

							AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_MOVE);

							if (!piece.isAnimating())
							{
								lastTouched = piece;

								// Type 1 seats start almost at once with delay 1. Other seats get
								// a spotlight and a delay of 25, so the chosen piece is visible
								// before it moves.
								if (gameState.settings.playerTypes[gameState.playerCount] == 1)
								{
									piece.setDelay(move.path[1], 1);
								}
								else
								{
									selectedSpots.add(piece.getX() + "," + piece.getY());
									piece.setDelay(move.path[1], 25);
								}
								gameState.nextMove();
							}
							break;
						default:
							break;
					}
				}
				else
				{
					move.from--;
				}
			}

			// Freezing updates while locked or zooming pauses every animation, but drawing
			// continues below.
			if (!inputLocked && !activity.isZooming())
			{
				for (int i = 0; i < updateSprites.size(); i++)
				{
					Piece piece = (Piece) updateSprites.elementAt(i);
					piece.update();
				}
			}

			// Sprites are drawn in list order, so later entries appear on top.
			for (int i = 0; i < sprites.size(); i++)
			{
				Piece piece = (Piece) sprites.elementAt(i);
				piece.draw(canvas, r1, scale);
			}

			if (!inputLocked && !activity.isZooming())
			{
				for (int i = 0; i < overlays.size(); i++)
				{
					Piece piece = (Piece) overlays.elementAt(i);
					piece.update();
				}
			}

			for (int i = 0; i < overlays.size(); i++)
			{
				Piece piece = (Piece) overlays.elementAt(i);
				piece.draw(canvas, r1, scale);
			}

			// Spotlights are drawn after the overlays, so they glow over everything except the
			// sparkles.
			drawSpotlights(canvas, r1, scale);

			// Inactive sparkles are neither updated nor drawn.
			for (int i = 0; i < animators.length; i++)
			{
				if (animators[i].active)
				{
					if (!inputLocked && !activity.isZooming())
					{
						animators[i].update();
					}
					animators[i].drawIn(canvas, r1, scale);
				}
			}

			// Runs inside the lock on the first frame whose flag is unset. The flag is stored
			// before the manual opens, so it opens only once.
			if (!rulesShown)
			{
				rulesShown = true;

				GameStore.putLookup(activity, "is_rules_displayed", "Y");
				Intent intent = new Intent(activity, ManualActivity.class);
				intent.putExtra("doc", "how_to_play_en.html");
				activity.startActivity(intent);
			}
		}
	}

	public final void setListener(PieceListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Undoes the 1.05 scale set by onTouch. The menu opens only if onTouch recorded a press on the
	 * pause button and this point also hits it.
	 */
	public final boolean onPauseTouch(int x, int y)
	{
		pauseButton.setScale(1.0f);

		if (pressed == pauseButton && pauseButton.hitTest(x, y))
		{
			AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.clickSound);

			// The menu is posted to the handler and not opened inline.
			handler.post(new MenuDialogThread(this));

			return true;
		}

		return false;
	}

	public final Bitmap getBoardBitmap()
	{
		return boardBitmap;
	}

	public final Piece getLastTouched()
	{
		return lastTouched;
	}

	/**
	 * Frees every bitmap the board owns. The null and isRecycled checks let shared bitmaps, such
	 * as spriteFrames slots, pieceTints columns and the focus pair, be freed exactly once.
	 */
	public final void release()
	{
		if (boardBitmap != null && !boardBitmap.isRecycled())
		{
			boardBitmap.recycle();
			boardBitmap = null;
		}

		// The dice, the ufo, the pause button and the medals are also in sprites, so their release
		// runs again in the calls below.
		for (int i = 0; i < sprites.size(); i++)
		{
			((Piece) sprites.elementAt(i)).release();
		}

		ufo.release();
		dice.release();
		pauseButton.release();

		// Each tint column is one shared bitmap. After the first recycle, the isRecycled check
		// skips the other seats.
		for (int i = 0; i < pieceTints.length; i++)
		{
			for (int j = 0; j < pieceTints[i].length; j++)
			{
				if (pieceTints[i][j] != null && !pieceTints[i][j].isRecycled())
				{
					pieceTints[i][j].recycle();
					pieceTints[i][j] = null;
				}
			}
		}

		for (int i = 0; i < medals.length; i++)
		{
			medals[i].release();
		}

		for (int i = 0; i < pieces.length; i++)
		{
			for (int j = 0; j < pieces[i].length; j++)
			{
				pieces[i][j].release();
			}
		}

		// Shared frame slots are recycled once. The per-seat copies made in loadAnimationFrames
		// are recycled separately.
		for (int i = 0; i < spriteFrames.length; i++)
		{
			for (int j = 0; j < spriteFrames[i].length; j++)
			{
				if (spriteFrames[i][j] != null && !spriteFrames[i][j].isRecycled())
				{
					spriteFrames[i][j].recycle();

					spriteFrames[i][j] = null;
				}
			}
		}

		if (topStrip != null && !topStrip.isRecycled())
		{
			topStrip.recycle();
			topStrip = null;
		}
		if (bottomStrip != null && !bottomStrip.isRecycled())
		{
			bottomStrip.recycle();
			bottomStrip = null;
		}
		if (leftStrip != null && !leftStrip.isRecycled())
		{
			leftStrip.recycle();
			leftStrip = null;
		}
		if (rightStrip != null && !rightStrip.isRecycled())
		{
			rightStrip.recycle();
			rightStrip = null;
		}
		if (focusBitmap != null && !focusBitmap.isRecycled())
		{
			focusBitmap.recycle();
			focusBitmap = null;
		}
		// After loadAnimationFrames both focus fields point to one bitmap, and the recycle above
		// already covers it, so this check skips it.
		if (focusBitmapRotated != null && !focusBitmapRotated.isRecycled())
		{
			focusBitmapRotated.recycle();
			focusBitmapRotated = null;
		}

		AppResources.logDebug();
	}

	/**
	 * Checks in priority order: the pause button, then the dice, then selected pieces from the top
	 * down, then overlays. It returns true and sets pressed on the first match.
	 */
	public final boolean onTouch(int x, int y)
	{
		// Locks sprites so that draw's move queue and draw order are not changed while a touch
		// adds moves or reorders the dice.
		synchronized (sprites)
		{
			if (pauseButton.hitTest(x, y))
			{
				pauseButton.setScale(1.05f);

				pressed = pauseButton;

				return true;
			}
			else
			{
				// A roll is accepted only when no face is showing, the dice is idle, the queue is
				// empty and the current seat is type 1.
				if (dice.hitTest(x, y) && dice.getFrame() == -1 && !dice.isAnimating() && gameState.moveQueue.size() == 0 && gameState.settings.playerTypes[gameState.playerCount] == 1)
				{
					if (sprites.remove(dice))
						sprites.add(dice);

					// Queues a roll with no delay. draw starts the spin on its next eligible
					// frame.
					gameState.moveQueue.add(new Move(0, 1, new int[] { -1 }));
					pressed = dice;

					return true; // consume
				}
				else
				{
					// Sprites are scanned from last to first, so the piece drawn on top wins an
					// overlapping touch.
					for (int i = sprites.size() - 1; i >= 0; i--)
					{
						Piece piece = (Piece) sprites.elementAt(i);

						if (piece instanceof PlayerPiece && piece.hitTest(x, y))
						{
							if (((PlayerPiece) piece).isSelected() && gameState.moveQueue.size() == 0 && gameState.settings.playerTypes[gameState.playerCount] == 1)
							{
								// Steps are the frame plus one: a showing frame of 3 moves the
								// piece 4 cells.
								gameState.moveQueue.add(new Move(0, 2, new int[] { ((PlayerPiece) piece).getStartIndex(), dice.getFrame() + 1 }));
								pressed = piece;

								return true; // consume
							}
						}
					}
					for (int i = overlays.size() - 1; i >= 0; i--)
					{
						Piece piece = (Piece) overlays.elementAt(i);

						if (piece.hitTest(x, y))
						{
							pressed = piece;

							return true; // consume
						}
					}
				}
			}
		}

		// A touch that hits nothing clears pressed, so a later onPauseTouch cannot open the menu.
		pressed = null;

		return false; // touched nothing
	}

	/**
	 * Filled from storage in the constructor and written back by closeGame.
	 */
	Profile settings = new Profile();
	Bitmap dialogBackground = null;

	/**
	 * Eleven slots, configured and launched only from onMoveStart.
	 */
	private Sparkle[] animators = new Sparkle[11];
	private boolean[] playerDone;
	private boolean rulesShown;
	/**
	 * When set, draw skips updates and the move queue but still draws the board.
	 */
	private boolean inputLocked;
	/**
	 * When set, holds only the move queue. It is released when sparkle 6 ends or when
	 * setInputLocked(false) is called.
	 */
	private boolean movesHeld;
	private TextPaint textPaint;
	private boolean resumed;
	Bitmap[][] toggleIcons = new Bitmap[2][2];

	public final UfoSprite getUfo()
	{
		return ufo;
	}

	/**
	 * Seats of type 2 are ignored. Every other seat must have all its pieces finished.
	 */
	public final boolean allPlayersHome()
	{
		for (int i = 0; i < playerDone.length; i++)
		{
			if (gameState.settings.playerTypes[i] != 2)
			{
				for (int j = 0; j < pieces[i].length; j++)
				{
					if (pieces[i][j].getCaptures() == 0)
					{
						return false;
					}
				}
			}
		}

		return true;
	}

	public final Game getGameState()
	{
		return gameState;
	}

	public final PlayerPiece[][] getPieces()
	{
		return pieces;
	}

	/**
	 * Sets both flags together. onMoveStart can also set movesHeld alone; passing false here
	 * clears both.
	 */
	public final void setInputLocked(boolean inputLocked)
	{
		this.inputLocked = inputLocked;
		this.movesHeld = inputLocked;
	}

	public final DiceSprite getDice()
	{
		return dice;
	}

	public final void closeGame()
	{
		// Holds the sprites lock so that saving does not overlap a draw frame.
		synchronized (sprites)
		{
			// round finished ?
			if (allPlayersHome())
			{
				// A finished round awards coins and clears the save. Otherwise the profile and the
				// game are stored for a later resume.
				exitToTitle();
			}
			else
			{
				GameStore.savePanel(activity, settings);
				GameStore.saveGame(activity, gameState.mode, gameState);
			}
		}
	}

	/**
	 * Only player index 0 with seat 0 finished earns coins: rankBonus of its place plus
	 * gameState.turn. First place with turn 3 gives 4 + 3 = 7. The saved game is cleared in every
	 * case.
	 */
	public final void exitToTitle()
	{
		if (playerIndex == 0 && playerDone[0])
		{
			// The history index is the place. A seat missing from history gives -1, which earns a
			// rank bonus of 0.
			int placing = gameState.history.indexOf(String.valueOf(0));
			int bonusCoins = rankBonus(placing) + gameState.turn;
			GameStore.addBonus(activity, bonusCoins);
		}
		// Saving null for this mode removes the stored game for every caller.
		GameStore.saveGame(activity, gameState.mode, null);
	}

	public final Bitmap getTopStrip()
	{
		return topStrip;
	}

	public final Bitmap getBottomStrip()
	{
		return bottomStrip;
	}

	public final Bitmap getLeftStrip()
	{
		return leftStrip;
	}

	public final Bitmap getRightStrip()
	{
		return rightStrip;
	}

	/**
	 * Synchronized on this board object, not on sprites. Dispatches by source: ufo, dice, piece or
	 * sparkle.
	 */
	@Override
	public final synchronized void onMoveEnd(Object instance)
	{
		if (listener != null && (instance instanceof DiceSprite || instance instanceof PlayerPiece))
		{
			// Only dice and piece events reach the outer listener, and lastTouched is updated
			// first.
			lastTouched = instance instanceof Piece ? (Piece) instance : null;

			listener.onMoveEnd(instance);
		}

		if (instance == ufo)
		{
			// In ufo state 4 the targets are the distinct cells of the current seat's pieces that
			// are no longer on their base cell.
			if (ufo.getState() == 4)
			{
				Vector targets = new Vector();

				for (int i = 0; i < pieces[gameState.playerCount].length; i++)
				{
					PlayerPiece piece = pieces[gameState.playerCount][i];

					if (piece.getPathIndex() != piece.getStartIndex())
					{
						PieceRing cell = piece.getCurrentCell();

						// Pieces sharing a cell produce a single target.
						if (!targets.contains(cell))
						{
							targets.add(cell);
						}
					}
				}

				if (targets.size() > 0)
				{
					AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_UFO_TARGET);

					ufo.addMovers(targets);
				}
				else
				{
					// With nothing to hit, the dice shrinks after a delay of 30, which ends the
					// roll.
					dice.startShrink(30);
				}
			}
			else if (ufo.getState() == 3)
			{
				// Ufo state 3 shrinks the dice at once.
				dice.startShrink(0);
			}
		}
		else if (instance == dice)
		{
			// Dice state 3 is a finished spin: the face is recorded and the movable pieces are
			// evaluated.
			if (dice.getState() == 3)
			{
				int frame = dice.getFrame();

				gameState.selectedToken = frame;

				gameState.events.add(Integer.valueOf(frame));

				// Only the last three faces are kept. Events [5, 5, 2] followed by a new 5 become
				// [5, 2, 5].
				if (gameState.events.size() > 3)
				{
					gameState.events.remove(0);
				}

				onDiceRolled();
			}
			else if (dice.getState() == 2)
			{
				// save stuff
				saveState();

				// Clears the pending roll, so a save made now resumes without replaying a roll.
				gameState.selectedToken = -1;

				// After a ufo stage 3 turn the face history is cleared and the stage moves on.
				if (ufo.getStage() == 3)
				{
					gameState.events.clear();
					ufo.updateStage();
				}

				// pass the turn unless a six was rolled by a player still in the game
				if (gameState.events.size() == 0 || ((Integer) gameState.events.lastElement()).intValue() != 5
						|| (((Integer) gameState.events.lastElement()).intValue() == 5 && allPiecesHome(pieces[gameState.playerCount])))
				{
					// The turn passes unless the last face was a six and the seat still has
					// unfinished pieces. A passed turn clears the face history.
					gameState.playerCount = nextPlayer();
					gameState.events.clear();
				}

				// A finished seat gets no new dice.
				if (!allPiecesHome(pieces[gameState.playerCount]))
				{
					dice.startGrow(5);
				}
			}
			else if (dice.getState() == 1 && gameState.settings.playerTypes[gameState.playerCount] == 0)
			{
				// Dice state 1 lets a type 0 seat choose its move once the dice settles.
				MoveSelector.chooseMove(this);
			}
		}
		else if (instance instanceof PlayerPiece)
		{
			int state = ((PlayerPiece) instance).getState();

			// Piece states 1 and 5 are the two end states that finish the roll.
			if (state == 1 || state == 5)
			{
				// determine if it's bonus time
				if (state == 1 && gameState.settings.playerTypes[gameState.playerCount] == 1 && playerIndex == 0)
				{
					// The bonus is read only for a type 1 seat on player index 0 in state 1, and
					// it adds to gameState.turn, which exitToTitle turns into coins.
					int bonus = ((PlayerPiece) instance).takeBonusCount();
					gameState.turn += bonus;

					int hiddenId = ((PlayerPiece) instance).takePendingCapturedPid();
					// A pending captured id of -1 means there is nothing to reveal, and any other
					// value posts the hidden token dialog.
					if (hiddenId != -1)
					{
						handler.post(new HiddenTokenDialogThread(this));
					}
				}

				// A seat that has just finished keeps the dice. Sparkle 6 shrinks it when the
				// closing series ends.
				if (!playerDone[gameState.playerCount])
				{
					dice.startShrink(0);
				}
			}
		}
		else if (instance instanceof Sparkle)
		{
			Sparkle sparkle = (Sparkle) instance;

			// Ending sparkle 6 also releases movesHeld, so the queue resumes.
			if (sparkle == animators[6])
			{
				dice.startShrink(0);
				movesHeld = false;
			}

			// When the closing series ends and every type-1 seat is done, input is locked. Player
			// index 0 opens the ammo dialog; other indices show the multiplayer results.
			if (sparkle == animators[6] && sparkle.getSlot() == 2 && gameState.settings.playerTypes[sparkle.getOwner().getPlayerId()] != 2 && allHumansHome())
			{
				// Setting this also sets movesHeld, so the board freezes until
				// setInputLocked(false).
				setInputLocked(true);

				if (playerIndex == 0)
				{
					handler.post(new AmmoDialogThread(this));
				}
				else
				{
					handler.post(new StateUpdateThread(this));
				}
			}
		}
	}

	@Override
	public final void onMoveStart(Object instance)
	{
		// Mirrors onMoveEnd: only dice and piece starts are forwarded, and lastTouched is updated
		// first.
		if (listener != null && (instance instanceof DiceSprite || instance instanceof PlayerPiece))
		{
			lastTouched = instance instanceof Piece ? (Piece) instance : null;

			listener.onMoveStart(instance);
		}

		if (instance instanceof UfoSprite)
		{
			// The ufo sound plays only when the ufo starts in state 4.
			if (ufo.getState() == 4)
			{
				AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.ufoSound);
			}
		}
		else if (instance instanceof DiceSprite)
		{
			AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_ROLL);
		}
		else if (instance instanceof PlayerPiece)
		{
			int state = ((PlayerPiece) instance).getState();

			// Any piece starting to move clears the selection and spotlights, so no stale choice
			// remains during the move.
			if (state == 1 || state == 5)
			{
				// selectable are unselected
				collectSelectable(true);

				// State 5 starts the home burst on the path's last cell, the goal.
				if (state == 5)
				{
					PieceRing home = (PieceRing) ((PlayerPiece) instance).getPath().lastElement();

					// Sparkle duration grows with the frame rate and is never below 30. 60 frames per
					// second give 30 * 60 / 40 = 45.
					int duration = Math.max(30, (int) (30.0f * AppResources.framesPerSecond / 40.0f));

					// The last argument, 0, begins the chain that onMoveStart continues below.
					animators[0].configure(600, 40, duration, (long) (Math.random() * 10000), 0);
					animators[0].launch(1, (PlayerPiece) instance, 10, home.getOffsetX(), home.getOffsetY());
				}
			}
		}
		else if (instance instanceof Sparkle)
		{
			Sparkle sparkle = (Sparkle) instance;

			// Slot 1 is used by the home burst and the home-stretch chain.
			if (sparkle.getSlot() == 1)
			{
				AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_SPARKLE);

				// Only the first burst checks whether the seat is done. The chained sparkles reuse
				// the stored flag.
				if (sparkle == animators[0])
				{
					AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_HOME);

					// check if all of the player's pieces are home
					boolean b = true;

					// b ends true only if all four pieces report nonzero captures, and the loop
					// stops at the first unfinished piece.
					for (int i = 0; i < 4; i++)
					{
						if (b && pieces[sparkle.getOwner().getPlayerId()][i].getCaptures() > 0)
						{
							b = true;
						}
						else
						{
							b = false;
						}

						if (!b) break;
					}

					// The flag stays set for the rest of the game, and allHumansHome and onMoveEnd
					// read it later.
					playerDone[sparkle.getOwner().getPlayerId()] = b;

					// movesHeld is set only when a type-1 seat has just finished, which holds the
					// move queue.
					movesHeld = gameState.settings.playerTypes[sparkle.getOwner().getPlayerId()] == 1 && b;
				}

				if (playerDone[sparkle.getOwner().getPlayerId()])
				{
					int duration = Math.max(30, (int) (30.0f * AppResources.framesPerSecond / 40.0f));

					// While the lifetime is below 5, the chain launches animators[lifetime + 1]
					// one cell further back. With 61 cells, next 1 lands on cell 59 and next 5 on
					// cell 55.
					if (sparkle.getLifetime() < 5)
					{
						int next = sparkle.getLifetime() + 1;
						PieceRing home = (PieceRing) sparkle.getOwner().getPath().elementAt(sparkle.getOwner().getPath().size() - next - 1);

						animators[next].configure(600, 40, duration, (long) (Math.random() * 10000), next);
						animators[next].launch(1, sparkle.getOwner(), 10, home.getOffsetX(), home.getOffsetY());
					}
					else
					{
						// prepare packets of sparkles in series thru the path
						Vector home = sparkle.getOwner().getPath();
						// After the fifth step, sparkles 6 to 10 launch in slot 2 on path cells 0
						// to 4, the base cells and the start cell.
						int j = 0;

						for (int i = 6; i < animators.length; i++)
						{
							animators[i].configure(600, 20, duration, (long) (Math.random() * 10000), 0);
							animators[i].launch(2, sparkle.getOwner(), 20, ((PieceRing) home.elementAt(j)).getOffsetX(), ((PieceRing) home.elementAt(j)).getOffsetY());
							j++;
						}
					}
				}
			}
			else if (sparkle.getSlot() == 2 && sparkle == animators[6])
			{
				AppResources.SoundPlayer.playSound(AppResources.SoundPlayer.SOUND_SPARKLE);

				// memorize finish order
				String pid = String.valueOf(sparkle.getOwner().getPlayerId());

				// History records each seat once and never exceeds four entries. Its size after
				// adding gives the medal index, so the first finisher gets medals[0].
				if (!gameState.history.contains(pid) && gameState.history.size() < 4)
				{
					gameState.history.add(pid);

					int idx = gameState.history.size() - 1;

					// The medal appears at the seat's start cell after a delay of 15.
					medals[idx].setPosition(((PieceRing) sparkle.getOwner().getPath().elementAt(4)).getOffsetX(), ((PieceRing) sparkle.getOwner().getPath().elementAt(4)).getOffsetY());
					medals[idx].startWithDelay(15);
				}
			}
		}
	}
}
