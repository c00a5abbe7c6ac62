/*
 * Draws one player's sea grid on an Android Canvas and turns touch and D-pad input into either a
 * target cell on the foe grid or a placed ship on the own grid; isFoe chooses the mode.
 * renderField lays out the grid through calcWindowRect, which sets the cell size and origin inside
 * rectImage, and all later drawing and hit-testing convert between screen pixels and cell indices
 * with those values. onDraw either paints the field directly or repaints a cached offscreen bitmap
 * whenever redraw is set, and the selection overlay goes on top each frame. The run loop toggles
 * waitVisible about every 300 ms and calls invalidate, so a pending-shot mark blinks and the cache
 * is rebuilt. Ship bitmaps and display density are static and shared by every instance.
 */
package com.sellevo.seafight;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sellevo.seafight.SeaFight.Settings;
import com.sellevo.seafight.logic.SeaFightLogic;
import com.sellevo.seafight.logic.SeaFightLogic.Cruiser;

import java.util.ArrayList;

public class SeaField extends BaseRunnable {

	/**
	 * Chooses which cruiser list (cruisersFoe or cruisers) is drawn and hit-tested, and whether
	 * input aims at a cell or moves a ship.
	 */
	private final boolean isFoe;
	protected SeaFightView parent;
	/**
	 * Scratch rectangles reused by drawing and hit-testing, so their contents hold only until the
	 * next method overwrites them.
	 */
	private RectF rectTmp = new RectF();
	private Rect rectSrc = new Rect();

	/**
	 * Grid size in pixels, cellDX or cellDY times the cell count, set by calcWindowRect.
	 */
	private int realW;
	private int realH;
	private Rect rectImage = new Rect();

	private Paint paint = new Paint();

	/**
	 * Offset of the grid's top-left corner inside rectImage, set by calcWindowRect.
	 */
	private int realX;

	private int realY;

	/**
	 * Replaced by calcExtents with density-scaled values; at density 2 they become 20 and 4.
	 */
	private int frameExtent = 6;
	private int frameWidth = 1;

	/**
	 * Integer pixel size of one cell; every pixel-to-cell conversion divides by it.
	 */
	private int cellDX;

	private int cellDY;
	/**
	 * Target cell on the foe grid, in cell indices.
	 */
	private int cellSelectedX = 0;
	private int cellSelectedY = 0;
	/**
	 * Lets getSelection report the target cell and keeps the run loop ticking.
	 */
	private boolean drawSelected = true;

	// Touch
	private boolean touched = false;
	/**
	 * Press and current finger positions in screen pixels; cellOldX and cellOldY hold the centre
	 * of the cell or ship under the press, so a drag moves it by the finger's offset.
	 */
	private float pressX;
	private float pressY;
	private float currX;
	private float currY;
	private float cellOldX;
	private float cellOldY;

	private boolean selectionEnabled = false;
	private Rect rectCellTmp = new Rect();
	/**
	 * Indexed by ship length minus one and filled by prepareTextures.
	 */
	private static Bitmap[] shipsBitmaps = new Bitmap[4];
	/**
	 * Display density, left at 1 until prepareTextures reads it.
	 */
	private static float dens = 1;
	/**
	 * 2 draws schematic rectangles, 1 draws ship bitmaps, -1 until invalidate or reset.
	 */
	private int viewType = -1;
	private Matrix matrix = new Matrix();
	/**
	 * Index into logic.cruisers, or -1 for no ship.
	 */
	private int selectedCruiser = -1;
	/**
	 * Set once a drag has really moved a ship, so the release does not reselect the nearest ship.
	 */
	private boolean wasMove = false;
	private boolean isDragging = false;
	/**
	 * Forces onDraw to repaint the cached bmBack on its next call.
	 */
	private boolean redraw = false;
	private int colorCruiserIn = Color.WHITE;
	private int colorFieldsLines = Color.BLACK;
	protected int colorTarget = Color.BLACK;
	private int colorRotate = Color.BLACK;
	private Bitmap bmBack;

	/**
	 * Remember which texture set is loaded, so prepareTextures decodes only when the set changes.
	 */
	private static boolean is16CellsStored = false;
	private static boolean isPrepared = false;
	/**
	 * True paints the field directly each frame; false uses the cached bitmap. Being volatile, a
	 * write from one thread is seen by the drawing thread.
	 */
	public volatile boolean renderOnFly = true;

	public SeaField(SeaFightView parent, boolean isFoe) {
		this.parent = parent;
		this.isFoe = isFoe;
		startServiceThread();
	}

	/**
	 * Colour for every shot mark and the schematic ship outlines; it depends on the schematicShips
	 * setting.
	 */
	private int getFrameColor() {
		return SeaFight.getInstance().settings().schematicShips ? 0xFF000040
				: 0xFF00347B;
	}

	/**
	 * Stops the base thread first, then recycles the cached bitmap through reset.
	 */
	@Override
	public Thread destroy() {
		Thread t = super.destroy();
		reset();
		return t;
	}

	public Rect getRect() {
		return rectImage;
	}

	public int DX() {
		return rectImage.width();
	}

	public int DY() {
		return rectImage.height();
	}

	/**
	 * Float sizes are truncated toward zero.
	 */
	public void setSize(float dx, float dy) {
		rectImage.set(0, 0, (int) dx, (int) dy);
	}

	public void setSize(int dx, int dy) {
		rectImage.set(0, 0, dx, dy);
	}

	/**
	 * offsetTo moves the rectangle and keeps its width and height.
	 */
	public void setXY(int x, int y) {
		rectImage.offsetTo(x, y);
	}

	/**
	 * Writes a cell's screen rectangle into rectCellTmp; with rectImage.left 100, realX 5 and
	 * cellDX 30, column 2 gives left 165 and right 195.
	 */
	private void calcCellRect(int x, int y) {
		rectCellTmp.left = rectImage.left + realX + cellDX * x;
		rectCellTmp.right = rectCellTmp.left + cellDX;
		rectCellTmp.top = rectImage.top + realY + cellDY * y;
		rectCellTmp.bottom = rectCellTmp.top + cellDY;
	}

	/**
	 * Same as calcCellRect, but spans the whole ship of xcells by ycells cells.
	 */
	private void calcCruiserRect(Cruiser c) {
		rectCellTmp.left = rectImage.left + realX + c.x() * cellDX;
		rectCellTmp.right = rectCellTmp.left + c.xcells() * cellDX;
		rectCellTmp.top = rectImage.top + realY + c.y() * cellDY;
		rectCellTmp.bottom = rectCellTmp.top + c.ycells() * cellDY;
	}

	/**
	 * Converts a screen point to a cell index stored in point, and returns whether it changed. An
	 * offset of 95 px with cellDX 30 gives column 3; small negative offsets truncate to 0, and
	 * anything past the grid clamps to cells - 1.
	 */
	private boolean calcCellByXY(Point point, float x, float y) {
		SeaFightLogic logic = parent.logic();
		int cells = logic.cells();
		x -= rectImage.left + realX;
		y -= rectImage.top + realY;
		int cellSelectedXOld = point.x;
		int cellSelectedYOld = point.y;
		point.x = (int) (x / cellDX);
		point.y = (int) (y / cellDY);
		point.x = Math.max(point.x, 0);
		point.x = Math.min(point.x, cells - 1);
		point.y = Math.max(point.y, 0);
		point.y = Math.min(point.y, cells - 1);
		return cellSelectedXOld != point.x || cellSelectedYOld != point.y;
	}

	/**
	 * Used while dragging on the foe grid; it repaints every time but calls onMoveTarget only when
	 * the cell really changed.
	 */
	private void markCell(float x, float y) {
		calcCellByXY(cellTouchTmp, x, y);
		boolean reposition = cellTouchTmp.x != cellSelectedX
				|| cellTouchTmp.y != cellSelectedY;
		cellSelectedX = cellTouchTmp.x;
		cellSelectedY = cellTouchTmp.y;
		drawSelected = true;
		parent.notifyRepaint();
		if (reposition) {
			parent.onMoveTarget();
		}
	}

	/**
	 * Picks the ship nearest to the tap in grid-local pixels. The point is clamped into each
	 * ship's rectangle, so a tap inside a ship has distance 0. A ship is kept only if its squared
	 * distance is under 2 * cellDY²: with cellDY 30 the limit is 1800, so a tap 40 px away (1600)
	 * selects it and one 45 px away (2025) clears the selection.
	 */
	private void selectCruiser(float xx, float yy) {
		xx -= rectImage.left + realX;
		yy -= rectImage.top + realY;
		SeaFightLogic logic = parent.logic();
		float minDist = 1000000;
		int cruiserId = -1;
		ArrayList<Cruiser> cruisers = isFoe ? logic.cruisersFoe : logic.cruisers;
		for (int i = 0; i < cruisers.size(); i++) {
			Cruiser c = cruisers.get(i);
			int ix1 = c.x() * cellDX;
			int ix2 = (c.x() + c.xcells()) * cellDX;
			int iy1 = c.y() * cellDY;
			int iy2 = (c.y() + c.ycells()) * cellDY;
			int x = xx < ix1 ? ix1 : xx > ix2 ? ix2 : (int) xx;
			int y = yy < iy1 ? iy1 : yy > iy2 ? iy2 : (int) yy;
			float d = (x - xx) * (x - xx) + (y - yy) * (y - yy);
			if (d < minDist) {
				minDist = d;
				cruiserId = i;
			}
		}
		if (minDist < cellDY * cellDY * 2) {
			selectedCruiser = cruiserId;
		} else {
			selectedCruiser = -1;
		}
	}

	/**
	 * Called by the run loop on every blink, so the cache is rebuilt at that rate while something
	 * is animating.
	 */
	public void invalidate() {
		Settings settings = SeaFight.getInstance().settings();
		viewType = settings.schematicShips ? 2 : 1;
		calcExtents();
		redraw = true;
	}

	/**
	 * Densities below 1 are treated as 1, so the frame never shrinks below 10 px and 2 px.
	 */
	private void calcExtents() {
		float dens1 = dens > 1 ? dens : 1;
		frameExtent = (int) (10 * dens1);
		frameWidth = (int) (2 * dens1);
	}

	/**
	 * Sets redraw only when a cached bitmap was actually recycled; otherwise onDraw creates the
	 * cache and sets redraw itself.
	 */
	public void reset() {
		Settings settings = SeaFight.getInstance().settings();
		viewType = settings.schematicShips ? 2 : 1;
		calcExtents();
		if (bmBack != null) {
			bmBack.recycle();
			bmBack = null;
			redraw = true;
		}
	}

	/**
	 * Double-tap targeting applies only when the setting is on and the grid has at most 10 cells;
	 * it returns false when there is no app instance or no parent.
	 */
	private boolean selectByDoubleTap() {
		return SeaFight.getInstance() != null && parent != null ? SeaFight
				.getInstance().settings().doubleTapSelection
				&& parent.logic().cells() <= 10 : false;
	}

	/**
	 * Handles a touch gesture as down, then moves, then up; each step after down acts only while
	 * touched is set.
	 */
	public void onMouseEvent(int eventCode, float x, float y) {
		if (eventCode == MotionEvent.ACTION_DOWN) {
			touched = true;
			pressX = x;
			pressY = y;
			currX = x;
			currY = y;
			drawSelected = true;
			isDragging = false;
			if (!isFoe) {
				wasMove = false;
				if (selectionEnabled() && selectedCruiser >= 0) {
					// The ship's top-left cell becomes the drag anchor in cellOldX and cellOldY.
					Cruiser c = parent.logic().cruisers.get(selectedCruiser);
					calcCellRect(c.x(), c.y());
				}
			} else {
				calcCellRect(cellSelectedX, cellSelectedY);
			}
			cellOldX = rectCellTmp.exactCenterX();
			cellOldY = rectCellTmp.exactCenterY();
			// Remembers the cell under the press, so the release can tell whether it was a tap on
			// a single cell.
			if (selectByDoubleTap()) {
				calcCellByXY(cellTouchTmp, x, y);
			}
			parent.notifyRepaint();
		} else if (eventCode == MotionEvent.ACTION_UP) {
			if (touched) {
				touched = false;
				isDragging = false;
				// A tap on the own grid that moved nothing selects the nearest ship.
				if (!isFoe && selectionEnabled() && !wasMove) {
					selectCruiser(x, y);
				}
				if (selectByDoubleTap()) {
					calcCellByXY(cellTouch, x, y);
					// Press and release landed on the same cell. A tap on the cell already
					// targeted fires; a tap on any other cell moves the target there.
					if ((cellTouch.x == cellTouchTmp.x)
							&& (cellTouch.y == cellTouchTmp.y)) {
						if (cellTouch.x == cellSelectedX
								&& cellTouch.y == cellSelectedY) {
							parent.onFireAction();
						} else {
							cellSelectedX = cellTouch.x;
							cellSelectedY = cellTouch.y;
							calcCellRect(cellSelectedX, cellSelectedY);
							drawSelected = true;
							parent.notifyRepaint();
							parent.onMoveTarget();
						}
					}
				}
				parent.notifyRepaint();
			}
		} else if (eventCode == MotionEvent.ACTION_MOVE) {
			if (touched) {
				currX = x;
				currY = y;
				if (!isFoe) {
					if (selectedCruiser >= 0 && selectionEnabled()) {
						// A drag starts only after moving more than half a cell: with cellDX 30
						// that is more than 15 px. Once isDragging is set, small moves keep
						// dragging.
						if (Math.abs(currX - pressX) > cellDX / 2
								|| Math.abs(currY - pressY) > cellDY / 2
								|| isDragging) {
							isDragging = true;
							// The anchor plus the finger delta keeps the ship from jumping to the
							// finger when it was grabbed away from its anchor.
							moveCruiser(parent.logic().cruisers
									.get(selectedCruiser), cellOldX
									+ (x - pressX), cellOldY + (y - pressY));
						}
					}
				} else if (!selectByDoubleTap()) {
					// Outside double-tap mode the target follows the finger relative to where it
					// was at the press.
					markCell(cellOldX + (x - pressX), cellOldY + (y - pressY));
				}
				parent.notifyRepaint();
			}
		}
	}

	/**
	 * Snaps the ship to the cell under the point and clamps it so the whole ship fits: on 10 cells
	 * a horizontal 4-cell ship starts at column 6 at most.
	 */
	private void moveCruiser(Cruiser c, float x, float y) {
		SeaFightLogic logic = parent.logic();
		int cells = logic.cells();
		x -= rectImage.left + realX;
		y -= rectImage.top + realY;
		int cellx = (int) (x / cellDX);
		int celly = (int) (y / cellDY);
		cellx = Math.max(cellx, 0);
		cellx = Math.min(cellx, cells - c.xcells());
		celly = Math.max(celly, 0);
		celly = Math.min(celly, cells - c.ycells());
		if (c.x() != cellx || c.y() != celly) {
			c.setXY(cellx, celly);
			wasMove = true;
			isDragging = true;
			parent.onMoveTarget();
		}
		parent.notifyRepaint();
	}

	/**
	 * Falls back to the first ship when the stored index is out of range.
	 */
	public void enableCruiserSelection(boolean enable) {
		selectionEnabled = enable;
		if (selectedCruiser < 0 || selectedCruiser >= parent.logic().cruisers.size()) {
			selectedCruiser = 0;
		}
		parent.notifyRepaint();
	}

	public void enableSelection(boolean enable) {
		selectionEnabled = enable;
		parent.notifyRepaint();
	}

	/**
	 * dx and dy are the scroll offset subtracted from rectImage; a field with zero width or height
	 * draws nothing.
	 */
	public void onDraw(Canvas c, int dx, int dy, Bitmap background, int bgcolor) {
		if (rectImage.width() == 0 || rectImage.height() == 0) {
			return;
		}
		rectSrc.set(0, 0, rectImage.width(), rectImage.height());
		rectTmp.set(rectImage);
		rectTmp.offset(-dx, -dy);
		if (renderOnFly) {
			renderPlayField(c, (int) rectTmp.left, (int) rectTmp.top);
		} else {
			// Recreates the cache when the field size has changed; RGB_565 stores no alpha, so the
			// background is copied in first.
			if (bmBack != null
					&& (bmBack.getWidth() != rectImage.width() || bmBack
							.getHeight() != rectImage.height())) {
				bmBack.recycle();
				bmBack = null;
			}
			if (bmBack == null) {
				bmBack = Bitmap.createBitmap(rectImage.width(), rectImage
						.height(), Bitmap.Config.RGB_565);
				redraw = true;
			}

			if (bmBack == null) {
				return;
			}

			if (redraw) {
				redraw = false;
				Canvas cc = new Canvas(bmBack);
				// background
				cc.drawBitmap(background, rectImage, rectSrc, paint);
				renderPlayField(cc, 0, 0);
				// Restores rectTmp to the on-screen destination, because renderPlayField reused
				// it.
				rectTmp.set(rectImage);
				rectTmp.offset(-dx, -dy);
			}
			c.drawBitmap(bmBack, rectTmp.left, rectTmp.top, paint);
		}
		// The selection is drawn each frame on top of the field and is not cached, so moving it
		// does not need a cache rebuild.
		if (selectionEnabled()) {
			drawSelection(c, dx, dy);
		}
	}

	/**
	 * The foe grid outlines its target cell, and otherwise the selected ship is used; x0..x1 and
	 * y0..y1 frame the grid, expanded by frameWidth + 1.
	 */
	private void drawSelection(Canvas c, int dx, int dy) {
		if (isFoe && drawSelected) {
			calcCellRect(cellSelectedX, cellSelectedY);
			rectCellTmp.offset(-dx, -dy);
		} else if (selectedCruiser != -1) {
			Cruiser cruiser = parent.logic().cruisers.get(selectedCruiser);
			calcCruiserRect(cruiser);
			rectCellTmp.offset(-dx, -dy);
		} else {
			return;
		}
		int ext = frameWidth + 1;
		int x0 = realX + rectImage.left - ext - dx;
		int y0 = realY + rectImage.top - ext - dy;
		int x1 = x0 + realW + ext * 2;
		int y1 = y0 + realH + ext * 2;
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);

		// On the own grid this shades the row band and column band outside the ship, plus the ship
		// itself.
		if (!isFoe) {
			paint.setColor(0x20000000);
			rectTmp.set(x0, rectCellTmp.top, rectCellTmp.left,
					rectCellTmp.bottom);
			c.drawRect(rectTmp, paint);
			rectTmp.set(rectCellTmp.right, rectCellTmp.top, x1,
					rectCellTmp.bottom);
			c.drawRect(rectTmp, paint);
			rectTmp.set(rectCellTmp.left, y0, rectCellTmp.right,
					rectCellTmp.top);
			c.drawRect(rectTmp, paint);
			rectTmp.set(rectCellTmp.left, rectCellTmp.bottom,
					rectCellTmp.right, y1);
			c.drawRect(rectTmp, paint);
			c.drawRect(rectCellTmp, paint);
		}
		// Short marks on all four frame edges, in line with the selection.
		paint.setColor(colorRotate);
		rectTmp.set(x0 - 3, rectCellTmp.top, x0 + 1, rectCellTmp.bottom);
		c.drawRect(rectTmp, paint);
		rectTmp.set(rectCellTmp.left, y0 - 3, rectCellTmp.right, y0 + 1);
		c.drawRect(rectTmp, paint);
		rectTmp.set(x1, rectCellTmp.top, x1 + 4, rectCellTmp.bottom);
		c.drawRect(rectTmp, paint);
		rectTmp.set(rectCellTmp.left, y1, rectCellTmp.right, y1 + 4);
		c.drawRect(rectTmp, paint);
		if (!isFoe) {
			// The rotation arrow is a circle of radius 30 dp around the ship's centre; it is drawn
			// in the first of four quadrants whose test against the frame passes.
			float x = rectCellTmp.exactCenterX();
			float y = rectCellTmp.exactCenterY();
			float dd = 30 * dens;
			rectTmp.set(x - dd, y - dd, x + dd, y + dd);
			boolean north = rectTmp.right < x1 && rectTmp.bottom < y1;
			boolean east = rectTmp.left > x0 && rectTmp.bottom < y1;
			boolean south = rectTmp.left > x0 && rectTmp.top > y0;
			boolean west = rectTmp.right < x1 && rectTmp.top > y0;
			if (north) {
				drawArcArrow(c, rectTmp, 0);
			} else if (east) {
				drawArcArrow(c, rectTmp, 1);
			} else if (south) {
				drawArcArrow(c, rectTmp, 2);
			} else if (west) {
				drawArcArrow(c, rectTmp, 3);
			}
		} else {
			drawAim(c, x0, y0, x1, y1, rectCellTmp);
		}
	}

	/**
	 * While a finger is down outside double-tap mode, everything but the target cell is dimmed:
	 * two full-height side bands plus the column above and below the cell.
	 */
	private void drawAim(Canvas c, float x0, float y0, float x1, float y1,
			Rect rect) {
		boolean selDT = selectByDoubleTap();
		if (touched && !selDT) {
			paint.setColor(0x20000000);
			rectTmp.set(x0, y0, rectCellTmp.left, y1);
			c.drawRect(rectTmp, paint);
			rectTmp.set(rectCellTmp.right, y0, x1, y1);
			c.drawRect(rectTmp, paint);
			rectTmp.set(rectCellTmp.left, y0, rectCellTmp.right,
					rectCellTmp.top);
			c.drawRect(rectTmp, paint);
			rectTmp.set(rectCellTmp.left, rectCellTmp.bottom, rectCellTmp.right,
					y1);
			c.drawRect(rectTmp, paint);
		}
		paint.setAntiAlias(false);
		// In double-tap mode the target cell also gets a translucent fill.
		if (selDT) {
			paint.setColor(0x30000000);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			c.drawRect(rect, paint);
		}
		paint.setColor(colorTarget);
		paint.setStrokeWidth(3 * dens);
		paint.setStyle(Paint.Style.STROKE);
		c.drawRect(rect, paint);
	}

	/**
	 * Draws a line with a head at its end, one for each axis it travels along, so a diagonal line
	 * gets two heads; a zero-length line draws nothing.
	 */
	protected void drawArrow(Canvas c, float x0, float y0, float x1, float y1) {
		if (x0 == x1 && y0 == y1) {
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(colorRotate);
		c.drawLine(x0, y0, x1, y1, paint);
		if (x0 > x1) {
			drawTriangle(c, x1, y1, 0, 0, 0);
		}
		if (x0 < x1) {
			drawTriangle(c, x1, y1, 0, 0, 2);
		}
		if (y0 > y1) {
			drawTriangle(c, x1, y1, 0, 0, 1);
		}
		if (y0 < y1) {
			drawTriangle(c, x1, y1, 0, 0, 3);
		}
	}

	private Path path = new Path();

	private void drawTriangle(Canvas c, float x, float y, float ddx,
			float ddy, int part) {
		drawTriangle(c, x, y, ddx, ddy, part, paint, path, colorRotate, 15, 10);
	}

	/**
	 * The tip lies h*dens from (x, y) in the given direction (0 left, 1 up, 2 right, 3 down), with
	 * a base 2*w*dens wide. ddx and ddy shift the triangle sideways.
	 */
	public static void drawTriangle(Canvas c, float x, float y, float ddx,
			float ddy, int part, Paint paint, Path path, int color, float h,
			float w) {
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		paint.setColor(color);
		path.reset();
		switch (part) {
		case 0: // left
			path.moveTo(x - dens * h, y + ddy);
			path.lineTo(x, y + ddy + dens * w);
			path.lineTo(x, y + ddy - dens * w);
			break;
		case 1: // top
			path.moveTo(x - ddx, y - dens * h);
			path.lineTo(x - ddx - dens * w, y);
			path.lineTo(x - ddx + dens * w, y);
			break;
		case 2: // right
			path.moveTo(x + dens * h, y - ddy);
			path.lineTo(x, y - ddy + dens * w);
			path.lineTo(x, y - ddy - dens * w);
			break;
		case 3: // bottom
			path.moveTo(x + ddx, y + dens * h);
			path.lineTo(x + ddx - dens * w, y);
			path.lineTo(x + ddx + dens * w, y);
			break;
		}
		c.drawPath(path, paint);
	}

	/**
	 * Draws with the current paint settings, offset from (x, y) by ddx or ddy depending on part.
	 */
	protected void drawArcArrowDot(Canvas c, float x, float y, float ddx,
			float ddy, int part) {
		switch (part) {
		case 0:
			c.drawCircle(x + ddx, y, 6 * dens, paint);
			break;
		case 1:
			c.drawCircle(x, y + ddy, 6 * dens, paint);
			break;
		case 2:
			c.drawCircle(x - ddx, y, 6 * dens, paint);
			break;
		case 3:
			c.drawCircle(x, y - ddy, 6 * dens, paint);
			break;
		}
	}

	/**
	 * Draws a 90° arc starting at part * 90 degrees, clockwise from three o'clock, then puts the
	 * triangle where the arc ends. For part 0 the arc runs from the right side to the bottom, and
	 * the head at the bottom points left.
	 */
	private void drawArcArrow(Canvas c, RectF rect, int part) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(colorRotate);
		c.drawArc(rect, 0 + part * 90, 90, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		paint.setColor(colorRotate);
		drawTriangle(c, rect.centerX(), rect.centerY(), rect.width() / 2, rect
				.height() / 2, part);
	}

	/**
	 * Reflects the most recent renderPlayField pass.
	 */
	public boolean isWaiting() {
		return isWaiting;
	}

	/**
	 * Touch selection is ignored while a shot is waiting for its result.
	 */
	private boolean selectionEnabled() {
		return selectionEnabled && !isWaiting;
	}

	/**
	 * Rotates in place, then notifies onMoveTarget the same way a drag does.
	 */
	public void rotate() {
		if (selectionEnabled && selectedCruiser >= 0) {
			parent.logic().cruisers.get(selectedCruiser).rotate();
			parent.notifyRepaint();
			parent.onMoveTarget();
		}
	}

	/**
	 * Returns a new Point each call, or (-1, -1) on the own grid or when no target is shown.
	 */
	public Point getSelection() {
		return isFoe && drawSelected ? new Point(cellSelectedX, cellSelectedY)
				: new Point(-1, -1);
	}

	public void random() {
		if (selectionEnabled) {
			parent.logic().randomize();
			parent.notifyRepaint();
		}
	}

	public boolean isShipSelected() {
		return selectionEnabled && selectedCruiser >= 0
				&& selectedCruiser < parent.logic().cruisers.size();
	}

	/**
	 * Ships are drawn first and shot marks over them. The grid is walked column by column, with
	 * each cell rectangle inset by 1 px.
	 */
	private void renderPlayField(Canvas c, int dx, int dy) {
		boolean markImpossibleCells = SeaFight.getInstance().settings().markImpossibleCells;
		SeaFightLogic logic = parent.logic();
		int cells = logic.cells();
		int xp = realX + dx;
		int yp = realY + dy;
		float y;

		int x = xp;
		ArrayList<Cruiser> cruisers = isFoe ? logic.cruisersFoe : logic.cruisers;
		for (int i = 0; i < cruisers.size(); i++) {
			drawCruiser(c, cruisers.get(i), false, dx, dy);
		}
		// isWaiting is rebuilt on every render: cleared here and set again only if some cell is
		// FIELD_WAIT. Touch selection stays blocked while it is set.
		isWaiting = false;
		for (int xx = 0; xx < cells; xx++) {
			y = yp;
			for (int yy = 0; yy < cells; yy++) {
				rectTmp.set(x + 1, 1 + y, cellDX + x - 1, cellDY + y - 1);

				paint.setStyle(Paint.Style.FILL);
				int status = logic.at(xx, yy, isFoe);
				switch (status) {
				case SeaFightLogic.FIELD_DISABLED:
					if (markImpossibleCells) {
						paint.setColor(getFrameColor());
						paint.setStrokeWidth(2 * dens);
						paint.setStyle(Paint.Style.STROKE);
						paint.setAntiAlias(true);
						c.drawCircle(rectTmp.centerX(), rectTmp.centerY(), getShotRadius(), paint);
					}
					break;
				case SeaFightLogic.FIELD_SHOT_HIT:
					paint.setColor(getFrameColor());
					paint.setStrokeWidth(3 * dens);
					paint.setStyle(Paint.Style.STROKE);
					paint.setAntiAlias(true);
					c.drawLine(rectTmp.left, rectTmp.top, rectTmp.right,
							rectTmp.bottom, paint);
					c.drawLine(rectTmp.left, rectTmp.bottom, rectTmp.right,
							rectTmp.top, paint);
					break;
				case SeaFightLogic.FIELD_SHOT_MISS:
					paint.setColor(getFrameColor());
					paint.setStrokeWidth(2);
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setAntiAlias(true);
					c.drawCircle(rectTmp.centerX(), rectTmp.centerY(), getShotRadius(), paint);
					break;
				case SeaFightLogic.FIELD_COLLISION:
					paint.setColor(getFrameColor());
					paint.setStrokeWidth(3 * dens);
					paint.setStyle(Paint.Style.STROKE);
					paint.setAntiAlias(true);
					c.drawLine(rectTmp.left, rectTmp.top, rectTmp.right,
							rectTmp.bottom, paint);
					c.drawLine(rectTmp.left, rectTmp.bottom, rectTmp.right,
							rectTmp.top, paint);
					break;
				case SeaFightLogic.FIELD_WAIT:
					// waiting for a response: blinking shot mark
					isWaiting = true;
					if (waitVisible) {
						paint.setColor(getFrameColor());
						paint.setStrokeWidth(2 * dens);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setAntiAlias(true);
						c.drawCircle(rectTmp.centerX(), rectTmp.centerY(), getShotRadius(), paint);
					}
					break;
				}
				y += cellDY;
			}
			x += cellDX;
		}
	}

	/**
	 * Shot marks are 4 dp on a 10-cell grid and 2.5 dp on any other size.
	 */
	private float getShotRadius() {
		SeaFightLogic logic = parent.logic();
		return logic.cells() == 10 ? 4 * dens : 2.5f * dens;
	}

	/**
	 * In bitmap mode the ship image is centred on the ship's rectangle and rotated 90° when the
	 * ship is horizontal.
	 */
	private void drawCruiser(Canvas c, Cruiser cruiser, boolean selected,
			int dx, int dy) {
		paint.setAntiAlias(false);
		paint.setStrokeWidth(3 * dens);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(selected ? getFrameColor() : colorCruiserIn);
		rectTmp.left = realX + cruiser.x() * cellDX + dx;
		rectTmp.right = realX + (cruiser.x() + cruiser.xcells()) * cellDX + dx;
		rectTmp.top = realY + cruiser.y() * cellDY + dy;
		rectTmp.bottom = realY + (cruiser.y() + cruiser.ycells()) * cellDY + dy;
		if (viewType == 2) {
			paint.setColor(selected ? getFrameColor() : colorCruiserIn);
			c.drawRect(rectTmp, paint);
			paint.setColor(selected ? getFrameColor() : getFrameColor());
			paint.setStyle(Paint.Style.STROKE);
			c.drawRect(rectTmp, paint);
		} else if (viewType == 1) {
			// Loads textures if a ship is drawn before calcWindowRect has run.
			if (shipsBitmaps[0] == null) {
				prepareTextures(parent.logic().cells() >= 16);
			}
			// Ship lengths 1 to 4 map to indices 0 to 3.
			Bitmap bm = shipsBitmaps[cruiser.cells - 1];
			int w = bm.getWidth() / 2;
			int h = bm.getHeight() / 2;
			paint.setColor(0xffffffff);
			matrix.setTranslate(-w, -h);
			matrix.postRotate(cruiser.isVertical() ? 0 : 90);
			matrix.postTranslate(rectTmp.centerX(), rectTmp.centerY());
			c.drawBitmap(bm, matrix, paint);
		}
	}

	/**
	 * Fits cells into rectImage minus the frame and a margin, which is doubled when labels are
	 * shown. With width 330, margin 20 and frameWidth 4: (330 - 20 - 8) / 10 gives cellDX 30 and
	 * realW 300. Then, at density 2, realX = 15 + (15 - 4 - 12) = 14 and realY = 4 + 12 = 16.
	 */
	private void calcWindowRect() {
		boolean drawMarks = SeaFight.getInstance().settings().showCellsMarkers;
		float realExtent = drawMarks ? frameExtent * 2 : frameExtent;
		SeaFightLogic logic = parent.logic();
		int cells = logic.cells();
		float realDX = rectImage.width() - realExtent - frameWidth * 2;
		float realDY = rectImage.height() - realExtent - frameWidth * 2;
		cellDX = (int) (realDX / cells);
		cellDY = (int) (realDY / cells);
		realW = cellDX * cells;
		realH = cellDY * cells;

		realX = (rectImage.width() - realW) / 2;
		realY = (rectImage.height() - realH) / 2;

		realX = (int) ((realX + (realX - frameWidth - 6 * dens)));
		realY = (int) (frameWidth + 6 * dens);

		prepareTextures(logic.cells() >= 16);
	}

	/**
	 * Draws the grid background, border, inner lines and optional labels. The calcWindowRect call
	 * here sets the layout fields that all later drawing and hit-testing use.
	 */
	public void renderField(Canvas c, int cells, int bgcolor) {
		boolean drawMarks = SeaFight.getInstance().settings().showCellsMarkers;
		calcWindowRect();
		paint.setAntiAlias(false);
		paint.setAlpha(255);
		paint.setColor(bgcolor);
		paint.setStrokeWidth(SeaFight.getInstance().isHDPI() ? 1
				: frameWidth);
		paint.setStyle(Paint.Style.FILL);
		int ext = frameWidth + 1;
		// The border rectangle is grown by frameWidth + 1 on each side and by one more pixel on
		// the right and bottom.
		rectTmp.set(realX - ext, realY - ext, realX + realW + ext + 1, realY
				+ realH + ext + 1);
		rectTmp.offset(rectImage.left, rectImage.top);
		c.drawRect(rectTmp, paint);
		paint.setColor(colorFieldsLines);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		c.drawRect(rectTmp, paint);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(0);
		paint.setAlpha(255);

		paint.setColor(colorFieldsLines);
		int xp = realX + rectImage.left;
		int yp = realY + rectImage.top;
		int yy;
		int x = xp + cellDX;
		// Each outer pass draws one inner vertical line, and its inner loop draws the cells - 1
		// horizontal lines.
		for (int xx = 0; xx < cells - 1; xx++) {
			yy = yp + cellDY;
			for (int y = 0; y < cells - 1; y++) {
				c.drawLine(xp, yy, xp + realW, yy, paint);
				yy += cellDY;
			}
			c.drawLine(x, yp, x, yp + realH, paint);
			x += cellDX;
		}
		Rect tr = new Rect();
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		paint.setTextSize(9 * dens);
		// The bounds of "10" give the text height used to place both rows of labels.
		paint.getTextBounds("10", 0, 2, tr);
		paint.setTextAlign(Paint.Align.CENTER);

		if (drawMarks) {
			int dy = tr.height() + frameWidth * 4;
			xp = realX + rectImage.left;
			yp = realY + rectImage.top;
			x = xp + cellDX;
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xff000000);
			paint.setAntiAlias(true);
			for (int xx = 0; xx < cells; xx++) {
				// Column labels come from the digits string resources and sit centred under the
				// border; row labels are 1-based and right-aligned left of the border.
				c.drawText(Messages.get(digits[xx]), x - cellDX / 2, rectTmp.bottom
						+ dy - (dy - tr.height()) / 2, paint);
				x += cellDX;
			}

			yy = yp + cellDY;
			paint.setTextAlign(Paint.Align.RIGHT);
			for (int y = 0; y < cells; y++) {
				c.drawText(String.format("%d", y + 1), rectTmp.left - 4, yy
						- (cellDY - tr.height()) / 2, paint);
				yy += cellDY;
			}
		}
	}

	/**
	 * For (0, 4) this returns the string for d0 followed by 5; digits has 18 entries, so xx runs
	 * from 0 to 17.
	 */
	public static String cellNameByXY(int xx, int yy) {
		return String.format("%s%d", Messages.get(digits[xx]), yy + 1);
	}

	/**
	 * Decodes the four ship images for either the 16-cell or the 10-cell set, and refreshes dens,
	 * only on first use or when the set changes.
	 */
	static public void prepareTextures(boolean cells16) {
		if (!isPrepared || (cells16 != is16CellsStored)) {
			isPrepared = true;
			is16CellsStored = cells16;
			Resources res = SeaFight.getInstance().getResources();
			dens = res.getDisplayMetrics().density;
			shipsBitmaps[0] = BitmapFactory.decodeResource(res,
					cells16 ? R.drawable.corabl_1_16 : R.drawable.corabl_1_10);
			shipsBitmaps[1] = BitmapFactory.decodeResource(res,
					cells16 ? R.drawable.corabl_2_16 : R.drawable.corabl_2_10);
			shipsBitmaps[2] = BitmapFactory.decodeResource(res,
					cells16 ? R.drawable.corabl_3_16 : R.drawable.corabl_3_10);
			shipsBitmaps[3] = BitmapFactory.decodeResource(res,
					cells16 ? R.drawable.corabl_4_16 : R.drawable.corabl_4_10);
		}
	}

	/**
	 * Resource ids of the 18 column labels, indexed by column.
	 */
	final static public int digits[] = { R.string.d0, R.string.d1, R.string.d2, R.string.d3,
			R.string.d4, R.string.d5, R.string.d6, R.string.d7, R.string.d8, R.string.d9,
			R.string.d10, R.string.d11, R.string.d12, R.string.d13, R.string.d14, R.string.d15,
			R.string.d16, R.string.d17, };

	/**
	 * Cells under the press and under the release in double-tap mode.
	 */
	private Point cellTouchTmp = new Point();
	private Point cellTouch = new Point();

	// Animation
	private boolean isWaiting = false;
	/**
	 * Blink phase, and the time in milliseconds of the last toggle.
	 */
	private boolean waitVisible = false;
	private long waitChange = 0;

	/**
	 * synchronized so that wait(300) holds the monitor it needs. The loop wakes about every 300 ms
	 * and toggles the blink only when more than 300 ms have passed and something is animating.
	 * Exceptions are swallowed, and on exit thread is cleared.
	 */
	@Override
	public synchronized void run() {
		try {
			while (!destroyed) {
				if (!destroyed) {
					if (isWaiting || drawSelected || selectionEnabled && selectedCruiser != -1) {
						long ct = System.currentTimeMillis();
						long dc = ct - waitChange;
						if (dc > 300) {
							waitVisible = !waitVisible;
							waitChange = ct;
							invalidate();
						}
					}
					try {
						wait(300);
					} catch (Exception e) {
					}
				}
			}
		} catch (Throwable t) {
		}
		thread = null;
	}

	/**
	 * D-pad arrows move the target one cell. Stepping past the left edge returns -2 and past the
	 * right edge returns -3 without moving; vertical moves are clamped. Centre fires and then
	 * still re-clamps and reports the unchanged cell; otherwise the result is 0.
	 */
	public int onKeyDownEvent(int keyCode, KeyEvent event) {
		int retval = 0;

		int dx = 0;
		int dy = 0;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			parent.onFireAction();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			dy = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			dy = 1;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			dx = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			dx = 1;
			break;
		}

		// Clamps first, so a stored cell from a larger grid is brought inside the current grid.
		cellSelectedX = Math.min(cellSelectedX, parent.logic().cells() - 1);
		cellSelectedY = Math.min(cellSelectedY, parent.logic().cells() - 1);
		cellSelectedX = Math.max(cellSelectedX, 0);
		cellSelectedY = Math.max(cellSelectedY, 0);
		int cellXNew = cellSelectedX, cellYNew = cellSelectedY;
		cellXNew += dx;
		cellYNew += dy;
		// moving past the left or right edge of the field
		if (cellXNew < 0) {
			return -2;
		} else if (cellXNew >= parent.logic().cells()) {
			return -3;
		}

		cellSelectedX = Math.min(cellXNew, parent.logic().cells() - 1);
		cellSelectedY = Math.min(cellYNew, parent.logic().cells() - 1);
		cellSelectedX = Math.max(cellSelectedX, 0);
		cellSelectedY = Math.max(cellSelectedY, 0);
		calcCellRect(cellSelectedX, cellSelectedY);
		drawSelected = true;
		parent.notifyRepaint();
		parent.onMoveTarget();

		return retval;
	}

	/**
	 * Always returns -1.
	 */
	public int onKeyUpEvent(int keyCode, KeyEvent event) {
		int retval = -1;
		return retval;
	}
}
