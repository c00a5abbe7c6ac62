/*
 * A screen button drawn in one of two ways: from a pair of drawables chosen by orientation, or,
 * when built with a command id, as a face painted in code. The painted faces are play, fire,
 * rotate and two switch panels with names, scores, moves and time. calcWindowRect must run before
 * the first onDraw: it releases cached bitmaps, then either decodes the drawable and sizes the
 * rectangle to it, or makes a square of 50 or 70 dp. onDraw blits the drawable. For a painted face
 * it repaints into a cached bitmap only when move counts or the elapsed minute or second change.
 */
package com.sellevo.seafight;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

public class Button {

	private Bitmap bmCurrent;

	private Bitmap bmTemp;
	
	private Paint paint = new Paint();

	private Rect rectTmp = new Rect();

	private Rect rectSrc = new Rect();

	private Rect rectImage = new Rect(0, 0, 0, 0);
	
	private RectF rectTmpF = new RectF();

	/**
	 * This is 255 when shown and 0 when hidden; no other value is set.
	 */
	private volatile float alpha = 255;

	private boolean redraw = true;
	
	private int oldMin = -1;
	
	private int oldSec = -1;
	
	private int oldOwnMoves = -1;
	
	private int oldFoeMoves = -1;
	
	protected SeaFightView parent;
	
	/**
	 * resIdP and resIdL are -1 for buttons painted in code, and code is -1 for drawable buttons.
	 * calcWindowRect checks the resource ids to choose the mode.
	 */
	private final int resIdP;
	
	private final int resIdL;
	
	private Path path = new Path();
	
	/**
	 * Colour of the triangle on the fire face.
	 */
	private int colorFire = 0xffffffff;
	
	private RectF rectTmp2 = new RectF();
	
	private Rect rectTmp3 = new Rect();
	
	private final int code;
	
	/**
	 * @param parent
	 * @param code
	 */
	public Button(SeaFightView parent, int code) {
		super();
		this.parent = parent;
		resIdP = -1;
		resIdL = -1;
		this.code = code;
	}

	/**
	 * @param parent
	 * @param resIdP
	 * @param resIdL
	 */
	public Button(SeaFightView parent, int resIdP, int resIdL) {
		super();
		this.parent = parent;
		this.resIdP = resIdP;
		this.resIdL = resIdL;
		this.code = -1;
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
		if (bmTemp != null) {
			bmTemp.recycle();
		}
		bmTemp = null;
	}
	
	/** Sets the size of the viewport for this GUI element.
	 * @param dx
	 * @param dy
	 */
	public void setSize(int dx, int dy) {
		// Only the rectangle changes here. A cached bmTemp keeps its old size until calcWindowRect
		// or destroy releases it.
		rectImage.set(0, 0, dx, dy);
	}

	/** Set this element position around the screen.
	 * @param x new X coord of GUI element
	 * @param y new Y coord of GUI element
	 */
	public void setXY(int x, int y) {
		rectImage.offsetTo(x, y);
	}
	
	public void onButtonDown() {
	}
	
	public void onButtonUp() {
	}
	
	public void onButtonDisable() {
		changeVisibility(false);
	}
	
	public void onButtonEnable() {
		changeVisibility(true);
	}
	
	public synchronized boolean isVisible() {
		return alpha > 0;
	}

	public synchronized void changeVisibility(boolean visible) {
		alpha = visible ? 255 : 0;
	}

	/**
	 * Decodes the drawable on every call and tiles it across a rounded rectangle. The shader is
	 * removed from the shared paint before the bitmap is recycled, so that later draws do not use
	 * it.
	 */
	private void renderDotsRect(Canvas c, Resources res, RectF rect, int rid) {
		float dens = res.getDisplayMetrics().density;
		Bitmap bmx = BitmapFactory.decodeResource(res, rid);
		BitmapShader shader = new BitmapShader(bmx, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setAntiAlias(true);
		paint.setARGB(255, 0, 0, 0);
		paint.setShader(shader);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0 * dens);
		c.drawRoundRect(rect, 6 * dens, 6 * dens, paint);
		paint.setShader(null);
		bmx.recycle();
	}
	
	private void renderSolidRect(Canvas c, Resources res, RectF rect, int color) {
		float dens = res.getDisplayMetrics().density;
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0 * dens);
		paint.setColor(color);
		paint.setAntiAlias(true);
		c.drawRoundRect(rect, 6 * dens, 6 * dens, paint);
	}
	
	/**
	 * Draws only a 2 dp outline, used as the border painted last over a face.
	 */
	private void renderRect(Canvas c, Resources res, RectF rect, int color) {
		float dens = res.getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * dens);
		paint.setColor(color);
		paint.setAntiAlias(true);
		c.drawRoundRect(rect, 6 * dens, 6 * dens, paint);
	}

	protected void renderShadeRect(Canvas c, Resources res, RectF rect, int color) {
		float dens = res.getDisplayMetrics().density;
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0 * dens);
		paint.setColor(color);
		paint.setAntiAlias(true);
		c.drawRoundRect(rect, 6 * dens, 6 * dens, paint);
	}
	
	public void onDraw(Canvas c, int dx, int dy, Bitmap background) {
		if (alpha != 0) {
			rectSrc.set(0, 0, rectImage.width(), rectImage.height());
			rectTmp.set(rectImage);
			rectTmp.offset(-dx, -dy);
			
			paint.setAlpha((int)alpha);
			// bmCurrent is set only for drawable buttons, and those draw it stretched into the
			// rectangle. Faces painted in code take the cached bmTemp path below.
			if (bmCurrent != null) {
				c.drawBitmap(bmCurrent, rectSrc, rectTmp, paint);
			} else {
				final int tm = (int)(SeaFight.getInstance().roundTime() / 1000);
				int min = tm / 60;
				final int sec = tm - min * 60;
				// Painted faces show moves and time, so a change in either logic's moves or in the
				// clock marks the cache stale. The values are read from the app singleton.
				if (SeaFight.getInstance().logic().moves != oldOwnMoves || SeaFight.getInstance().logicFoe().moves != oldFoeMoves || min != oldMin || sec != oldSec) {
					redraw = true;
				}
				if (bmTemp == null) {
					// rectImage must have a positive size by now, which calcWindowRect provides.
					bmTemp = Bitmap.createBitmap(rectImage.width(), rectImage.height(), Bitmap.Config.RGB_565);
					redraw  = true;
				}
				if (bmTemp != null) {
					if (redraw) {
						Canvas cc = new Canvas(bmTemp);
						rectSrc.set(0, 0, rectImage.width(), rectImage.height());
						cc.drawBitmap(background, rectImage, rectSrc, paint);
						render(cc);
						rectTmp.set(rectImage);
						rectTmp.offset(-dx, -dy);

						oldOwnMoves = SeaFight.getInstance().logic().moves;
						oldFoeMoves = SeaFight.getInstance().logicFoe().moves;
						oldMin = min;
						oldSec = sec;
						redraw = false;
					}

					rectTmp.set(rectImage);
					rectTmp.offset(-dx, -dy);
		
					paint.setColor(0xff000000);
					c.drawBitmap(bmTemp, rectTmp.left, rectTmp.top, paint);
				}
			}
		}
	}

	private void render(Canvas c) {
		rectTmp.set(0, 0, rectImage.width(), rectImage.height());
		Resources res = SeaFight.getInstance().getResources();
		float dens = res.getDisplayMetrics().density;
		paint.setAntiAlias(true);

		rectTmpF.set(rectTmp);
		// The inset keeps the 2 dp outline from renderRect inside the bitmap, since that stroke
		// reaches 1 dp past its rectangle.
		rectTmpF.inset(2 * dens, 2 * dens);
		
		drawCommand(c, res, rectTmpF, dens);
	}

	private void drawTriangle(Canvas c, float x, float y, float ddx, float ddy, int part, int arr, int wing, final int color) {
		SeaField.drawTriangle(c, x, y, ddx, ddy, part, paint, path, color, arr, wing);
	}
	
	private int getBackColor() {
		boolean useCircles = SeaFight.getInstance().settings().schematicShips;
		// Translucent white when schematic ships are on, translucent black otherwise;
		// getArrowColor uses the same rule.
		return useCircles ? 0x50FFFFFF : 0x40000000;
	}

	private int getArrowColor() {
		boolean useCircles = SeaFight.getInstance().settings().schematicShips;
		return useCircles ? 0x50FFFFFF : 0x40000000;
	}

	private int getTextColor() {
		return 0xff000000;
	}

	/** Draws the face of a command button selected by its id.
	 */
	private void drawCommand(Canvas c, Resources res, RectF rect, float dens) {
		// Low-res screens get smaller triangle wings, a shorter arrow and a smaller offset.
		int wing = SeaFightView.isLowres() ? 10 : 15;
		int arr = SeaFightView.isLowres() ? 15 : 20;
		int shift = SeaFightView.isLowres() ? 6 : 8;
		// A code that matches no case leaves only the copied background.
		switch (code) {
		case R.id.play:
			renderDotsRect(c, res, rect, R.drawable.gtex);
			// The triangle sits shift dp left of centre; for example, shift 8 at density 2 moves
			// it 16 px.
			drawTriangle(c, rect.centerX() - shift * dens, rect.centerY(), 0, 0, 2, arr, wing, 0xffffffff);
			renderRect(c, res, rect, 0xff000000);
			break;
		case R.id.fire:
			renderSolidRect(c, res, rect, 0xff800000);
			drawTriangle(c, rect.centerX() - shift * dens, rect.centerY(), 0, 0, 2, arr, wing, colorFire);
			renderRect(c, res, rect, 0xff000000);
			break;
		case R.id.rotate:
			rectTmp2.set(rect);
			renderDotsRect(c, res, rect, R.drawable.gtex04);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xffffffff);
			paint.setStrokeWidth(5 * dens);
			// inset changes the rect that was passed in, so the outline below uses the copy saved
			// in rectTmp2.
			rect.inset(15 * dens, 15 * dens);
			c.drawArc(rect, 0, 270, false, paint);
			paint.setStyle(Paint.Style.FILL);
			drawTriangle(c, rect.centerX(), rect.centerY(), rect.width()/2, rect.height()/2, 2, 15, 10, 0xffffffff);
			renderRect(c, res, rectTmp2, 0xff000000);
			break;
		case R.id.toOwn:
			rectTmp2.set(rect);
			// The panel leaves 35 dp on the left for the arrow, which is drawn 25 dp in from the
			// left edge. toFoe mirrors this on the right.
			rectTmp2.left += 35 * dens;
			renderSolidRect(c, res, rectTmp2, getBackColor());
			
			paint.setColor(getArrowColor());
			paint.setStyle(Paint.Style.FILL);
			drawTriangle(c, rect.left + 25 * dens, rect.centerY(), 0, 0, 0, arr, wing, getArrowColor());

			drawToButton(c, res, rectTmp2);
			break;
		case R.id.toFoe:
			rectTmp2.set(rect);
			rectTmp2.right -= 35 * dens;
			renderSolidRect(c, res, rectTmp2, getBackColor());
			
			paint.setColor(getArrowColor());
			paint.setStyle(Paint.Style.FILL);
			drawTriangle(c, rect.right - 25 * dens, rect.centerY(), 0, 0, 2, arr, wing, getArrowColor());

			drawToButton(c, res, rectTmp2);
			break;
		}
	}
	
	/** Draws player names, scores, moves and elapsed time on the switch button.
	 */
	private void drawToButton(Canvas c, Resources res, RectF rect) {
		float dens = res.getDisplayMetrics().density;
		
		paint.setColor(getTextColor());
		paint.setTextSize(SeaFightView.isLowres() ? 13 * dens : 14 * dens);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0 * dens);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

		// "Fj" measures ascent plus descent to give the row height; "00" gives the width of a
		// two-digit column.
		paint.getTextBounds("Fj", 0, 2, rectTmp3);
		final int h = rectTmp3.height();
		
		paint.getTextBounds("00", 0, 2, rectTmp3);
		final int w = rectTmp3.width();
		
		
		final float dh = 3 / 2f * dens;
		// Three rows of height h and two gaps of dh share the height, and a third of the space
		// left over becomes the top margin. Example: height 66, h 14 at density 1 gives dh 1.5 and
		// dt (66 - 42 - 3) / 3 = 7. The first baseline is then at top + 21 and the second at top +
		// 36.5.
		float dt = (rect.height() - 3 * h - 2 * dh) / 3;
		
		String v = SeaFight.getInstance().settings().usernameShort();
		float x = rect.left + 7;
		float y = rect.top + dt + h;
		c.drawText(v, x, y, paint);
		
		v = SeaFight.getInstance().getOpponentName();
		y += h + dh;
		c.drawText(v, x, y, paint);
		
		v = String.format("%d", SeaFight.getInstance().logic().getFoeBreakedCruisers());
		// The score column starts 4 dp plus two digits' width from the right edge. The first row
		// is green and the second red.
		x = rect.right - 4 * dens - w;
		y = rect.top + dt + h;
		paint.setColor(0xff008000);
		c.drawText(v, x, y, paint);
		
		v = String.format("%d", SeaFight.getInstance().logic().getBreakedCruisers());
		y += h + dh;
		paint.setColor(0xff800000);
		c.drawText(v, x, y, paint);
		
		paint.getTextBounds("000", 0, 3, rectTmp3);
		final int w1 = rectTmp3.width();
		// The move column sits one three-digit width plus 2 dp left of the score column.
		x -= w1 + 2 * dens;
		
		paint.setColor(getTextColor());
		v = String.format("%d", SeaFight.getInstance().logic().moves);
		y = rect.top + dt + h;
		c.drawText(v, x, y, paint);
		
		v = String.format("%d", SeaFight.getInstance().logicFoe().moves);
		y += h + dh;
		c.drawText(v, x, y, paint);
		
		// Low-res faces leave out the third row with the time.
		if (!SeaFightView.isLowres()) {
			final int tm = (int)(SeaFight.getInstance().roundTime() / 1000);
			int min = tm / 60;
			int sec = tm - min * 60;
			
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
			paint.setTextSize(12 * dens);
			
			// The format string takes minutes first, then seconds.
			v = String.format(Messages.get(R.string.elapsed_time_fmt), min, sec);
			x = rect.left + 7;
			y += h + dh;
			c.drawText(v, x, y, paint);
		}
	}
	
	/** Calculate the cliprect for bitmap of this button
	 */
	public void calcWindowRect(int cx, int cy) {
		// Rebuilds the default rectangle first. A positive cx or cy then overrides its width or
		// height; zero or a negative value keeps the default.
		calcWindowRect();
		if (cx > 0) {
			rectImage.right = rectImage.left + cx;
		}
		if (cy > 0) {
			rectImage.bottom = rectImage.top + cy;
		}
	}
	
	/** Calculate the cliprect for bitmap of this button
	 */
	public void calcWindowRect() {
		cleanResources();
		
		final Resources res = SeaFight.getInstance().getResources();
		if (resIdP == -1 && resIdL == -1) {
			int w = 0, h = 0;
			float dens = res.getDisplayMetrics().density;
			float size = SeaFightView.isLowres() ? 50 : 70;
			w = (int)(size * dens);
			h = (int)(size * dens);
			
			rectImage.set(rectImage.left, rectImage.top, rectImage.left + w, rectImage.top + h);
		} else {
			int id = resIdP;
			// If the orientation is neither portrait nor landscape, the portrait drawable is used.
			if (SeaFightView.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				id = resIdP;
			} else if (SeaFightView.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				id = resIdL;
			}
			bmCurrent = BitmapFactory.decodeResource(res, id);
			// The rectangle takes the image's pixel size and keeps its left and top.
			rectImage.set(rectImage.left, rectImage.top, rectImage.left + bmCurrent.getWidth(), rectImage.top + bmCurrent.getHeight());
		}
	}

}
