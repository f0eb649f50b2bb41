/*
 * Runs the game setup screen as a column of canvas-drawn widgets that draw() updates and paints
 * each frame. Touch callbacks feed it: recordTouch() and onDragEnd() turn quick releases into a
 * fling that draw() decays, and onDragEnd() routes taps to the current state's widgets. setTurn()
 * only records a target state; the next draw() with no slide running switches displayedState, lays
 * out its widgets, and moves currentState to it after animSteps frames. moveTo() places the
 * displayed state's widgets in one or two columns, and getHeight() measures that layout to decide
 * on the scroll shadow.
 */
package com.hk.quaralia.android.games.ludo.board2;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.LudoTitleActivity;
import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.billing.PurchaseCallback;
import com.hk.quaralia.android.games.ludo.billing.data.GameAction;
import com.hk.quaralia.android.games.ludo.billing.data.GameEvent;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.ui.panel2.AiLevelPanel;
import com.hk.quaralia.android.games.ludo.ui.panel2.ConnectionStatusView;
import com.hk.quaralia.android.games.ludo.ui.panel2.PlayerListView;
import com.hk.quaralia.android.games.ludo.ui.panel2.TakeOffSelectorView;
import com.hk.quaralia.android.games.ludo.ui.panel2.ThemePagerPanel;
import com.hk.quaralia.android.games.ludo.theme.picker.BoardWidget;
import com.hk.quaralia.android.games.ludo.theme.picker.PillButton;
import com.hk.quaralia.android.games.ludo.theme.picker.TokenCollectionView;
import com.hk.quaralia.android.games.ludo.board.widget.ShopPanel;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

/**
 * Holds the setup screen's widgets in one scrolling column. Each widget belongs to a state via
 * getSection(), and a state change slides the old widgets out and the new ones in.
 */
public final class GamePanel implements PurchaseCallback, Board {
	private LudoTitleActivity activity;
	private Paint paint;
	/**
	 * displayedState is the state laid out and sliding in, currentState the one fully shown; they
	 * differ only during a slide. animStep counts slide frames up to animSteps, swipeOffset is the
	 * remaining fling distance, savedY keeps state 0's scroll while another state shows, and
	 * moveDistance, set in resize(), is how far a slide travels.
	 */
	private int displayedState, animStep, animSteps, swipeOffset, savedY,
			fadeAlpha, moveDistance;
	private long lastTouchTime;
	/**
	 * offsetX and offsetY are the column origin last passed to moveTo(); targetState is the state
	 * requested by setTurn() and applied in draw().
	 */
	private int offsetX, offsetY, targetState, currentState;
	/**
	 * scoreActive caches connectionStatus.isSelectable() so draw() notices when it flips.
	 */
	private boolean swipeUp, scoreActive;
	/**
	 * Recent touch values from recordTouch(), at most six, averaged by onDragEnd() to detect a
	 * fling.
	 */
	private Vector touchSamples;

	private PlayerListView playerList;
	private AiLevelPanel aiLevelPanel;
	private ShopPanel boardRules;
	private TakeOffSelectorView takeOffSelector;
	private ThemePagerPanel themePager;
	private PillButton[] startButtons;
	private ConnectionStatusView connectionStatus;
	private TokenCollectionView tokenPanel;

	private Vector components;
	/**
	 * pressed is true from onPress() to onDragEnd() and holds the shadow fade; needsLayout is set
	 * by setTurn() and cleared once draw() has handled it.
	 */
	private boolean pressed, needsLayout;
	Dialog confirmDialog;

	@Override
	public final void recordTouch(int touchDelta) {
		// Dropping the oldest before adding keeps at most six samples; lastTouchTime lets
		// onDragEnd() tell whether the finger was still moving at release.
		long currentTime = System.currentTimeMillis();
		if (touchSamples.size() > 5) {
			touchSamples.remove(0);
		}
		touchSamples.add(Integer.valueOf(touchDelta));
		lastTouchTime = currentTime;
	}

	@Override
	public final void onStateLoaded(int statusCode) {
	}

	@Override
	public final boolean setTurn(int right) {
		boolean styleChanged = false;
		if (targetState != right) {
			needsLayout = true;
			styleChanged = true;
			targetState = right;
		}
		return styleChanged;
	}

	@Override
	public final void onInventoryQueried(GameEvent invEvent, GameAction action) {
	}

	@Override
	public final void onPurchaseConsumed(GameAction action, GameEvent purchase) {
	}

	/**
	 * AppResources density and typeface must be ready first; every widget shares one paint and is
	 * sized from the player list's width.
	 */
	public GamePanel(LudoTitleActivity titleActivity, Handler handler) {
		displayedState = 0;
		animStep = 0;
		animSteps = 5;
		playerList = null;
		aiLevelPanel = null;
		boardRules = null;
		takeOffSelector = null;
		themePager = null;
		// Two START buttons, one at each end of the list. Both are enabled only while the
		// connection status is not selectable.
		startButtons = new PillButton[2];
		connectionStatus = null;
		tokenPanel = null;
		components = new Vector();
		pressed = false;
		touchSamples = new Vector();
		needsLayout = false;
		activity = titleActivity;
		int padding = (int) (20F * AppResources.DENSITY_SCALE);
		offsetX = 0;
		offsetY = 0;
		paint = new Paint();
		paint.setTypeface(AppResources.typeface);
		paint.setAntiAlias(true);
		paint.setTextAlign(android.graphics.Paint.Align.CENTER);
		paint.setStrokeWidth(4F * AppResources.DENSITY_SCALE);
		paint.setTextSize(36F * AppResources.DENSITY_SCALE);
		// Only while the shared wood shader is null is the paint set to a light fill and passed to
		// loadBitmap; draw() uses WoodShader without a check.
		if (AppResources.WoodShader == null) {
			paint.setStyle(android.graphics.Paint.Style.FILL);
			paint.setColor(0xffe0e0e0);
			AppResources.loadBitmap(titleActivity, paint);
		}
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(30F * AppResources.DENSITY_SCALE);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);
		float cornerRadius = 15.5F * AppResources.DENSITY_SCALE;
		playerList = new PlayerListView(titleActivity, handler,
				(int) cornerRadius, (int) (20F * AppResources.DENSITY_SCALE),
				padding, paint);
		int width = playerList.getWidth();
		aiLevelPanel = new AiLevelPanel(width, (int) cornerRadius, paint);
		takeOffSelector = new TakeOffSelectorView(width, (int) cornerRadius, paint);
		themePager = new ThemePagerPanel(titleActivity, width,
				(int) cornerRadius, paint, textPaint);
		connectionStatus = new ConnectionStatusView(titleActivity, width,
				(int) cornerRadius, paint, textPaint);
		scoreActive = connectionStatus.isSelectable();
		for (int i = 0; i < startButtons.length; i++) {
			startButtons[i] = new PillButton(false, "START>>", -1, 0xff4b83b4,
					width, (int) cornerRadius, paint);
			startButtons[i].setEnabled2(!scoreActive);
		}
		tokenPanel = new TokenCollectionView(titleActivity, width,
				(int) cornerRadius, paint);
		// Insertion order is the on-screen order that moveTo() and getHeight() rely on.
		components.add(startButtons[0]);
		components.add(connectionStatus);
		components.add(playerList);
		components.add(themePager);
		components.add(aiLevelPanel);
		components.add(takeOffSelector);
		components.add(tokenPanel);
		components.add(startButtons[1]);
		// Shown by onDragEnd() when every seat is type 2; the cancel button is hidden, leaving OK,
		// which only dismisses.
		confirmDialog = new Dialog(titleActivity, R.style.Theme_SlideInDialog);
		LinearLayout confirmLayout = (LinearLayout) ((LayoutInflater) titleActivity
				.getSystemService("layout_inflater")).inflate(
				R.layout.confirm_dialog, null);
		confirmDialog.setContentView(confirmLayout);
		TextView confirmText = (TextView) confirmLayout
				.findViewById(R.id.txt_question);
		confirmText.setTypeface(AppResources.typeface);
		confirmText.setTextSize(20F);
		confirmText.setTextColor(0xffffffff);
		confirmText.setText("Please select at least one player to start a game!");
		Button buttonOk = (Button) confirmLayout.findViewById(R.id.btn_ok);
		buttonOk.setText("OK");
		buttonOk.setOnClickListener(new DismissClickListener(this));
		((Button) confirmDialog.findViewById(R.id.btn_cancel))
				.setVisibility(View.GONE);
	}

	private boolean isSwiping() {
		return swipeOffset > 0;
	}

	@Override
	public final void draw(Canvas canvas) {

		boolean sizeChanged = false;
		// With the list enabled, the resolving flag set, session status 4 and the unlock flag on,
		// the player list is laid out again and the column reflowed at the same offset.
		if (!playerList.isDisabled() && GamesManager.resolving
				&& AppResources.GameSession.status == 4
				&& AppResources.UNLOCKED) {
			playerList.relayout();
			sizeChanged = true;
		}
		// When selectability flips, both START buttons are enabled or disabled to match and the
		// column is laid out again.
		if (scoreActive != connectionStatus.isSelectable()) {
			scoreActive = connectionStatus.isSelectable();
			for (int j = 0; j < startButtons.length; j++) {
				startButtons[j].setEnabled2(!scoreActive);
			}
			sizeChanged = true;
		}
		if (sizeChanged) {
			moveTo(offsetX, offsetY);
		}
		// Translating the wood shader by offsetY makes the background texture scroll with the
		// list.
		AppResources.RotateMatrix.reset();
		AppResources.RotateMatrix.postTranslate(0F, offsetY);
		AppResources.WoodShader.setLocalMatrix(AppResources.RotateMatrix);
		// A requested switch starts only between slides; if the target already equals the
		// displayed state, needsLayout is simply cleared.
		if (needsLayout && !isMoving()) {

			if (targetState != displayedState
					&& displayedState == currentState) {
				reset();
				// Leaving state 0 stores its scroll offset, which the else branch below restores
				// on return.
				if (currentState == 0) {
					savedY = offsetY;
				}
				displayedState = targetState;
				for (int k = 0; k < components.size(); k++) {

					if (displayedState != ((BoardWidget) components
							.elementAt(k)).getSection()) {
						continue;
					}
					((BoardWidget) components.elementAt(k)).setHighlighted(true);

				}

				// State 5 takes the token panel's current y as the new origin, other non-zero
				// states start 40dp down, and state 0 goes back to savedY.
				if (displayedState != 0) {
					if (displayedState == 5)
						offsetY = tokenPanel.getY();
					else
						offsetY = (int) (40F * AppResources.DENSITY_SCALE);
					moveTo(offsetX, offsetY);
				} else {
					moveTo(offsetX, savedY);
				}
				// Each widget's x is saved in its tag as the rest position that slide offsets are
				// measured from.
				for (int l = 0; l < components.size(); l++) {
					((BoardWidget) components.elementAt(l))
							.setTag(Integer
									.valueOf(((BoardWidget) components
											.elementAt(l)).getX()));
				}
			}
			needsLayout = false;
		}
		int animLeft = 0;
		int animRight = 0;
		boolean animDone = false;
		// Slide example: with moveDistance 500 and animSteps 5, frame 2 gives animOffset 200, so
		// when leaving state 0 outgoing widgets sit 200 left of their rest x and incoming ones 300
		// right of it; returning to state 0 mirrors this. On frame 5 currentState catches up
		// first, so the loop puts every widget at its rest x.
		if (currentState != displayedState) {
			animStep++;
			int animOffset = 0;
			if (animStep == animSteps) {
				animLeft = currentState;
				animRight = displayedState;
				currentState = displayedState;
				animStep = 0;
				animDone = true;
			} else {
				animOffset = moveDistance * animStep / animSteps;
			}
			for (int i1 = 0; i1 < components.size(); i1++) {
				BoardWidget component = (BoardWidget) components.elementAt(i1);

				if (component.isSelectable()) {
					if (currentState != displayedState) {
						if (component.getSection() == currentState) {
							if (displayedState == 0) {
								component.moveTo(
										((Integer) component.getTag())
												.intValue() + animOffset,
										component.getY());
							} else {
								component.moveTo(
										((Integer) component.getTag())
												.intValue() - animOffset,
										component.getY());
							}
						} else if (component.getSection() == displayedState) {
							if (displayedState != 0) {
								component.moveTo(
										((Integer) component.getTag())
												.intValue()
												+ (moveDistance - animOffset),
										component.getY());
							} else {
								component.moveTo(
										((Integer) component.getTag())
												.intValue()
												- (moveDistance - animOffset),
										component.getY());
							}
						}
					} else {
						component.moveTo(
								((Integer) component.getTag()).intValue(),
								component.getY());
					}
				}
			}

		}
		// Only the outgoing and incoming states are drawn; when idle both equal currentState.
		for (int j1 = 0; j1 < components.size(); j1++) {
			BoardWidget component1 = (BoardWidget) components.elementAt(j1);
			if (!component1.isSelectable()) {
				continue;
			}
			if (component1.getSection() == currentState
					|| component1.getSection() == displayedState) {
				component1.draw2(canvas);
			}
		}

		// The scroll shadow shows only between slides and when content is over 100dp taller than
		// the canvas. fadeAlpha climbs 8 per frame, held while pressed or flinging; from onPress's
		// -128 it takes 16 frames to reach 0, and negatives are drawn as 0.
		if (currentState == displayedState) {
			int shadowHeight = getHeight();
			if (shadowHeight > canvas.getHeight() + 100F
					* AppResources.DENSITY_SCALE) {
				if (fadeAlpha < 255) {
					int delta = 8;
					if (pressed || isSwiping()) {
						delta = 0;
					}
					fadeAlpha += delta;
				}
				AppResources.drawShadow(canvas, offsetY, shadowHeight,
						offsetX + playerList.getWidth(), paint,
						Math.max(0, fadeAlpha));
				paint.setAlpha(255);
			}
		}

		// After a slide, the state that left loses its highlight and the state that arrived clears
		// its touch state.
		if (animDone) {
			for (int k1 = 0; k1 < components.size(); k1++) {
				int comp = ((BoardWidget) components.elementAt(k1)).getSection();
				if (animLeft == comp) {
					((BoardWidget) components.elementAt(k1))
							.setHighlighted(false);
				} else {
					if (animRight == comp) {
						((BoardWidget) components.elementAt(k1)).clearTouch();
					}
				}
			}
		}

		// Let a fling keep scrolling while it slows down
		if (swipeOffset > 0) {
			// Example: 400 becomes 350, then 307, shrinking by an eighth with a floor of 2, and
			// each frame scrolls by what remains.
			swipeOffset -= Math.max(2, swipeOffset / 8);

			moveTo(offsetX, offsetY + (swipeUp ? swipeOffset
					: -swipeOffset));
		}
	}

	@Override
	public final void onRequestFinished() {
	}

	@Override
	public final boolean isMoving() {
		return displayedState != currentState;
	}

	@Override
	public final int getHeight() {
		int height = 0;
		int columnWidth = 0;
		for (int i = 0; i < components.size(); i++) {
			BoardWidget listable = (BoardWidget) components.elementAt(i);
			if (listable.isSelectable()
					&& listable.getSection() == displayedState) {
				// Half-width widgets share a row with the one before them
				if (columnWidth == 0 || columnWidth >= 2
						|| listable.getColumnSpan() >= 2) {
					height += (int) (30F * AppResources.DENSITY_SCALE);
					height += listable.getHeight3();
					columnWidth = 0;
				}
				columnWidth += listable.getColumnSpan();
			}
		}

		if (height > 0) {
			height -= (int) (30F * AppResources.DENSITY_SCALE);
		}
		return height;
	}

	@Override
	public final int getPanelWidth() {
		return playerList.getWidth();
	}

	@Override
	public final void reset() {
		swipeOffset = 0;
		touchSamples.clear();
	}

	@Override
	public final int getCurrent() {
		return currentState;
	}

	@Override
	public final int getLeft() {
		return offsetX;
	}

	@Override
	public final int getTop() {
		return offsetY;
	}

	@Override
	public final void moveTo(int x, int y) {
		int gap = (int) (30F * AppResources.DENSITY_SCALE);
		int columnWidth = 0;
		int currentY = 0;
		for (int i = 0; i < components.size(); i++) {
			BoardWidget component = (BoardWidget) components.elementAt(i);
			if (!component.isSelectable()
					|| component.getSection() != displayedState) {
				continue;
			}
			columnWidth += component.getColumnSpan();
			if (columnWidth < 2) {
				component.moveTo(x, y + currentY);
				continue;
			}
			int columnX = x;
			if (component.getColumnSpan() == 1) {
				columnX += playerList.getWidth()
						/ 2
						+ (int) (15F * AppResources.DENSITY_SCALE);
			}
			component.moveTo(columnX, y + currentY);
			currentY += ((BoardWidget) components.elementAt(i)).getHeight3() + gap;
			columnWidth = 0;
		}

		// Recorded as the origin used by draw(), getLeft(), getTop() and the fling.
		offsetX = x;
		offsetY = y;
	}

	@Override
	public final void onPress(int x, int y) {
		pressed = true;
		fadeAlpha = -128;
		if (x != 0 && y != 0) {
			if (isSwiping()) {
				reset();
				return;
			}
			reset();
		}
		// The touch point goes only to widgets of the current state.
		for (int l = 0; l < components.size(); l++) {
			if (((BoardWidget) components.elementAt(l)).getSection() != currentState) {
				continue;
			}
			((BoardWidget) components.elementAt(l)).setTouchPoint(x,
					y);
		}
	}

	@Override
	public final boolean onDragEnd(int x, int y) {
		pressed = false;
		// A release right after recent moves starts a fling
		if (touchSamples.size() > 0
				&& System.currentTimeMillis() - lastTouchTime <= 30L) {
			int touchTotal = 0;
			for (int i = 0; i < touchSamples.size(); i++) {
				touchTotal = touchTotal
						+ ((Integer) touchSamples.elementAt(i)).intValue();
			}

			int avgTouch = touchTotal / touchSamples.size();
			float deltaY = Math.abs(y - avgTouch);
			if (deltaY > 20F * AppResources.DENSITY_SCALE) {
				swipeOffset = (int) (Math.min(deltaY, 250F
						* AppResources.DENSITY_SCALE) * AppResources.DENSITY_SCALE);
				swipeUp = y > avgTouch;
			}
		} else {
			// A release over 30ms after the last sample, or with none, stops any fling and clears
			// the samples.
			reset();
		}
		if (currentState == 0) {
			boolean anySelected = false;
			for (int i = 0; i < 4; i++) {
				if (playerList.onTap(x, y)) {
					int selectedPlayer = playerList.getSelectedIndex();
					if (selectedPlayer != -1) {
						int type = playerList.getPlayer(selectedPlayer).getSelectedSlot();
						// A tapped player with a type opens the token picker (state 5). Type 4
						// uses the player's own slot; other types are looked up in PlayerSlot.tokens.
						if (type != -1) {
							setTurn(5);
							int slot = type != 4 ? AppResources.PlayerSlot.tokens[selectedPlayer][type]
									: playerList.getPlayer(selectedPlayer)
											.getCommonToken();
							tokenPanel.configure(selectedPlayer, type, slot,
									(int) (40F * AppResources.DENSITY_SCALE));
							return true;
						}
					}
					AppResources.PlayerSlot.playerTypes[i] = playerList
							.getPlayerType(i);

					return true;
				}
			}

			// The || chain stops at the first widget that takes the tap.
			if (connectionStatus.onTap(x, y) || takeOffSelector.onTap(x, y)
					|| aiLevelPanel.onTouchUp(x, y) || themePager.onTouchUp(x, y)) {
				return true;
			}
			if (startButtons[0].isTapped(x, y)
					|| startButtons[1].isTapped(x, y)) {
				// Starting needs at least one seat whose type is not 2 (off); otherwise the dialog asks
				// for a player.
				for (int j = 0; j < 4; j++) {
					if (playerList.getPlayerType(j) != 2) {
						anySelected = true;
						break;
					}
				}

				if (anySelected) {
					activity.prepareTokenTheme(false);
				} else {
					confirmDialog.show();
				}
			}

		} else if (currentState == 5) {
			// Picking a token in state 5 returns to state 0; setTurn()'s true result makes
			// resetSeats run only once per switch.
			if (tokenPanel.onTap(x, y)) {
				if (tokenPanel.getPickedId() != -1
						&& setTurn(0)) {
					playerList.resetSeats(tokenPanel.getPid());
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final void resize(int width, int height) {
		// A slide moves widgets one full view width; every widget is resized, hidden states too.
		moveDistance = width;
		for (int i = 0; i < components.size(); i++) {
			((BoardWidget) components.elementAt(i)).setSize(
					width, height);
		}

	}

	@Override
	public final void setAnimated(boolean animated) {
		// When false, names of seats whose stored type is 0 are cleared before every widget gets
		// the flag.
		if (!animated) {
			for (int i = 0; i < AppResources.PlayerSlot.playerTypes.length; i++) {
				if (AppResources.PlayerSlot.playerTypes[i] == 0) {
					AppResources.PlayerSlot.playerNames[i] = "";
				}
			}
		}
		for (int j = 0; j < components.size(); j++) {
			((BoardWidget) components.elementAt(j))
					.setSelectedState(animated);
		}
	}

}
