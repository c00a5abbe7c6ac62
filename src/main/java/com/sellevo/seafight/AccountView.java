/*
 * Draws a small score panel for two game logics: a two-number score from their cruiser counts, the
 * move count and the elapsed round time. setLogic must be called before onDraw, because drawing
 * reads both logics and the view's round time. On each frame onDraw checks whether moves, minutes
 * or seconds changed, and only then repaints into a cached RGB_565 bitmap over a copy of the
 * background. Otherwise it just blits the cached bitmap. A size change or calcWindowRect drops the
 * bitmap so that it is rebuilt.
 */
package com.sellevo.seafight;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.sellevo.seafight.logic.SeaFightLogic;

public class AccountView {

	private Paint paint = new Paint();

	private Rect rectTmp = new Rect();

	private Rect rectSrc = new Rect();

	private Rect rectImage = new Rect(0, 0, 0, 0);
	
	private volatile float alpha = 255;

	protected SeaFightView parent;
	
	private Bitmap bmCurrent;
	
	private SeaFightLogic logicOwn;
	
	private SeaFightLogic logicFoe;
	
	private boolean redraw = true;
	
	/**
	 * These hold the values seen at the last repaint. onDraw compares them with the current ones
	 * to decide whether the cached bitmap is stale.
	 */
	private int oldMin = -1;
	
	private int oldSec = -1;
	
	private int oldOwnMoves = -1;
	
	private int oldFoeMoves = -1;
	
	private Rect bounds = new Rect();
	
	private String msg = "";
	
	private SeaFightView view;
	
	public AccountView(SeaFightView view) {
		parent = view;
	}
	
	/**
	 * When isFoe is true the arguments keep their roles; otherwise own and foe are swapped before
	 * they are stored. Either way the next draw repaints.
	 */
	public void setLogic(SeaFightLogic own, SeaFightLogic foe, boolean isFoe, SeaFightView view) {
		this.view = view;
		if (isFoe) {
			logicOwn = own;
			logicFoe = foe;
		} else {
			logicOwn = foe;
			logicFoe = own;
		}
		redraw = true;
	}
	
	public Rect getRect() {
		return rectImage;
	}

	/** Called by {@linkplain SeaFightView} before final destroying
	 */
	public void destroy() {
		cleanResources();
	}

	private void cleanResources() {
		if (bmCurrent != null) {
			bmCurrent.recycle();
		}
		bmCurrent = null;
	}
	
	/** Sets the size of the viewport for this GUI element.
	 * @param dx
	 * @param dy
	 */
	public void setSize(int dx, int dy) {
		rectImage.set(0, 0, dx, dy);
	}

	/** Set this element position around the screen.
	 * @param x new X coord of GUI element
	 * @param y new Y coord of GUI element
	 */
	public void setXY(int x, int y) {
		rectImage.offsetTo(x, y);
	}
	
	public synchronized boolean isVisible() {
		return alpha > 0;
	}

	public synchronized void changeVisibility(boolean visible) {
		alpha = visible ? 255 : 0;
	}

	public void onDraw(Canvas c, int dx, int dy, Bitmap background) {
		if (alpha != 0) {
			// Example: a round time of 125000 ms gives tm 125, min 2 and sec 5, which is shown
			// later as 2:05.
			final int tm = (int)(view.roundTime() / 1000);
			int min = tm / 60;
			final int sec = tm - min * 60;
			if (logicOwn.moves != oldOwnMoves || logicFoe.moves != oldFoeMoves || min != oldMin || sec != oldSec) {
				redraw = true;
			}
			// A cached bitmap of the wrong size, for example after setSize, is recycled here and
			// recreated below at the new size.
			if (bmCurrent != null && (bmCurrent.getWidth() != rectImage.width() || bmCurrent.getHeight() != rectImage.height())) {
				bmCurrent.recycle();
				bmCurrent = null;
			}
			// Nothing is drawn while the rectangle is empty, because a bitmap cannot be created
			// with a zero dimension.
			if (rectImage.width() > 0 && rectImage.height() > 0) {
				if (bmCurrent == null) {
					bmCurrent = Bitmap.createBitmap(rectImage.width(), rectImage.height(), Bitmap.Config.RGB_565);
					redraw  = true;
				}
				if (bmCurrent != null) {
					if (redraw) {
						Canvas cc = new Canvas(bmCurrent);
						rectSrc.set(0, 0, rectImage.width(), rectImage.height());
						// Copies the part of the background under rectImage into the cache, so
						// that the text sits on the same backdrop. The background must use the
						// same coordinates as rectImage.
						cc.drawBitmap(background, rectImage, rectSrc, paint);
						render(cc);
						rectTmp.set(rectImage);
						rectTmp.offset(-dx, -dy);
						
						oldOwnMoves = logicOwn.moves;
						oldFoeMoves = logicFoe.moves;
						oldMin = min;
						oldSec = sec;
						redraw = false;
					}
					
					rectTmp.set(rectImage);
					rectTmp.offset(-dx, -dy);
		
					paint.setColor(0xff000000);
					c.drawBitmap(bmCurrent, rectTmp.left, rectTmp.top, paint);
				}
			}
		}
	}

	private void render(Canvas c) {
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		paint.setColor(0xff000000);
		paint.setTextSize(35 * SeaFightView.density);
		rectTmp.set(0, 0, rectImage.width(), rectImage.height());
		
		// The left number comes from the own logic and the right one from the foe logic. Each is
		// the total cruisers minus the size of that logic's cruisersFoe list.
		msg = String.format("%d:%d", logicOwn.getTotalCruisers() - logicOwn.cruisersFoe.size(), logicFoe.getTotalCruisers() - logicFoe.cruisersFoe.size());
		paint.getTextBounds(msg, 0, msg.length(), bounds);
		// The baseline sits one text height below the top, so the large score line touches the top
		// edge.
		float y = rectTmp.top + bounds.height();
		if (SeaFightView.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			paint.setTextAlign(Paint.Align.CENTER);
			c.drawText(msg, rectTmp.centerX(), y, paint);
		} else if (SeaFightView.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			paint.setTextAlign(Paint.Align.LEFT);
			c.drawText(msg, rectTmp.left, y, paint);
		}
		
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		paint.setColor(0xff000000);
		paint.setTextSize(14 * SeaFightView.density);
		// Measures the score string again at the small size, before msg is replaced, to get the
		// gap for the second line.
		paint.getTextBounds(msg, 0, msg.length(), bounds);
		
		int tm = (int)(view.roundTime() / 1000);
		int min = tm / 60;
		int sec = tm - min * 60;
		
		if (SeaFightView.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait has room for the label; landscape shows only the numbers, left-aligned.
			// Example: 12 moves at 2:05 gives "Moves: 12, 2:05".
			msg = String.format("Moves: %d, %d:%02d", logicOwn.moves, min, sec);
		} else if (SeaFightView.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			msg = String.format("%d, %d:%02d", logicOwn.moves, min, sec);
		}
		
		y += bounds.height() + 4 * SeaFightView.density;
		if (SeaFightView.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
			paint.setTextAlign(Paint.Align.CENTER);
			c.drawText(msg, rectTmp.centerX(), y, paint);
		} else if (SeaFightView.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			paint.setTextAlign(Paint.Align.LEFT);
			c.drawText(msg, rectTmp.left, y, paint);
		}
	}

	/** Releases the cached bitmap so it is rebuilt on the next draw
	 */
	public void calcWindowRect() {
		cleanResources();
		
	}

}
