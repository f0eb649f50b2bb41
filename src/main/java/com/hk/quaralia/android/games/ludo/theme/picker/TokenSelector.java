/*
 * Draws one player's setup controls on a Canvas and turns taps on them into dialogs. The controls
 * are a name box, a color box, a three-label TabStrip, and token slots shown either as one
 * combined slot or as four per-slot cells plus a combined cell, laid out in a row when hasArrow is
 * set and beside the name box otherwise. Player data is read from the static
 * AppResources.PlayerSlot arrays indexed by pid: names, color index, type and token ids. Each slot
 * has an originalBitmaps entry loaded in the player's color, and tokenBitmaps either aliases it or
 * holds a greyed copy while the third tab is selected; commitBitmaps and refreshBitmaps keep both
 * arrays in step and recycle what is dropped. The token dialog is filled page by page by
 * showTokenPage, which queues cells to an ImageLoaderThread whose results return through
 * onBitmapLoaded. Callers call setTouchPoint before handleTouchUp and call draw each frame.
 */
package com.hk.quaralia.android.games.ludo.theme.picker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hk.quaralia.android.games.ludo.R;
import com.hk.quaralia.android.games.ludo.board.GameBoardView;
import com.hk.quaralia.android.games.ludo.services.GamesManager;
import com.hk.quaralia.android.games.ludo.model.Achievement;
import com.hk.quaralia.android.games.ludo.model.AchievementTracker;
import com.hk.quaralia.android.games.ludo.ui.panel2.PlayerListView;
import com.hk.quaralia.android.games.ludo.util.AppResources;
import com.hk.quaralia.android.games.ludo.util.BitmapCallback;
import com.hk.quaralia.android.games.ludo.util.ImageLoaderThread;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Receives loaded token images as the BitmapCallback passed to each ImageLoaderThread it creates
 * in showTokenPage.
 */
public final class TokenSelector implements BitmapCallback 
{
	/**
	 * STROKE and NAME_TEXT_SIZE are in dp and are multiplied by DENSITY_SCALE.
	 */
	private final static int STROKE = 4;
	private final static int NAME_TEXT_SIZE = 42;
	
	Context context;
	
	private Handler handler;
	/**
	 * Slot chosen by the last touch: -1 for none, 0 to 3 for one token slot, 4 for the combined
	 * cell that stands for all four slots; commitBitmaps treats any value of 4 or more as all
	 * slots.
	 */
	int selectedSlot;
	
	private Paint paint; private TextPaint textPaint;
	/**
	 * Grey fill used for slots and the color box while the third tab is selected, and for the name
	 * box whenever the second tab is not selected.
	 */
	private int accentColor;
	
	/**
	 * Chooses the layout family: with the arrow, all slots sit in one horizontal row and no name
	 * or color box is drawn or tappable; without it, the slots form a grid beside the name box and
	 * tab strip.
	 */
	private boolean hasArrow;
	private int x, y;
	/**
	 * Point recorded by setTouchPoint; handleTouchUp counts a tap on a region only when both this
	 * point and the release point fall inside it.
	 */
	private int touchDownX, touchDownY;

	private Path				arrowPath	= new Path();
	/**
	 * Entries 0 to 3 of slotRects and slotPaths are the per-slot cells and entry 4 is the combined
	 * cell; layoutSlots replaces these placeholder objects before anything reads them.
	 */
	private RectF				arrowRect	= new RectF(),
								slotRects[] = new RectF[5], cornerRect = new RectF(), gridRect = new RectF(),
								nameRect = new RectF(), colorRect = new RectF();
	private Path				slotPaths[] = new Path[5], cornerPath = new Path(), gridPath = new Path(),
								namePath = new Path(), colorPath = new Path();
	
	int pid;
	String defaultName, displayName;
	
	/**
	 * Static, so one pair of lock icons is shared by every instance; the constructor loads them
	 * only while they are null, and release clears them for all instances.
	 */
	static Bitmap lockIcon = null, lockIconLast = null;
	Bitmap selectedBitmap;
	/**
	 * Plain color squares rebuilt each time the color dialog opens, one per column.
	 */
	Bitmap swatches[] = new Bitmap[4];	
	
	/**
	 * originalBitmaps holds the bitmap loaded for each slot; tokenBitmaps is what drawSlots paints
	 * and is either the same objects or disabled copies. In the compact layout all four entries of
	 * each array may point to one bitmap, so recycling code checks for sharing or isRecycled
	 * first.
	 */
	private Bitmap tokenBitmaps[] = new Bitmap[4], originalBitmaps[] = new Bitmap[4];	
	/**
	 * Maps a token cell's layout View to the Bitmap loaded for it, filled by onBitmapLoaded and
	 * emptied by recycleCache when a new page is built.
	 */
	Hashtable pendingBitmaps = new Hashtable();
	/**
	 * Opacity applied to every fill and stroke; the badge backgrounds use it less 48.
	 */
	private int alpha = 255;
	/**
	 * Set by requestRedraw and consumed at the start of the next draw, so bitmaps are reloaded on
	 * the drawing path rather than inside the request.
	 */
	private boolean needsRefresh = false;
	PlayerListView listener = null;
	private float cornerRadius;
	
	/**
	 * Loader for the currently shown page of the token dialog; showTokenPage stops the old one and
	 * builds a new one for every page.
	 */
	ImageLoaderThread tokenGrid;
	
	/**
	 * True while the slots show one combined cell; starts true, the constructor may change it from
	 * the unlock flag, and leaveCompactLayout turns it off for good.
	 */
	private boolean compactLayout = true;
	Dialog tokenDialog, nameDialog, colorDialog;
	LayoutInflater inflater;
	
	LinearLayout tokenContainer, colorContainer;
	EditText nameInput;
	ImageView freeCheckbox, bonusCheckbox;
	private OnClickListener slotClickListener;
	
	/**
	 * showTokenPage uses pageIndex to pick which theme or which block of twelve hidden tokens to
	 * show, and compares it with pageCount to enable the previous and next buttons.
	 */
	int pageIndex = 0, pageCount;
	private TabStrip selectorPanel;
	/**
	 * True while tokenBitmaps holds disabled copies made by commitBitmaps rather than aliases of
	 * originalBitmaps, so those copies must be recycled separately before the arrays are aliased
	 * again.
	 */
	private boolean ownsCopies;
	
	/**
	 * Short form for player 0 in the arrow row layout with no list listener.
	 */
	public TokenSelector(Context context, Handler handler, String aiLabel, String humanLabel, String offLabel, 
		int x, int y) 
	{
		this(context, handler, aiLabel, humanLabel, offLabel, 0, x, y, true, null);
	}
	
	/**
	 * Builds paints, the shared lock icons, the token, name and color dialogs and the tab strip,
	 * then lays everything out; the tab strip and cornerRadius must exist before layoutSlots runs
	 * because it reads the strip's position and size and rounds every shape with that radius.
	 */
	public TokenSelector(Context context, Handler handler, String aiLabel, String humanLabel, String offLabel, 
		int pid, int x, int y, boolean hasArrow, PlayerListView listener) 
	{
		// The unlock flag can switch off the compact layout only while GamesManager.resolving is
		// set and the session status is 4; otherwise the field keeps its initial true.
		if (GamesManager.resolving && AppResources.GameSession.status == 4)
			compactLayout = !AppResources.UNLOCKED;
			
		this.context = context;
		this.handler = handler;
		
		paint = new Paint();
		paint.setStrokeWidth(STROKE * AppResources.DENSITY_SCALE);
		paint.setAntiAlias(true);		
		paint.setTypeface(AppResources.typeface);
		paint.setTextSize(NAME_TEXT_SIZE * AppResources.DENSITY_SCALE);
		textPaint = new TextPaint(paint);
		
		accentColor = 0xff88918c;
		this.x = x;
		this.y = y;
		
		this.hasArrow = hasArrow;
		this.listener = listener;
		this.pid = pid;
		// The label is one-based, so pid 0 yields "Player 1"; it is also the hint in the name
		// field.
		defaultName = "Player " + (pid + 1);
				
		if (lockIcon == null)
			lockIcon = AppResources.loadBitmap(context, "system/", 5, Color.DKGRAY, 0.80f * AppResources.DENSITY_SCALE);
		if (lockIconLast == null)
			lockIconLast = AppResources.loadBitmap(context, "system/", 9, Color.DKGRAY, 0.70f * AppResources.DENSITY_SCALE);		
				
		tokenDialog = new Dialog(context, R.style.Theme_CustomDialog);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout tokenLayout = (RelativeLayout)inflater.inflate(R.layout.token_select_dialog, null);			
		tokenDialog.setContentView(tokenLayout);
		tokenDialog.setCancelable(true);	
		tokenDialog.setOnCancelListener(new ClearSlotCancelListener(this));
		tokenDialog.setOnDismissListener(new DialogDismissCleanupListener(this));
		
		tokenContainer = (LinearLayout)tokenLayout.findViewById(R.id.layout_image_select);
		
		Button cancelButton = (Button)tokenDialog.findViewById(R.id.btn_cancel);			
		cancelButton.setOnClickListener(new DialogCancelButtonListener(this));
		
		Button prevButton = (Button)tokenDialog.findViewById(R.id.btn_prev);
		prevButton.setOnClickListener(new DecrementListener(this));
		
		Button nextButton = (Button)tokenDialog.findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new IncrementListener(this));
		
		slotClickListener = new ModeToggleListener(this);
		
		freeCheckbox = (ImageView)tokenDialog.findViewById(R.id.image_checkbox_free);
		// Both checkbox images are tinted with the home color picked through the player's
		// playerIndex mapping.
		freeCheckbox.setImageBitmap(AppResources.loadBitmap(context, "system/", 6, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[this.pid]], 0.65f * AppResources.DENSITY_SCALE));
		bonusCheckbox = (ImageView)tokenDialog.findViewById(R.id.image_checkbox_bonus);
		bonusCheckbox.setImageBitmap(AppResources.loadBitmap(context, "system/", 7, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[this.pid]], 0.65f * AppResources.DENSITY_SCALE)); 
		freeCheckbox.setOnClickListener(slotClickListener);
		bonusCheckbox.setOnClickListener(slotClickListener);
		
		// Running the listener once on the free checkbox puts the dialog in the state a tap on
		// that checkbox would leave.
		slotClickListener.onClick(freeCheckbox);
		
		LinearLayout pickerBlock = (LinearLayout)tokenLayout.findViewById(R.id.layout_picker_block);
		// View.setBackground only exists from API level 16, so older devices fall back to
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < 16)
			pickerBlock.setBackgroundDrawable(AppResources.DIALOG_BACKGROUND);
		else
			pickerBlock.setBackground(AppResources.DIALOG_BACKGROUND);

		WindowManager.LayoutParams params = tokenDialog.getWindow().getAttributes();
		params.dimAmount = 0.35f; // dim background to focus on dialog box
		tokenDialog.getWindow().setAttributes(params);
		
		nameDialog = new Dialog(context, R.style.Theme_SlideInDialog);
			
		LinearLayout nameLayout = (LinearLayout)inflater.inflate(R.layout.input_name_dialog, null);			
		nameInput = (EditText)nameLayout.findViewById(R.id.txt_name);	
		nameInput.setTypeface(AppResources.typeface);
		nameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nameInput.setHint(defaultName);
		nameDialog.setContentView(nameLayout);			
		nameDialog.setCancelable(true);
		
		cancelButton = (Button)nameDialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new PickerCancelListener(this));
		
		Button submitButton = (Button)nameDialog.findViewById(R.id.btn_ok);
		// The OK button carries the player id as its tag.
		submitButton.setTag(this.pid);
		submitButton.setOnClickListener(new TextConfirmListener(this));
					
		colorDialog = new Dialog(context, R.style.Theme_CustomDialog);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		RelativeLayout colorLayout = (RelativeLayout)inflater.inflate(R.layout.general_dialog, null);			
		colorDialog.setContentView(colorLayout);
		colorDialog.setCancelable(true);
		
		TextView caption = (TextView)colorDialog.findViewById(R.id.caption);
		caption.setTypeface(AppResources.typeface);
		caption.setText("PICK A COLOR");
		
		colorDialog.setOnCancelListener(new EmptyCancelListener(this));
		colorDialog.setOnDismissListener(new DismissCleanupListener(this));
		
		colorContainer = (LinearLayout)colorLayout.findViewById(R.id.layout_content);			
		
		cancelButton = (Button)colorDialog.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new ChoiceCancelListener(this));
		((Button)colorDialog.findViewById(R.id.btn_ok)).setVisibility(View.GONE);
					
		// The label order fixes the tab indices used throughout: 0 shows the robot name, 1 allows
		// name editing, 2 greys everything out. The strip starts on playerTypes[pid] and 75 dp
		// below y, and layoutSlots moves it afterwards.
		selectorPanel = new TabStrip(new String[] { aiLabel, humanLabel, offLabel },
			AppResources.PlayerSlot.playerTypes[pid], x, y + (int)(75 * AppResources.DENSITY_SCALE), (int)(10 * AppResources.DENSITY_SCALE));			
		
	  	cornerRadius = 15.5f * AppResources.DENSITY_SCALE;      	
	  	
		layoutSlots();
	}
	
	/**
	 * Loads token image index in the player's home color; the scale is 1 only for the large single
	 * slot of the compact layout without the arrow and 0.8 otherwise, so with DENSITY_SCALE 2 the
	 * factor is 2.0 or 1.6.
	 */
	final Bitmap loadTokenBitmap(int index)
	{
		float scale = (!hasArrow && compactLayout ? 1f : 0.8f);
		return AppResources.loadBitmap(context, index, 
			GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[pid]], 
			scale * AppResources.DENSITY_SCALE);
	}
	
	/**
	 * In the compact layout draws only cell 4, showing slot 0's bitmap, plus the arrow tab if any;
	 * otherwise draws all five cells, bitmaps in cells 0 to 3, a numbered corner badge on each and
	 * a four-quadrant overlay with numbers 1 to 4 on cell 4.
	 */
	private void drawSlots(Canvas g) 
	{
		paint.setAlpha(alpha);
		
		if (compactLayout)
		{
			paint.setStyle(Style.FILL);
			paint.setColor(selectorPanel.getSelectedIndex() == 2 ? accentColor : Color.WHITE);
			g.drawPath(slotPaths[4], paint);
			
			// Bitmaps recycled by refreshBitmaps or commitBitmaps are skipped because drawing a
			// recycled Bitmap throws.
			if (!tokenBitmaps[0].isRecycled())
				g.drawBitmap(tokenBitmaps[0], 
					slotRects[4].left + ((slotRects[4].width() - tokenBitmaps[0].getWidth()) / 2),
					slotRects[4].top + ((slotRects[4].height() - tokenBitmaps[0].getHeight()) / 2),
					paint);
					
			if (hasArrow)
			{
				paint.setColor(0xff598e96);
				g.drawPath(arrowPath, paint);
			}
			
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.BLACK);
			g.drawPath(slotPaths[4], paint);
				
			if (hasArrow)
			{
				g.drawPath(arrowPath, paint);
								
				paint.setStyle(Style.FILL);
				paint.setColor(Color.WHITE);			
				paint.setTextAlign(Align.CENTER);
				// The ">" is centered horizontally by Align.CENTER; its baseline is the arrow's
				// vertical center plus half the ascent, raised by 5 dp.
				g.drawText(">", arrowRect.left + arrowRect.width() / 2,
					arrowRect.top + arrowRect.height() / 2 + Math.abs(paint.ascent() / 2) - 5 * AppResources.DENSITY_SCALE,
					paint);
			}
		} 
		else
		{
			for (int c = 0; c < slotPaths.length; ++c)
			{		
				paint.setStyle(Style.FILL);
				paint.setColor(selectorPanel.getSelectedIndex() == 2 ? accentColor : Color.WHITE); 
				g.drawPath(slotPaths[c], paint);
	
				// Cell 4 has no bitmap, so the index check keeps the loop from reading past
				// tokenBitmaps.
				if (c < 4 && !tokenBitmaps[c].isRecycled())					
					g.drawBitmap(tokenBitmaps[c],
						slotRects[c].left + (slotRects[c].width() - tokenBitmaps[c].getWidth()) / 2,
						slotRects[c].top + (slotRects[c].height() - tokenBitmaps[c].getHeight()) / 2,
						paint);
				
				paint.setStyle(Style.FILL);
				paint.setColor(selectorPanel.getSelectedIndex() == 2 ? Color.DKGRAY : 0xffe18700);
				// The badge fill is 48 less opaque than the cell, clamped at 0 so a low alpha
				// cannot go negative.
				paint.setAlpha(Math.max(0, alpha - 48));
				if (c == 4)
				{
					// gridPath is built at the origin and gridRect tracks where it currently is,
					// so offsetting by the difference and then moving gridRect anchors the overlay
					// to cell 4 without accumulating shifts on later frames.
					gridPath.offset(slotRects[c].left - gridRect.left, slotRects[c].top - gridRect.top);
					gridRect.offsetTo(slotRects[c].left, slotRects[c].top);
					g.drawPath(gridPath, paint);
				}
				else
				{
					// One badge path is shared by cells 0 to 3 and moved to each cell's top-left
					// corner in turn, with cornerRect following it so the number below is placed
					// on the same spot.
					cornerPath.offset(slotRects[c].left - cornerRect.left, slotRects[c].top - cornerRect.top);
					cornerRect.offset(slotRects[c].left - cornerRect.left, slotRects[c].top - cornerRect.top);
					g.drawPath(cornerPath, paint);
				}
				
				paint.setColor(selectorPanel.getSelectedIndex() == 2 ? Color.LTGRAY : Color.WHITE);
				paint.setAlpha(alpha);			
				// Changes the shared paint's text size. draw() sets NAME_TEXT_SIZE again before
				// drawing the name.
				paint.setTextSize(32 * AppResources.DENSITY_SCALE);			
				paint.setTextAlign(Align.CENTER);
				if (c == 4)
				{
					// The quadrants are width / 2.2 wide, so each number sits half a quadrant in
					// from the edge: a 190 px overlay gives an inset of 86 and numbers 43 px from
					// the left and right.
					int inset = (int)(gridRect.width() / 2.2f);
					g.drawText("1", gridRect.left + inset / 2,
						gridRect.top + 30 * AppResources.DENSITY_SCALE,
						paint);
					g.drawText("2", gridRect.right - inset / 2,
						gridRect.top + 30 * AppResources.DENSITY_SCALE,
						paint);
					g.drawText("3", gridRect.left + inset / 2,
						gridRect.bottom - 10 * AppResources.DENSITY_SCALE,
						paint);
					g.drawText("4", gridRect.right - inset / 2,
						gridRect.bottom - 10 * AppResources.DENSITY_SCALE,
						paint);
				} 
				else
				{
					// Badge numbers are one-based, so cell 0 shows "1".
					g.drawText("" + (c + 1),
						cornerRect.left + cornerRect.width() / 2,
						cornerRect.top + 30 * AppResources.DENSITY_SCALE,
						paint);
				}
				// Restores left alignment so later text on the shared paint, such as the name in
				// draw, is not centered.
				paint.setTextAlign(Align.LEFT);
					
				paint.setColor(Color.DKGRAY);
				paint.setStyle(Style.STROKE);
				paint.setColor(Color.BLACK);
				g.drawPath(slotPaths[c], paint);				
			}
		}
	}	
	
	/**
	 * Static helper that resets the selection to none.
	 */
	static void clearSelectedSlot(TokenSelector selector)
	{
		selector.selectedSlot = -1;
	}
	
	/**
	 * Rebuilds the token dialog's grid for pageIndex: stops the previous loader, makes a new one
	 * bound to this selector, recycles the old page's bitmaps and views, then adds cells four to a
	 * row. Cells needing an image are queued on the loader with their image hidden, and the loader
	 * is started only after every cell is queued.
	 */
	static void showTokenPage(TokenSelector selector)
	{
		if (selector.tokenGrid != null)
			selector.tokenGrid.stopLoading();
		selector.tokenGrid = new ImageLoaderThread(selector.context, selector.pid, selector, selector.tokenDialog);
		selector.recycleCache();
		selector.tokenContainer.removeAllViews();
		
		// Row margins scale with the lock icon, one tenth of its width.
		int margin = lockIcon.getWidth() / 10;
		Vector tokens;
		// A non-null tag on the bonus checkbox switches the page to the hidden-token list;
		// otherwise themed tokens are shown.
		if (selector.bonusCheckbox.getTag() != null)
			tokens = AchievementTracker.lockedIds;
		else
			tokens = AchievementTracker.unlockedIds;
		
		selector.getCommonToken();
		
		boolean hasTokens = false;
		int count, firstToken;
		Achievement theme;
		String title;
		if (tokens == AchievementTracker.unlockedIds)
		{
			// On the themed side each page is one owned group: its tokens start at trophyId * 16
			// and it shows requiredCount + 1 cells, so trophyId 3 with requiredCount 5 gives six
			// cells starting at token 48.
			theme = (Achievement)AchievementTracker.byId.get(AchievementTracker.ownedGroups.elementAt(selector.pageIndex));
			firstToken = theme.trophyId * 16;
			count = theme.requiredCount + 1;
			title = theme.title.toUpperCase(Locale.ENGLISH) + " TOKENS";
		}
		else
		{
			// hidden tokens are paged twelve at a time
			firstToken = selector.pageIndex * 12;
			// Twelve cells fill three rows of four.
			count = 12;
			theme = null;
			title = "HIDDEN TOKENS";
		}
		
		((TextView)selector.tokenDialog.findViewById(R.id.caption)).setText("Page " + (selector.pageIndex + 1) + " of " + selector.pageCount);
		((TextView)selector.tokenDialog.findViewById(R.id.theme_title)).setText(title);
		
		LinearLayout row = null;
		// Each cell gets a code: zero or more is a token id to load, -1 an invisible spacer, -2 a
		// lock icon.
		for (int c = 0, tokenId = firstToken; c < count; ++c, ++tokenId)
		{
			Integer token = 0;
			if (tokens == AchievementTracker.unlockedIds)
			{
				// The last themed cell always shows the group's sixteenth token, firstToken + 15,
				// not the next id in sequence; with firstToken 48 that is 63, shown only if it is
				// unlocked and as the lock otherwise.
				if (c == count - 1)
				{
					// the last cell shows the theme's final token, or its lock until that is unlocked
					if (AchievementTracker.isUnlocked(theme.trophyId * 16 + 16 - 1))
						token = firstToken + 15;
					else
						token = -2;
				}
				else
				{
					token = tokenId;
					// Earlier themed cells whose bit is not set show as locked.
					if (!AchievementTracker.isBitSet(token))
					{
						if (c >= 0)
							token = Integer.valueOf(-2);
						else
							token = Integer.valueOf(-token.intValue());
					}
				}
			}
			else if (tokenId < AchievementTracker.countTaken() / 5)
			{
				if (tokenId < tokens.size())
					token = (Integer)tokens.elementAt(tokenId);
				else
					token = -2;
			}
			else
				token = -1;
			
			// four tokens per row
			if (c % 4 == 0)
			{
				if (c != 0)
					selector.tokenContainer.addView(row);
				row = new LinearLayout(selector.context);
				row.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
				rowParams.setMargins(margin, margin, margin, margin);
				row.setLayoutParams(rowParams);
			}
			
			// A page counts as having tokens once any cell is not a spacer; all spacers switch the
			// dialog to the empty message.
			if (token != -1)
				hasTokens = true;
			
			LinearLayout item;
			if (token >= 0)
			{
				ImageView image;
				// The comparison is made only for a single-slot selection; the cell holding that
				// slot's current token gets a DialogCloseListener and the tag 0.
				if (selector.selectedSlot < 4 && 
					token == AppResources.PlayerSlot.tokens[selector.pid][selector.selectedSlot])
				{
					item = (LinearLayout)selector.inflater.inflate(R.layout.token_off, null);
					item.setTag(0);
					image = (ImageView)item.findViewById(R.id.token_image);
					image.setOnClickListener(new DialogCloseListener(selector));
				}
				else if (token == AppResources.PlayerSlot.tokens[selector.pid][0] &&
					token == AppResources.PlayerSlot.tokens[selector.pid][1] &&
					token == AppResources.PlayerSlot.tokens[selector.pid][2] &&
					token == AppResources.PlayerSlot.tokens[selector.pid][3])
				{
					item = (LinearLayout)selector.inflater.inflate(R.layout.token_off, null);
					item.setTag(0);
					image = (ImageView)item.findViewById(R.id.token_image);
					image.setOnClickListener(new DialogDismissListener(selector));
				}
				else
				{
					item = (LinearLayout)selector.inflater.inflate(R.layout.token_off, null);
					image = (ImageView)item.findViewById(R.id.token_image);
				}
				// The image's tag carries the token id for the loader, and the image stays hidden
				// until its bitmap is delivered.
				image.setTag(token);
				image.setVisibility(View.GONE);
				selector.tokenGrid.enqueue(item);
			}
			else if (token == -1)
			{
				item = (LinearLayout)selector.inflater.inflate(R.layout.token_off, null);
				// An invisible cell still takes space, so the remaining cells keep their columns.
				item.setVisibility(View.INVISIBLE);
			}
			else if (token == -2)
			{
				item = (LinearLayout)selector.inflater.inflate(R.layout.token_off, null);
				ImageView image = (ImageView)item.findViewById(R.id.token_image);
				// The last themed cell uses the smaller lockIconLast (0.70 scale against 0.80),
				// passed to the loader through the tag instead of a token id.
				image.setTag(c == count - 1 && tokens == AchievementTracker.unlockedIds ? lockIconLast : lockIcon);
				image.setVisibility(View.GONE);
				selector.tokenGrid.enqueue(item);
			}
			else
			{
				item = (LinearLayout)selector.inflater.inflate(R.layout.token_off, null);
				ImageView image = (ImageView)item.findViewById(R.id.token_image);
				image.setTag(token);
				image.setVisibility(View.GONE);
				selector.tokenGrid.enqueue(item);
			}
			
			TextView label = (TextView)item.findViewById(R.id.token_id);
			// The caption comes from the theme folder named by the description of achievement
			// token / 16 and the variant token % 16 + 1; token 50, for example, looks in theme 3
			// for variant 3.
			String labelText = AppResources.tokenSuffix(AppResources.tokenVariant(selector.context,
				"themes/" + ((Achievement)AchievementTracker.byId.get(Integer.valueOf(token / 16))).description + "/", 
				token % 16 + 1));
			label.setText(labelText);
			// An empty suffix hides the caption so the cell takes no extra space.
			if (labelText.equals(""))
				label.setVisibility(View.GONE);
			row.addView(item);
		}
		
		TextView message = (TextView)selector.tokenDialog.findViewById(R.id.no_token_message);
		if (!hasTokens)
		{
			message.setVisibility(View.VISIBLE);
			message.setText("No hidden token yet.\nUnlock hidden tokens as you play!");
			selector.tokenDialog.findViewById(R.id.theme_title).setVisibility(View.GONE);
			selector.tokenDialog.findViewById(R.id.layout_image_select).setVisibility(View.GONE);
		}
		else
		{
			message.setVisibility(View.GONE);
			selector.tokenDialog.findViewById(R.id.theme_title).setVisibility(View.VISIBLE);
			selector.tokenDialog.findViewById(R.id.layout_image_select).setVisibility(View.VISIBLE);
		}
		
		((Button)selector.tokenDialog.findViewById(R.id.btn_prev)).setEnabled(selector.pageIndex > 0);
		((Button)selector.tokenDialog.findViewById(R.id.btn_next)).setEnabled(selector.pageIndex + 1 < selector.pageCount);
		selector.tokenContainer.addView(row);
		selector.tokenGrid.start();
	}
	
	/**
	 * Computes every rectangle and path for the current layout flags, places the tab strip, name
	 * and color boxes, builds the badge and overlay shapes at the origin, refreshes displayName
	 * and reloads the slot bitmaps. It runs from the constructor and again from
	 * leaveCompactLayout.
	 */
	private void layoutSlots() 
	{
		// The base cell side is 95 dp, 95 px at DENSITY_SCALE 1.
		float h = (100 - 5) * AppResources.DENSITY_SCALE;
		for (int c = 0; c < slotPaths.length; ++c)
		{
			slotPaths[c] = new Path();
			slotRects[c] = new RectF();
		}
		
		int selectorX = selectorPanel.getX();
		
		if (hasArrow)
		{
			// Arrow row: five cells 1.2 cell widths apart. The (c + 4) % 5 mapping puts the
			// combined cell 4 first and slots 0 to 3 after it, so with h 95 slot 0 starts 114 px
			// right of cell 4.
			int spacing = (int)(1.2f * h);
			for (int c = 0; c < slotRects.length; ++c)
			{
				int cc = (c + 4) % 5;
				
				slotRects[cc] = new RectF(
					selectorX + c * spacing,
					y,
					selectorX + c * spacing + h,
					y + h);
				slotPaths[cc].addRoundRect(slotRects[cc], 
					new float[] {
						cornerRadius,
						cornerRadius,
						cornerRadius,
						cornerRadius,
						cornerRadius,
						cornerRadius,
						cornerRadius,
						cornerRadius },
						Direction.CW);
				slotPaths[cc].close();
			}
		} 
		else
		{
			// Without the arrow the 2x2 grid starts 15 dp right of the tab strip, with 10 dp gaps
			// between cells.
			selectorX = selectorPanel.getWidth() + (int)(15 * AppResources.DENSITY_SCALE) + selectorX;
			
			slotRects[0] = new RectF(selectorX,
				y, 
				selectorX + h,
				y + h);
			slotPaths[0].addRoundRect(slotRects[0], 
				new float[] {
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius },
					Direction.CW);
			slotPaths[0].close();
	
			slotRects[1] = new RectF(
				slotRects[0].right + 10 * AppResources.DENSITY_SCALE,
				y, 
				slotRects[0].right + 10 * AppResources.DENSITY_SCALE + h,
				y + h);
			slotPaths[1].addRoundRect(slotRects[1], 
				new float[] {
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius },
					Direction.CW);
			slotPaths[1].close();
	
			slotRects[2] = new RectF(
				selectorX, 
				slotRects[0].bottom + 10 * AppResources.DENSITY_SCALE, 
				selectorX + h,
				slotRects[0].bottom + 10 * AppResources.DENSITY_SCALE + h);
			slotPaths[2].addRoundRect(slotRects[2], 
				new float[] {
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius },
					Direction.CW);
			slotPaths[2].close();
	
			slotRects[3] = new RectF(
				slotRects[0].right + 10 * AppResources.DENSITY_SCALE, 
				slotRects[0].bottom + 10 * AppResources.DENSITY_SCALE, 
				slotRects[0].right + 10 * AppResources.DENSITY_SCALE + h,
				slotRects[0].bottom + 10 * AppResources.DENSITY_SCALE + h);
			slotPaths[3].addRoundRect(slotRects[3], 
				new float[] {
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius },
					Direction.CW);
			slotPaths[3].close(); 
		}
	  
		// The strip is aligned with the top of slot 3's row; the compact layout pushes it 20 dp
		// right, which leaveCompactLayout takes back, and otherwise it is centered on that row's
		// height.
		selectorPanel.moveTo(selectorPanel.getX(), (int)slotRects[3].top);
		if (compactLayout)
			selectorPanel.moveTo(selectorPanel.getX() + (int)(20 * AppResources.DENSITY_SCALE), 
				selectorPanel.getY());
		else
			selectorPanel.moveTo(selectorPanel.getX(), 
				selectorPanel.getY() + (int)((slotRects[2].height() - selectorPanel.getHeight()) / 2));
		
		paint.setTextSize(36 * AppResources.DENSITY_SCALE);
		paint.setTextSize(NAME_TEXT_SIZE * AppResources.DENSITY_SCALE);		
		nameRect.left = selectorPanel.getX();
		nameRect.top = y;
		// The name box is 245 by 65 dp, centered vertically in the first cell height: with h 95
		// and height 65 it drops 15 px.
		nameRect.right = nameRect.left + 245 * AppResources.DENSITY_SCALE;
		nameRect.bottom = nameRect.top + 65 * AppResources.DENSITY_SCALE;
		nameRect.offset(0, (h - nameRect.height()) / 2);			
		if (compactLayout)
		{						
			// Compact: the name box is moved so its right edge meets the strip's right edge, and
			// the color box runs from the strip's left edge to 20 dp short of the name box.
			nameRect.offset(-(nameRect.width() - selectorPanel.getWidth()), 0);			
			colorRect = new RectF(
				selectorPanel.getX(), 
				nameRect.top, 
				nameRect.left - (int)(20 * AppResources.DENSITY_SCALE),
				nameRect.top + nameRect.height());			
		}
		else
		{			
			// Non-compact: the strip sits at the bottom of the lower grid row, the name box 10 dp
			// above the strip, and the color box, 1/1.3 of the name height, 10 dp above the name
			// box.
			selectorPanel.moveTo(selectorPanel.getX(),  (int)(slotRects[2].bottom - selectorPanel.getHeight()));			
			nameRect.offsetTo(nameRect.left,
				(selectorPanel.getY() - nameRect.height()) - (int)(10 * AppResources.DENSITY_SCALE));
			
			colorRect = new RectF(nameRect.left, nameRect.top, nameRect.right,
				nameRect.top + nameRect.height() / 1.3f);
			colorRect.offsetTo(colorRect.left, colorRect.top - colorRect.height() - (int)(10 * AppResources.DENSITY_SCALE));
		}
		
		// Both paths are reset first because this method runs again when the layout changes.
		colorPath.reset();
		colorPath.addRoundRect(colorRect, 
			new float[] {
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius },
				Direction.CW);
		colorPath.close();
		
		namePath.reset();
		namePath.addRoundRect(nameRect, 
			new float[] {
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius,
				cornerRadius },
				Direction.CW);
		namePath.close();
		
		// Without the arrow the combined cell is sized here; in the compact layout it is 1.6 times
		// the base side. From this point h stays enlarged, so the badge and overlay sizes below
		// follow it.
		if (!hasArrow)
		{
			if (compactLayout)
				h *= 1.6f;
			
			slotRects[4] = new RectF(0, 0, h, h);
			if (compactLayout)
			{
				// The large cell is centered horizontally over the span of the two upper slots and
				// vertically between the name box top and the strip's bottom edge.
				slotRects[4].offsetTo(
					slotRects[0].left + ((slotRects[1].right - slotRects[0].left) - slotRects[4].width()) / 2,
					nameRect.top + ((selectorPanel.getY() + selectorPanel.getHeight() - nameRect.top) - slotRects[4].height()) / 2);
			}
			else
				slotRects[4].offsetTo(selectorPanel.getX() + selectorPanel.getWidth() - h, y);			
			slotPaths[4].reset();
			slotPaths[4].addRoundRect(slotRects[4], 
				new float[] {
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius },
					Direction.CW);
			slotPaths[4].close();
		} 
		else if (compactLayout)
		{
			// Arrow with compact layout: cell 4 keeps only its left corners rounded and the arrow
			// tab, h / 1.2 wide, is joined to its right with only right corners rounded; the pair
			// is centered within getRightExtent, which reads slot 3 already laid out above.
			float spacing = h / 1.2f;
			
			// reposition first choice item and add corresponding arrow 
			slotRects[4].right = slotRects[4].left + h;
			slotRects[4].bottom = slotRects[4].top + h;
			int perimeter = getRightExtent();
			slotRects[4].offsetTo(selectorX + ((perimeter - (slotRects[4].width() + spacing)) / 2), 
				slotRects[4].top);
			slotPaths[4].reset();
			slotPaths[4].addRoundRect(slotRects[4], 
				new float[] {
					cornerRadius,
					cornerRadius,
					0,
					0,
					0,
					0,
					cornerRadius,
					cornerRadius },
					Direction.CW);
			slotPaths[4].close();
			
			arrowRect.top = slotRects[4].top;
			arrowRect.left = slotRects[4].right;
			arrowRect.bottom = slotRects[4].bottom;
			arrowRect.right = arrowRect.left + spacing;				
			arrowPath.reset();
			arrowPath.addRoundRect(arrowRect, 
				new float[] {
					0,
					0,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					cornerRadius,
					0,
					0 },
					Direction.CW);
			arrowPath.close();
		}
		
		// Badge square of h / 2.5, rounded on its top-left and bottom-right corners, built at the
		// origin for drawSlots to move.
		cornerRect = new RectF(0, 0, h / 2.5f, h / 2.5f);
		cornerPath.reset();
		cornerPath.addRoundRect(cornerRect, new float[] {
			cornerRadius,
			cornerRadius,
			0,
			0,
			cornerRadius,
			cornerRadius,
			0,
			0 }, Direction.CW);
		cornerPath.close();		
				
		// A local rectangle shadows the field here; it walks the four corners of a cell-4-sized
		// square to build the overlay, each quadrant h / 2.2 with two opposite corners rounded.
		RectF cornerRect = new RectF(0, 0, h / 2.2f, h / 2.2f);
		gridPath.reset();
		gridPath.addRoundRect(cornerRect, new float[] {
			cornerRadius,
			cornerRadius,
			0,
			0,
			cornerRadius,
			cornerRadius,
			0,
			0 }, Direction.CW);
		cornerRect.offsetTo(slotRects[4].width() - cornerRect.width(), 0);
		gridPath.addRoundRect(cornerRect, new float[] {
			0,
			0,
			cornerRadius,
			cornerRadius,
			0,
			0,
			cornerRadius,
			cornerRadius }, Direction.CW);
		cornerRect.offsetTo(0, slotRects[4].height() - cornerRect.height());
		gridPath.addRoundRect(cornerRect, new float[] {
			0,
			0,
			cornerRadius,
			cornerRadius,
			0,
			0,
			cornerRadius,
			cornerRadius }, Direction.CW);
		cornerRect.offsetTo(slotRects[4].width() - cornerRect.width(), slotRects[4].height() - cornerRect.height());
		gridPath.addRoundRect(cornerRect, new float[] {
			cornerRadius,
			cornerRadius,
			0,
			0,
			cornerRadius,
			cornerRadius,
			0,
			0 }, Direction.CW);
		gridPath.close();			
		
		// gridRect is put back at the origin because gridPath was just rebuilt there; drawSlots
		// relies on the two starting together.
		gridRect = new RectF(0, 0, h, h);
		
		// Runs after nameRect is final because the name is ellipsized to its width.
		displayName = buildDisplayName();	
		
		// Compact: only the selected slot's token is loaded and that one bitmap is shared by every
		// entry of both arrays. Non-compact: each slot loads its own. selectedSlot must be 0 to 3
		// here.
		if (compactLayout)
		{
			int index = AppResources.PlayerSlot.tokens[this.pid][this.selectedSlot];	
			originalBitmaps[this.selectedSlot] = loadTokenBitmap(index);	
			for (int c = 0; c < 4; ++c)
			{
				tokenBitmaps[c] = originalBitmaps[c] = originalBitmaps[this.selectedSlot];
			}
		}
		else
		{					
			for (int c = 0; c < 4; ++c)
			{
				int index = AppResources.PlayerSlot.tokens[this.pid][c];	
				tokenBitmaps[c] = originalBitmaps[c] = loadTokenBitmap(index);
			}
		}
		
		// commitBitmaps with this selection leaves the arrays aliased, or makes disabled copies
		// when the third tab is selected.
		selectedBitmap = tokenBitmaps[selectedSlot];
		commitBitmaps();
	}
	
	/**
	 * Reloads every slot bitmap from PlayerSlot.tokens after recycling the current ones, keeping
	 * the disabled look if copies were in use, and reapplies the checkbox images in case the
	 * player's color changed.
	 */
	private void refreshBitmaps()
	{
		recycleBitmaps();
		
		if (compactLayout)
		{
			int index = AppResources.PlayerSlot.tokens[this.pid][0];
			originalBitmaps[0] = loadTokenBitmap(index);
			selectedBitmap = originalBitmaps[0];
			
			// Only entry 0 gets a disabled copy because the compact drawing paints only
			// tokenBitmaps[0]; with copies in use, entries 1 to 3 of tokenBitmaps are not
			// reassigned.
			if (this.ownsCopies) 
				tokenBitmaps[0] = AppResources.createDisabledBitmap(originalBitmaps[0]);
			
			for (int c = 0; c < 4; ++c)			
			{
				originalBitmaps[c] = originalBitmaps[0];
				
				if (!this.ownsCopies)
					tokenBitmaps[c] = originalBitmaps[c];
			}			
		}
		else
		{					
			for (int c = 0; c < 4; ++c)
			{	
				int index = AppResources.PlayerSlot.tokens[this.pid][c];	
				tokenBitmaps[c] = originalBitmaps[c] = loadTokenBitmap(index);
				
				if (this.ownsCopies) 
					tokenBitmaps[c] = AppResources.createDisabledBitmap(originalBitmaps[c]);				
			}
			
			// The non-compact reload clears the selection.
			this.selectedSlot = -1;
		}
		
		freeCheckbox.setImageBitmap(AppResources.loadBitmap(context, "system/", 6, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[this.pid]], 
			0.65f * AppResources.DENSITY_SCALE));
		bonusCheckbox.setImageBitmap(AppResources.loadBitmap(context, "system/", 7, GameBoardView.HOME_COLORS[AppResources.PlayerSlot.playerIndex[this.pid]], 
			0.65f * AppResources.DENSITY_SCALE));
		
		needsRefresh = false;
	}
	
	/**
	 * Recycles the previous page's loaded bitmaps, except the current selectedBitmap and the two
	 * lock icons, which stay in use.
	 */
	final void recycleCache()
	{		
		for(Enumeration<View> e = pendingBitmaps.keys(); e.hasMoreElements(); )
		{
			Bitmap bm = (Bitmap)pendingBitmaps.remove(e.nextElement());
			
			if (bm == selectedBitmap ||
				bm == lockIcon || 
				bm == lockIconLast)
				continue;
			
			bm.recycle();
		}
		
		pendingBitmaps.clear();
	}
	
	/**
	 * A blank stored name is replaced by defaultName and written back to PlayerSlot.playerNames, then
	 * returned without ellipsizing. Other names are cut in the middle to fit nameRect less 20 dp,
	 * so nameRect must be laid out first.
	 */
	final String buildDisplayName()
	{
		String name;
		if ((name = AppResources.PlayerSlot.playerNames[this.pid]).trim().length() == 0)
			return AppResources.PlayerSlot.playerNames[this.pid] = defaultName;			
		
		name = (name.trim().length() == 0 ? defaultName : name);
		return TextUtils.ellipsize(name, textPaint, nameRect.width() - 20 * AppResources.DENSITY_SCALE,
			TruncateAt.MIDDLE).toString();
	}
	
	/**
	 * Entries in the two arrays are often the same object, and in the compact layout all four can
	 * be, so isRecycled checks stop a bitmap being recycled twice.
	 */
	private void recycleBitmaps()
	{
		for (int c = 0; c < tokenBitmaps.length; ++c)
		{
			if (!tokenBitmaps[c].isRecycled())
				tokenBitmaps[c].recycle();	
			if (!originalBitmaps[c].isRecycled())
				originalBitmaps[c].recycle();
		}
	}
	
	/**
	 * Applies the current selection to the slot arrays. With the third tab selected it only swaps
	 * tokenBitmaps for disabled copies and returns, ignoring the selection. Otherwise slot 0 to 3
	 * gets selectedBitmap in place of its old bitmap, and slot 4 gets it in all four places;
	 * finally tokenBitmaps is aliased back to originalBitmaps.
	 */
	final void commitBitmaps()
	{
		if (selectorPanel.getSelectedIndex() == 2)
		{			
			for (int c = 0; c < 4; ++c)
			{
				tokenBitmaps[c] = AppResources.createDisabledBitmap(originalBitmaps[c]);
			}
			
			ownsCopies = true;
			return;
		}
		
		if (selectedSlot >= 0)
		{
			if (selectedSlot < 4)
			{						
				// With slots A, A, B, C and selectedSlot 2, B is recycled; with selectedSlot 0, A
				// is kept because slot 1 still uses it.
				Bitmap host = originalBitmaps[selectedSlot]; // recycle the replaced bitmap only if no other slot shares it
				for (int c = 0; c < 4; ++c)
				{
					if (c == selectedSlot)
						continue;
					
					if (host == originalBitmaps[c])
					{
						host = null;
						break;
					}
				}
				
				if (host != null && 
					host != selectedBitmap &&					 
					!host.isRecycled())
					host.recycle();
				
				originalBitmaps[selectedSlot] = selectedBitmap;	
			} 
			else
			{
				// Every old bitmap except the new one is recycled; shared ones are seen again in
				// the loop but skipped as already recycled.
				for (int c = 0; c < 4; ++c)
					if (originalBitmaps[c] != selectedBitmap &&
						!originalBitmaps[c].isRecycled())
						originalBitmaps[c].recycle();		
	
				for (int c = 0; c < 4; ++c)			
					originalBitmaps[c] = selectedBitmap;					
			}
		}
		
		// Disabled copies are recycled before the aliases replace them, since no other reference
		// to them is kept.
		for (int c = 0; c < 4; ++c)			
		{
			if (ownsCopies && !tokenBitmaps[c].isRecycled()) 
				tokenBitmaps[c].recycle();
				
			tokenBitmaps[c] = originalBitmaps[c];
		}
		
		ownsCopies = false;
	}
	
	/**
	 * Stores the loaded bitmap under its cell for recycleCache to reclaim later and leaves the
	 * view update to a TokenImageRunnable posted on handler.
	 */
	@Override
	public final void onBitmapLoaded(Bitmap bitmap, View layout)
	{			
		pendingBitmaps.put(layout, bitmap);
		
		handler.post(new TokenImageRunnable(this, layout));
	}

	/**
	 * Draws the name and color boxes when there is no arrow, then the slots, then outlines and the
	 * tab strip on top.
	 */
	public final void draw(Canvas g) 
	{
		if (!hasArrow)
		{
			paint.setStyle(Style.FILL);
			// The name box is white only on the second tab.
			paint.setColor(selectorPanel.getSelectedIndex() == 1 ? Color.WHITE : accentColor);
			paint.setAlpha(alpha);
			g.drawPath(namePath, paint);
					
			paint.setColor(selectorPanel.getSelectedIndex() == 2 ? accentColor : 
				GameBoardView.BASE_COLORS[AppResources.PlayerSlot.playerIndex[this.pid] % 4]);
			g.drawPath(colorPath, paint);
			
			paint.setColor(Color.DKGRAY);
			paint.setAlpha(alpha);
					
			String copy = displayName;
			// The first tab shows a robot label from pid, so pid 2 reads "Robot-III"; pid must be
			// 0 to 3 for the numeral array.
			if (selectorPanel.getSelectedIndex() == 0)
				copy = "Robot-" + new String[] { "I", "II", "III", "IV" }[pid];
			else if (selectorPanel.getSelectedIndex() == 2)
				copy = "-";
			// drawSlots sets the shared paint to 32 dp text, so the name size is applied again
			// each frame.
			paint.setTextSize(NAME_TEXT_SIZE * AppResources.DENSITY_SCALE);
			g.drawText(copy,
				nameRect.left + 10 * AppResources.DENSITY_SCALE,
				nameRect.top + nameRect.height() / 2 + Math.abs(paint.ascent() / 3),
				paint);
		}		
		
		// A pending reload runs here, just before the slots are painted, so the new bitmaps appear
		// in the same frame.
		if (needsRefresh)
			refreshBitmaps();
		drawSlots(g);
		
		if (!hasArrow)
		{				
			paint.setStyle(Style.STROKE);			
			g.drawPath(namePath, paint);
			g.drawPath(colorPath, paint);
			selectorPanel.draw(g);			
		}		
	}

	/**
	 * Recycles the static lock icons along with this instance's slot bitmaps; the icons are gone
	 * for every instance until the next constructor reloads them.
	 */
	public final void release() {		
		if (lockIcon != null) 
		{
			lockIcon.recycle();
			lockIcon = null;
		}		
		
		if (lockIconLast != null) 
		{
			lockIconLast.recycle();
			lockIconLast = null;
		}
		
		recycleBitmaps();
	}

	/**
	 * Height of the block measured from y plus a 10 dp margin: the bottom of the row with the
	 * arrow, the bottom of the tab strip in the compact layout, otherwise the bottom of the lower
	 * grid row.
	 */
	public final int getHeight() 
	{
		if (hasArrow)
			return (int)(slotRects[4].bottom - y + 10 * AppResources.DENSITY_SCALE);
		else if (compactLayout)
			return (int)(selectorPanel.getY() + selectorPanel.getHeight() - y + 10 * AppResources.DENSITY_SCALE);
		else
			return (int)(slotRects[3].bottom - y + 10 * AppResources.DENSITY_SCALE);
	}
	
	/**
	 * Right edge relative to x: slot 3 is the last cell of the arrow row, and slot 1 is the
	 * upper-right cell of the grid.
	 */
	public final int getRightExtent() 
	{
		return hasArrow ? (int)(slotRects[3].right - x) : (int)(slotRects[1].right - x);
	}

	/**
	 * Only flags the reload; draw performs it.
	 */
	public final void requestRedraw() {
		needsRefresh = true;
	}

	public final int getSelectedSlot() {
		return selectedSlot;
	}
	
	/**
	 * Returns the token shared by all of the player's slots, or -1 if any differ: {5, 5, 5, 5}
	 * gives 5 and {5, 5, 7, 5} gives -1.
	 */
	public final int getCommonToken()
	{
		int token = AppResources.PlayerSlot.tokens[this.pid][0];
		for (int c = 1; c < AppResources.PlayerSlot.tokens[this.pid].length; ++c)
		{
			if (token != AppResources.PlayerSlot.tokens[this.pid][c])
			{
				token = -1;
				break;
			}
		}
		
		return token;
	}	
	
	public final boolean isAlternateLayout()
	{
		return !compactLayout;
	}
	
	/**
	 * One-way switch to per-slot cells. selectedSlot is set to 0 because layoutSlots reads
	 * tokenBitmaps[selectedSlot], and the strip's 20 dp compact shift is removed before
	 * layoutSlots adds its own placement. The old bitmaps are recycled because layoutSlots loads
	 * new ones.
	 */
	public final void leaveCompactLayout()
	{
		if (compactLayout)
		{
			compactLayout = false;
			selectedSlot = 0;	
			
			selectorPanel.moveTo(selectorPanel.getX() - (int)(20 * AppResources.DENSITY_SCALE), selectorPanel.getY());
			recycleBitmaps();
			layoutSlots();
		}
	}
	
	public final TabStrip getPanel()
	{
		return selectorPanel;
	}
	
	/**
	 * Returns the combined cell's own RectF, so changes the caller makes move the cell too.
	 */
	public final RectF getBounds()
	{
		return slotRects[4];
	}
	
	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}
	
	/**
	 * Shifts every laid-out shape by the move delta. The arrow is moved only in the layout that
	 * builds it. Badge and overlay paths are left alone because drawSlots anchors them to their
	 * cells each frame.
	 */
	public final void moveTo(int x, int y) 
	{
		int dx = x - this.x, dy = y - this.y;
		
		for (int c = 0; c < slotPaths.length; ++c)
		{
			slotPaths[c].offset(dx, dy);
			slotRects[c].offset(dx, dy);
		}

		if (this.hasArrow && compactLayout)
		{
			arrowPath.offset(dx, dy);
			arrowRect.offset(dx, dy);
		}
		
		namePath.offset(dx, dy);
		nameRect.offset(dx, dy);
		colorPath.offset(dx, dy);
		colorRect.offset(dx, dy);
		
		selectorPanel.moveTo(dx + selectorPanel.getX(), dy + selectorPanel.getY());
		
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Must be called on touch down before handleTouchUp, which compares its release point against
	 * this one; the tab strip gets the same point.
	 */
	public final void setTouchPoint(int x, int y)
	{
		this.touchDownX = x;
		this.touchDownY = y;
		
		this.selectorPanel.setTouchPoint(x, y);
	}
	
	/**
	 * Handles a release and returns true when it opened a dialog, changed the tab, or hit a slot.
	 * The selection is cleared first, so a release that hits no slot leaves -1.
	 */
	public final boolean handleTouchUp(int x, int y)
	{
		boolean shouldSave = false;
		
		selectedSlot = -1;
		if (!this.hasArrow)
		{	
			// The name editor opens only on the second tab and prefills the stored name; a delayed
			// NameDialogRunnable is posted 200 ms later on a Handler tied to the current thread.
			if (nameRect.contains(touchDownX, touchDownY) && nameRect.contains(x, y) && 
				selectorPanel.getSelectedIndex() == 1)
			{				
				nameInput.setText(AppResources.PlayerSlot.playerNames[this.pid]);
				nameDialog.show();
				
				Handler handler = new Handler();			
				handler.postDelayed(new NameDialogRunnable(this), 200);
				
				return true;
			}
			else if (colorRect.contains(touchDownX, touchDownY) && colorRect.contains(x, y) && 
				selectorPanel.getSelectedIndex() != 2)
			{
				// show rows of color swatches, one per player
				colorContainer.removeAllViews();
				// With the unlock flag every group of four home colors gets a row, so 12 colors
				// give 3 rows; otherwise only the first row is shown.
				int numRows = (AppResources.UNLOCKED ? GameBoardView.HOME_COLORS.length / 4 : 1);
				
				for (int row = 0; row < numRows; ++row)
				{
					LinearLayout linearLayout = new LinearLayout(context);
					
					for (int c = 0; c < 4; ++c)
					{
						int index = AppResources.PlayerSlot.playerIndex[c];
						// Column c uses player c's base color shifted by row * 4. The highlighted
						// cell is this player's column in row playerIndex / 4, so playerIndex 6
						// highlights row 1.
						LinearLayout itemLayout = (LinearLayout)inflater.inflate(c == this.pid && row == index / 4 ? 
							R.layout.token_on : R.layout.token_off, null);
						
						ImageView image = (ImageView)itemLayout.findViewById(R.id.token_image);
						TextView caption = (TextView)itemLayout.findViewById(R.id.token_id);
						caption.setVisibility(View.GONE);
						
						int thumbnailSize = (int)(80 * AppResources.DENSITY_SCALE);
						swatches[c] = Bitmap.createBitmap(thumbnailSize, thumbnailSize, Config.RGB_565);
						swatches[c].eraseColor(GameBoardView.HOME_COLORS[(AppResources.PlayerSlot.playerIndex[c] % 4) + row * 4]);
						image.setImageBitmap(swatches[c]);
						
						// The tag row * 4 + c tells PositionPickListener which row and column was
						// picked.
						image.setTag(row * 4 + c);
						image.setOnClickListener(new PositionPickListener(this));
						
						linearLayout.addView(itemLayout);
					}
					
					colorContainer.addView(linearLayout);
				}
				colorDialog.show();
				
				return true;				
			}
			
			// A tab change is committed at once, so switching to or from the third tab swaps the
			// disabled copies in or out.
			if (selectorPanel.handleTap(x, y))
			{
				commitBitmaps();
				return true;
			}
		} 
		
		// Slots are not selectable on the third tab. In the compact layout the single cell and the
		// arrow both select 4, meaning all slots.
		if (selectorPanel.getSelectedIndex() != 2)
		{
			if (this.compactLayout)
			{
		        if (slotRects[4].contains(touchDownX, touchDownY) && slotRects[4].contains(x, y))
		        {
		        	selectedSlot = 4;
		        }
		        else if (hasArrow && arrowRect.contains(touchDownX, touchDownY) && arrowRect.contains(x, y))
		        {
		        	selectedSlot = 4;
		        }
			}
			else
			{				
		    	for (int c = 0; c < slotRects.length; ++c)
				{		    		
		    		if (slotRects[c].contains(touchDownX, touchDownY) && slotRects[c].contains(x, y))
		        	{
		        		selectedSlot = c;		        		
		        	}
				}
			}
			
			if (selectedSlot != -1)
			{
				tokenDialog.isShowing();
				shouldSave = true;
			}
		}		
		
		return shouldSave;
	}
}
