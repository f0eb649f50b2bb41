/*
 * Draws the about screen as one board widget. It shows a rounded header bar with a title and, a
 * fixed margin below it, a body card holding the app version and credits text. The body text is
 * rendered once into a bitmap and painted through a BitmapShader, which lets the card keep rounded
 * corners. Each draw2 call raises alpha, so the panel fades in over successive frames.
 * setHighlighted builds or frees the body bitmap, and both draw2 and getHeight3 read it.
 */
package com.hk.quaralia.android.games.ludo.ui.panel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.hk.quaralia.android.games.ludo.theme.picker.BaseWidget;
import com.hk.quaralia.android.games.ludo.util.AppResources;

import java.util.Vector;

public final class AboutPanel  extends BaseWidget {

	private Paint paint;
	private int fillColor;
	private int accentColor;
	private int selectedIndex;	
	private RectF bounds;
	private int radius;
	private Path roundPath;
	private Path headerPath;
	private Context context;
	private TextPaint titlePaint;
	private TextPaint textPaint;
	
	private int alpha;
	private static final int topMargin = (int) (50 * AppResources.DENSITY_SCALE);
	
	private Vector pendingItems = new Vector();
	
	private StaticLayout textLayout;
	private Bitmap bitmap = null;
	private BitmapShader bitmapShader = null;
	private int bottomY;
	
	public AboutPanel(Context context, int width, int radius, int fillColor, int accentColor, Paint paint, TextPaint titlePaint) {
		roundPath = new Path();
		headerPath = null;
		alpha = 0;
		this.fillColor = fillColor;
		this.accentColor = accentColor;
		this.paint = paint;
		selectedIndex = -1;
		this.context = context;
		this.mode = 0;
		this.radius = radius;
		this.titlePaint = titlePaint;
		bounds = new RectF();
		bounds.top = 0;
		bounds.left = 0;
		bounds.right = bounds.left + width;
		// The header is 85 density-scaled pixels tall and spans the full panel width.
		bounds.bottom = bounds.top + (85 * AppResources.DENSITY_SCALE);
		roundPath.addRoundRect(bounds, new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, Path.Direction.CW);
		roundPath.close();
		
		this.textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(5 * AppResources.DENSITY_SCALE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(32 * AppResources.DENSITY_SCALE);		
		
		String version = "";
		try {
			// If the package can't be found, the version line is left out and the text starts with
			// the credits.
			version = "Version: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "\n";
		} catch (PackageManager.NameNotFoundException e) {			
		}
		// Lines wrap at the panel width minus 50 density-scaled pixels and are centred.
		textLayout = new StaticLayout(version + "©2014 Bluefield Games\n====================\n- CREDITS -\nBGM: Robin Doe\nSound FX: freesound.org\n====================", textPaint, 
				(int)(bounds.width() - 50 * AppResources.DENSITY_SCALE),
				Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);
		
		roundPath.offset(x, y);
		bounds.offset(x, y);
		headerPath = new Path();
		RectF bound = new RectF();
		bound.top = 0;
		bound.left = 0;
		bound.right = bounds.width();
		bound.bottom = bound.top + (85 * AppResources.DENSITY_SCALE);
		// Only the first four radii, the top-left and top-right corners, are rounded.
		headerPath.addRoundRect(bound, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
		headerPath.close();	
		buildBitmap();
	}
		
	@Override
	public final void setTouchPoint(int x, int y) {
		if (!enabled) {
			return;
		}
		
		touchX = x;
		touchY = y;
	}
	
	@Override
	public final void setSize(int width, int height) {
		super.setSize(width, height);
	}
	
	@Override
	public final void moveTo(int x, int y) {			
		// bounds and roundPath move by the change in position, so moving from (0, 0) to (10, 300)
		// shifts both by (10, 300).
		int offsetX = x - this.x;
		int offsetY = y - this.y;
		bounds.offset(offsetX, offsetY);
		roundPath.offset(offsetX, offsetY);
				
		this.x = x;
		this.y = y;		
	}
	
	@Override
	public final void draw2(Canvas canvas) {
		// Alpha climbs by 15 per frame and reaches 255 after 17 frames, then holds there.
		alpha += 15;
		if (alpha > 255 )
			alpha = 255;	
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fillColor);	
		paint.setAlpha(alpha);
		canvas.drawPath(roundPath, paint);
		
		paint.setColor(0xffffffff);
		paint.setAlpha(alpha);
		// The title is centred on the header, with its baseline lowered by half the font ascent
		// and raised by 5 density-scaled pixels.
		canvas.drawText("ABOUT LUDO+", bounds.left + (bounds.width()) / 2.0f, bounds.top + (bounds.height() / 2f) + Math.abs(paint.ascent() / 2f) - (5 * AppResources.DENSITY_SCALE), paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff000000);
		paint.setAlpha(alpha);
		canvas.drawPath(roundPath, paint);
		
		// The body card starts below the header and margin, at the header's left edge, and is
		// drawn with a shared scratch rectangle the size of the bitmap.
		int actualY = y + ((int)bounds.height()) + topMargin;		
		canvas.save();
		canvas.translate(bounds.left, actualY);
		AppResources.tempRect.top = 0;
		AppResources.tempRect.left = 0;
		AppResources.tempRect.right = AppResources.tempRect.left + bitmap.getWidth();
		AppResources.tempRect.bottom = AppResources.tempRect.top + bitmap.getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(bitmapShader);
		paint.setAlpha(alpha);
		canvas.drawRoundRect(AppResources.tempRect, radius, radius, paint);
		
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);		
		paint.setColor(0xff000000);
		paint.setAlpha(alpha);
		canvas.drawRoundRect(AppResources.tempRect, radius, radius, paint);
		canvas.restore();
		bottomY = actualY + bitmap.getHeight();
		// The caller's paint gets its alpha reset to opaque for whatever draws next.
		paint.setAlpha(255);
	}

	@Override
	public final void setHighlighted(boolean s) {
		if (s) {
			buildBitmap();			
			needsRedraw = false;
		} else {
			// After this, setHighlighted(true) must run before the next draw2 or getHeight3 call.
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	// Renders the credits text onto a translucent bitmap used as the body shader
	private void buildBitmap() {
		if (bitmap == null) {
			// The body is at least as tall as it is wide: at density scale 1, a 600-wide panel
			// with 300 pixels of text plus the 80-pixel pad gets a 600x600 bitmap.
			bitmap = Bitmap.createBitmap((int)bounds.width(), Math.max((int) bounds.width(), (textLayout.getHeight() + (int)(80 * AppResources.DENSITY_SCALE))), Bitmap.Config.ARGB_8888);
			Canvas alphaCanvas = new Canvas(bitmap);
			alphaCanvas.drawColor(0xa0000000);
			
			alphaCanvas.save();
			alphaCanvas.translate((alphaCanvas.getWidth() - textLayout.getWidth()) / 2, (alphaCanvas.getHeight() - textLayout.getHeight()) / 2);
			
			// The text is drawn twice, a black stroke and then a white fill, so it reads with an
			// outline.
			textPaint.setStyle(Paint.Style.STROKE);
	        textPaint.setColor(0xff000000);
	        textLayout.draw(alphaCanvas);
	        
	        textPaint.setStyle(Paint.Style.FILL);
	        textPaint.setColor(0xffffffff);
	        textLayout.draw(alphaCanvas);   
			alphaCanvas.restore();
			
			bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);			
		}
	}
	
	@Override
	public final int getHeight3() {		
		return (int) bounds.height() + topMargin + bitmap.getHeight();
	}

	@Override
	public final void setSelectedState(boolean selected) {
	}	
	
	
}
