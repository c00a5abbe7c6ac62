/*
 * Holds the game state of a two-player sea battle on a square grid: the own and foe cell maps, the
 * own fleet, the sunk foe ships and the turn flags. Ships are placed by randomize or by moving and
 * rotating Cruiser objects; each move clamps the ship to the board and rebuilds the own map, where
 * overlapping or touching ships become collisions that clear canPlay. An outgoing shot sets
 * shotWaitCfm in fireTo until onFireToFoe applies the result to the foe map and the turn. An
 * incoming shot goes through fire, which updates the own map and reports the result through the
 * callback. The whole state round-trips as a slash-separated string through asString and
 * fromString.
 */
package com.sellevo.seafight.logic;

import android.os.RemoteException;
import android.text.TextUtils;

import com.sellevo.seafight.SeaFight;
import com.sellevo.seafight.SeaFightView;

import java.util.ArrayList;

public class SeaFightLogic {

	/**
	 * Cell states stored in ownField and foeField; FIELD_UNKNOWN (0) is also the value of a fresh
	 * int array, so a new field starts empty.
	 */
	public static final int FIELD_UNKNOWN   = 0;
	public static final int FIELD_CRUISER   = 1;
	public static final int FIELD_DISABLED  = 2;
	public static final int FIELD_SHOT_HIT  = 3;
	public static final int FIELD_SHOT_MISS = 4;
	public static final int FIELD_BOMB      = 5;
	public static final int FIELD_COLLISION = 6;
	public static final int FIELD_WAIT      = 7;

	
	/**
	 * Result codes of a shot, produced by fire and consumed by onFireToFoe.
	 */
	public static final int TURN_UNKNOWN   = 1;
	public static final int TURN_HIT_SECTION = 2;
	public static final int TURN_HIT_SHIP   = 3;
	public static final int TURN_ALREADY_HIT = 4;
	public static final int TURN_ALREADY_MISS = 5;
	public static final int TURN_ALREADY_HIT_SHIP = 6;
	public static final int TURN_MISS      = 7;
	public static final int TURN_WRONG_TURN      = 8;
	public static final int TURN_WAIT      = 9;
	
	/**
	 * A ship of cells squares whose top-left square is (x, y), running down when vertical and
	 * right otherwise; it is an inner class, so moving it rewrites the enclosing logic's own map.
	 */
	public class Cruiser {
		private int x;
		/**
		 * breaked means every square has been hit; damaged means at least one has.
		 */
		public boolean breaked = false;
		public boolean damaged = false;
		public final int cells;
		private int y;
		private boolean vertical;
		
		Cruiser(int c, boolean vert) {
			cells = c;
			vertical = vert;
		}

		public int x () {
			return x;
		}
		
		public int y () {
			return y;
		}
		
		/**
		 * Each call rebuilds the whole own map from all ships, so a single move can flag
		 * collisions anywhere on the board.
		 */
		public void setXY(int newx, int newy) {
			x = newx;
			y = newy;
			updateFieldMap();
		}
		
		public int xcells () {
			return !vertical ? cells : 1;
		}
		
		public int ycells () {
			return vertical ? cells : 1;
		}
		
		/**
		 * Inclusive last column; for a horizontal 4-cell ship at x=3 this gives 3+4-1=6.
		 */
		public int xEnd () {
			return vertical ? x : x + cells - 1;
		}
		
		public int yEnd () {
			return ! vertical ? y : y + cells - 1;
		}
		
		/**
		 * After the turn the ship is clamped back onto the board, because a long ship near an edge
		 * may stick out once rotated.
		 */
		public void rotate () {
			vertical = !vertical;
			validateCruiser(this);
			updateFieldMap();			
		}
		
		/**
		 * Format is x:y:cells:breaked:damaged:vertical, e.g. "3:5:4:false:true:true";
		 * cruiserFromString reads the same positions back.
		 */
		public String asString() {
			String v = "";
			v += Integer.toString(x) + ":";
			v += Integer.toString(y) + ":";
			v += Integer.toString(cells) + ":";
			v += Boolean.toString(breaked) + ":";
			v += Boolean.toString(damaged) + ":";
			v += Boolean.toString(vertical);
			return v;
		}

		public boolean isVertical() {
			return vertical;
		}
		
	}
	
	private boolean canPlay = true;
	protected int cells = 10;
	public ArrayList<Cruiser> cruisers;
	/**
	 * Rebuilds a ship from the Cruiser.asString format and returns null when fewer than six fields
	 * are present; position is set directly, so the own map is not rebuilt here.
	 */
	public Cruiser cruiserFromString(String v) {
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
		splitter.setString(v);
		Cruiser c = null;
		ArrayList<String> parts = new ArrayList<String>();
		for (String i : splitter) {
			parts.add(i);
		}
		if (parts.size() < 6) {
			return null;
		}
		c = new Cruiser(Integer.parseInt(parts.get(2)), Boolean.parseBoolean(parts.get(5)));
		c.x = Integer.parseInt(parts.get(0));
		c.y = Integer.parseInt(parts.get(1));
		c.breaked = Boolean.parseBoolean(parts.get(3));
		c.damaged = Boolean.parseBoolean(parts.get(4));
		return c;
	}
	protected final SeaFightLogicCB callback;
	public ArrayList<Cruiser> cruisersFoe;
	public Thread destroy () {
		return null;
	}
	/**
	 * Clamps the ship so every square lies on the board; with cells=10 a horizontal 4-cell ship at
	 * x=8 moves to x=min(8, 10-4)=6.
	 */
	private void validateCruiser (Cruiser c) {
		c.x = Math.max(c.x, 0);
		c.y = Math.max(c.y, 0);
		c.x = Math.min(c.x, cells - c.xcells());
		c.y = Math.min(c.y, cells - c.ycells());
	}
	public static boolean randomBi () {
		return Math.random() < 0.5;
	}
	protected int randomCell () {
		return (int) (Math.random() * cells);
	}
	public boolean crossTouchDisabled() {
		return ! SeaFight.getInstance().settings().cornersTouch;
	}
	/**
	 * Two passes: the first stamps every ship square and marks squares claimed twice as
	 * collisions; the second tests each square next to a ship (end, sides and, when corner
	 * touching is off, the four diagonal corners) and marks both squares when the neighbour is
	 * occupied. canPlay is true afterwards only if neither pass found a clash.
	 */
	public void updateFieldMap () {
		canPlay = true;
		for (int x = 0; x < cells; x++)
			for (int y = 0; y < cells; y++)
				ownField[x][y] = FIELD_UNKNOWN;
		for (int i = 0; i < cruisers.size(); i++) {
			Cruiser cr = cruisers.get(i);
			for (int x = cr.x(); x < cr.x() + cr.xcells(); x++)
				for (int y = cr.y(); y < cr.y() + cr.ycells(); y++) {
					if (ownField[x][y] == FIELD_CRUISER) {
						canPlay = false;
						ownField[x][y] = FIELD_COLLISION;
					} else if (ownField[x][y] != FIELD_COLLISION) {
						ownField[x][y] = FIELD_CRUISER;
					}
				}
		}
		for (int i = 0; i < cruisers.size(); i++) {
			Cruiser cr = cruisers.get(i);
			if (cr.vertical) {
				checkCollision(cr.x(),cr.y(), cr.x(), cr.y() - 1);
				checkCollision(cr.x(),cr.yEnd(), cr.x(), cr.yEnd() + 1);
				if (crossTouchDisabled()) {
					checkCollision(cr.x(), cr.y(), cr.x() - 1, cr.y() - 1);  // corners
					checkCollision(cr.x(), cr.y(), cr.x() + 1, cr.y() - 1);
					checkCollision(cr.x(), cr.yEnd(), cr.x() - 1, cr.yEnd() + 1);
					checkCollision(cr.x(), cr.yEnd(), cr.x() + 1, cr.yEnd() + 1);
				}

				for (int j = cr.y(); j < cr.y() + cr.ycells(); j++) {
					checkCollision(cr.x(),j, cr.x() - 1, j);
					checkCollision(cr.x(),j, cr.x() + 1, j);
				}
			} else {
				checkCollision(cr.x(),cr.y(), cr.x() - 1, cr.y());
				checkCollision(cr.xEnd(),cr.y(), cr.xEnd() + 1, cr.y());
				if (crossTouchDisabled()) {
					checkCollision(cr.x(), cr.y(), cr.x() - 1, cr.y() - 1);  // corners
					checkCollision(cr.x(), cr.y(), cr.x() - 1, cr.y() + 1);
					checkCollision(cr.xEnd(), cr.y(), cr.xEnd() + 1, cr.y() - 1);
					checkCollision(cr.xEnd(), cr.y(), cr.xEnd() + 1, cr.y() + 1);
				}

				for (int j = cr.x(); j < cr.x() + cr.xcells(); j++) {
					checkCollision(j,cr.y(), j, cr.y() - 1);
					checkCollision(j,cr.y(), j, cr.y() + 1);
				}
			}
				
		}
	}
	/**
	 * Neighbours off the board read as FIELD_UNKNOWN through safeAt, so ships at the edge never
	 * register a collision there.
	 */
	private void checkCollision (int x1, int y1, int x2, int y2) {
		if (this.safeAt(x2, y2) != FIELD_UNKNOWN) {
			safeSetOwn(x1, y1, FIELD_COLLISION);
			safeSetOwn(x2, y2, FIELD_COLLISION);
			canPlay = false;
		}
	}
	/**
	 * Clears both maps and places the fleet of ten ships (sizes 4,3,3,2,2,2,1,1,1,1) largest
	 * first, so the biggest ship gets the most open board.
	 */
	public void randomize () {
		cruisers.clear();
		cruisersFoe.clear();
		for (int x = 0; x < cells; x++)
			for (int y = 0; y < cells; y++) {
				ownField[x][y] = FIELD_UNKNOWN;
				foeField[x][y] = FIELD_UNKNOWN;
			}
		
		cruisers.add(new Cruiser (4, randomBi()));
		cruisers.add(new Cruiser (3, randomBi()));
		cruisers.add(new Cruiser (3, randomBi()));
		cruisers.add(new Cruiser (2, randomBi()));
		cruisers.add(new Cruiser (2, randomBi()));
		cruisers.add(new Cruiser (2, randomBi()));
		cruisers.add(new Cruiser (1, randomBi()));
		cruisers.add(new Cruiser (1, randomBi()));
		cruisers.add(new Cruiser (1, randomBi()));
		cruisers.add(new Cruiser (1, randomBi()));
		
		for (int i = 0; i < cruisers.size(); i++) {
			Cruiser c = cruisers.get(i);
			boolean found = false;
			// Each attempt picks a random start and scans in all four direction combinations; if
			// all fail, a new random start is tried until the ship fits.
			while (! found) {
				int x = randomCell ();
				int y = randomCell ();
				boolean findMovePositive = randomBi();
				boolean findDirection = randomBi();
				found = findPlace (c, x, y, findMovePositive, findDirection);
				if (! found)
					found = findPlace (c, x, y, 
							!findMovePositive, findDirection);
				if (! found)
					found = findPlace (c, x, y, 
							findMovePositive, 
							!findDirection);
				if (! found)
					found = findPlace (c, x, y, 
							!findMovePositive,
							!findDirection);
				if (found) {
					x = c.x;
					y = c.y;
					// Stamps the ship into ownField right away, so testCruiser sees it as occupied
					// when the next ship is placed.
					for (int j = 0; j < c.cells; j++) {
						ownField[x][y] = FIELD_CRUISER;
						if (c.vertical) 
							y++;
						else
							x++;
					}
				}
			}
		}
	}
	/**
	 * Scans from (x, y) along one axis only (y when findDirection is true, x otherwise), stepping
	 * -1 when findMovePositive is true and +1 otherwise, and stores the first fitting position in
	 * c.
	 */
	private boolean findPlace(Cruiser c, int x, int y, boolean findMovePositive, boolean findDirection) {
		int xx = x;
		int yy = y;
		boolean found = false;
		// The whole ship must lie on the board: with cells=10 a 4-wide ship needs xx<=6.
		while (
				xx >= 0 && 
				xx + c.xcells() <= cells &&
				yy >= 0 && 
				yy + c.ycells() <= cells ) {
			found = testCruiser (c, xx, yy);
			if (found)
				break;
			if (findDirection) {
				yy += (findMovePositive) ? -1 : 1;
			} else {
				xx += (findMovePositive) ? -1 : 1;
			}
			
		}
		if (found) {
			c.x = xx;
			c.y = yy;
		}
		return found;
	}
	/**
	 * Off-board coordinates read as FIELD_UNKNOWN, so neighbour checks can look past the edge
	 * without bounds errors.
	 */
	protected int safeAt (int x, int y) {
		return (x < 0 || y < 0 || x >= cells || y >= cells) ?
			FIELD_UNKNOWN : at (x, y, false);
	}
	protected int safeFoeAt (int x, int y) {
		return (x < 0 || y < 0 || x >= cells || y >= cells) ?
			FIELD_UNKNOWN : at (x, y, true);
	}
	/**
	 * No bounds check; callers must pass 0 <= x, y < cells.
	 */
	public int at (int x, int y, boolean foeField) {
		return (!foeField) ? ownField[x][y] : this.foeField[x][y];
	}
	private void safeSetOwn (int x, int y, int v) {
		if (x >= 0 && y >= 0 && x < cells && y < cells)
			ownField[x][y] = v;
	}
	/**
	 * Requires each ship square and all eight neighbours of each to be FIELD_UNKNOWN, so random
	 * placement never lets ships touch, even at corners, whatever the corner setting.
	 */
	private boolean testCruiser(Cruiser c, int x, int y) {
		boolean ok = true;
		for (int i = x; i < x + c.xcells(); i++)
			for (int j = y; j < y + c.ycells(); j++) {
				ok = 
					safeAt (i, j) == FIELD_UNKNOWN && 
					safeAt (i - 1, j) == FIELD_UNKNOWN && 
					safeAt (i, j - 1) == FIELD_UNKNOWN && 
					safeAt (i + 1, j) == FIELD_UNKNOWN && 
					safeAt (i, j + 1) == FIELD_UNKNOWN && 
					safeAt (i - 1, j - 1) == FIELD_UNKNOWN && 
					safeAt (i - 1, j + 1) == FIELD_UNKNOWN && 
					safeAt (i + 1, j + 1) == FIELD_UNKNOWN && 
					safeAt (i + 1, j - 1) == FIELD_UNKNOWN;
				if (! ok)
					return false;
			}
		return ok;
	}
	protected boolean endGame = false;
	/**
	 * Shared state is volatile so writes from one thread are seen by threads reading the turn and
	 * move counters.
	 */
	public volatile int moves;
	protected volatile boolean isMyTurn = false;
	protected volatile boolean shotWaitCfm = false;
	protected int [][] foeField;
	protected int [][] ownField;
	
	public volatile int movesFoe;
	public SeaFightLogic (SeaFightLogicCB cb) {
		ownField = new int[cells][cells];
		foeField = new int[cells][cells];
		moves = 0;
		movesFoe = 0;
		cruisers = new ArrayList<SeaFightLogic.Cruiser>();
		cruisersFoe = new ArrayList<SeaFightLogic.Cruiser>();
		callback = cb;
	}
	/**
	 * Resizes the board and resets turn and end flags but leaves the ship lists as they are.
	 */
	public void createField (int cells) {
		this.cells = cells;
		isMyTurn = false;
		shotWaitCfm = false;
		endGame = false;
		ownField = new int[cells][cells];
		foeField = new int[cells][cells];
	}
	public int cells () {
		return cells;
	}
	/**
	 * Firing is allowed only on our turn and when no earlier shot is still waiting for its result.
	 */
	public boolean canFire() {
		return isMyTurn && !shotWaitCfm;
	}
	public void startGame (boolean t) {
		isMyTurn = t;
		shotWaitCfm = false;
		moves = 0;
	}
	/**
	 * Returns r unchanged, so fire can return and report its result in one step; a RemoteException
	 * from the callback is printed and reported through onReady(3).
	 */
	protected int notifyOnFireToFoe (int x, int y, int r, Cruiser c) {
		try {
			callback.onFireToFoe(SeaFightLogic.this, x, y, r, c);
		} catch (RemoteException e) {
			e.printStackTrace();
			callback.onReady(3);
		}
		return r;
	}
	/**
	 * Copies state from the opponent's logic: their own map becomes our fully known foe map, and
	 * their view of our board fills our own map. A FIELD_WAIT cell means a shot whose result was
	 * never delivered, so it is replayed through fire after the turn flags are set. Every opponent
	 * ship is added to cruisersFoe marked broken and damaged.
	 */
	public void syncWithRemote (SeaFightLogic s) {
		int xw = -1, yw = -1;
		for (int x = 0; x < cells; x++) {
			for (int y = 0; y < cells; y++) {
				foeField [x][y] = s.ownField[x][y];
				if (s.foeField[x][y] != FIELD_UNKNOWN) {
					if (s.foeField[x][y] == FIELD_WAIT) {
						xw = x;
						yw = y;
					} else {
						ownField [x][y] = s.foeField[x][y];
					}
				}
			}
		}
		cruisersFoe.clear();
		for (int i = 0; i < s.cruisers.size(); i++) {
			Cruiser c = s.cruisers.get(i);
			c.breaked = true;
			c.damaged = true;
			cruisersFoe.add(c);
		}
		
		moves = s.movesFoe;
		// The opponent's turn flag is inverted because only one side can hold the turn.
		isMyTurn = ! (s.isMyTurn);
		shotWaitCfm = false;
		if (xw != -1 && yw != -1)
			fire(xw, yw);
		testWinOrDefeat();
	}
	/**
	 * Applies an incoming shot at (x, y) to the own map and reports one TURN_ code through the
	 * callback; hits leave the turn with the shooter, and only a fresh miss gives it to us.
	 */
	public int fire (int x, int y) {
		int r;
		// An incoming shot is rejected while it is our turn and we are free to fire.
		if (canFire()) {
			return notifyOnFireToFoe (x, y, TURN_WRONG_TURN, null);
		}
		if (x < 0 || y < 0 || x >= cells || y >= cells) {
			return notifyOnFireToFoe (x, y, TURN_WRONG_TURN, null);
		}
		int v = ownField[x][y];
		if (v == FIELD_CRUISER) {
			ownField[x][y] = FIELD_SHOT_HIT;
			// Returns the ship only when this hit completes it; a partial hit only marks it
			// damaged and yields TURN_HIT_SECTION.
			Cruiser c = checkHitCruiser(x, y);
			if (c != null) {
				markCruiser (c, false);
				r = TURN_HIT_SHIP;
				return notifyOnFireToFoe (x, y, r, c);
			} else {
				r = TURN_HIT_SECTION;
				return notifyOnFireToFoe (x, y, r, null);
			}
		} else {
			if (v == FIELD_SHOT_HIT || v == FIELD_SHOT_MISS) {
				if (v == FIELD_SHOT_HIT) { // already hit
					// A repeated hit on a sunk ship reports it again as TURN_ALREADY_HIT_SHIP so
					// the shooter can still record the whole ship.
					Cruiser c = checkHitCruiser(x, y);
					if (c != null) {
						markCruiser (c, false);
						r = TURN_ALREADY_HIT_SHIP;
						return notifyOnFireToFoe (x, y, r, c);
					} else {
						r = TURN_ALREADY_HIT;
						return notifyOnFireToFoe (x, y, r, null);
					}
				} else {
					r = TURN_ALREADY_MISS;
					return notifyOnFireToFoe (x, y, r, null);
				}
			} else {
				ownField[x][y] = FIELD_SHOT_MISS;
				isMyTurn = true;
				r = TURN_MISS;
				return notifyOnFireToFoe (x, y, r, null);
			}
		}
	}
	/**
	 * Only records that a shot is pending; the result arrives later through onFireToFoe, which
	 * clears the flag.
	 */
	public void fireTo(int x, int y) {
		shotWaitCfm = true;
	}
	/**
	 * Applies the result of our own shot to the foe map: a miss passes the turn, hits and repeat
	 * shots keep it, TURN_WAIT marks the cell pending without touching the turn, and any other
	 * code such as TURN_WRONG_TURN drops it.
	 */
	public void     onFireToFoe (int x, int y, int r, Cruiser cr) {
		shotWaitCfm = false;
		if (r == TURN_MISS) {
			foeField [x][y] = FIELD_SHOT_MISS;
			isMyTurn = false;
		} else {
			if (r == TURN_HIT_SECTION || r == TURN_ALREADY_HIT) {
				foeField [x][y] = FIELD_SHOT_HIT;
				isMyTurn = true;
			} else if (r == TURN_HIT_SHIP) {
				foeField[x][y] = FIELD_SHOT_HIT;
				markCruiser (cr, true);
				isMyTurn = true;
				// Sunk foe ships are counted by list size, so this add is what brings the win
				// check closer.
				cruisersFoe.add(cr);
				testWinOrDefeat();
			} else if (r == TURN_ALREADY_HIT_SHIP) {
				foeField[x][y] = FIELD_SHOT_HIT;			
				isMyTurn = true;
				testWinOrDefeat();
			} else if (r == TURN_ALREADY_MISS) {
				foeField [x][y] = FIELD_SHOT_MISS;
				isMyTurn = true;
			} else if (r == TURN_WAIT) {
				foeField[x][y] = FIELD_WAIT;
			} else {
				isMyTurn = false;
			}
		}
	}
	
	
	/**
	 * Runs at most once per game thanks to endGame; defeat is when every own ship is broken, win
	 * is when the foe list reaches the size of the own fleet.
	 */
	protected void testWinOrDefeat() {
		if (endGame)
			return;
		if (getBreakedCruisers() == cruisers.size()) {
			endGame = true;
			callback.onDefeat(this);
		}
		if (cruisersFoe.size() == cruisers.size()) {
			endGame = true;
			callback.onWin(this);
		}
		
	}
	/**
	 * Marks the squares around a sunk ship as disabled (on the foe map when flag is true,
	 * otherwise on the own map), covering corners only when corner touching is off, then flags the
	 * ship broken and checks for game end.
	 */
	private void markCruiser(Cruiser cr, boolean flag) {
		if (cr.vertical) {
			for (int i = cr.y(); i <= cr.yEnd(); i++) {
				markDisabled (cr.x() - 1, i, flag);
				markDisabled (cr.x() + 1, i, flag);
			}
			markDisabled (cr.x(), cr.y() - 1, flag);
			markDisabled (cr.x(), cr.yEnd() + 1, flag);
			if (crossTouchDisabled()) {
				markDisabled (cr.x() - 1, cr.y() - 1, flag);
				markDisabled (cr.x() + 1, cr.y() - 1, flag);
				markDisabled (cr.x() - 1, cr.yEnd() + 1, flag);
				markDisabled (cr.x() + 1, cr.yEnd() + 1, flag);
			}
		} else {
			for (int i = cr.x(); i <= cr.xEnd(); i++) {
				markDisabled (i, cr.y() - 1, flag);
				markDisabled (i, cr.y() + 1, flag);
			}
			markDisabled (cr.x() - 1, cr.y(), flag);
			markDisabled (cr.xEnd() + 1, cr.y(), flag);
			if (crossTouchDisabled()) {
				markDisabled (cr.x() - 1, cr.y() - 1, flag);
				markDisabled (cr.x() - 1, cr.y() + 1, flag);
				markDisabled (cr.xEnd() + 1, cr.y() - 1, flag);
				markDisabled (cr.xEnd() + 1, cr.y() + 1, flag);
			}
		}
		
		cr.breaked = true;
		testWinOrDefeat();
	}
	/**
	 * Only empty squares become disabled, so hits, misses and ships next to the sunk ship keep
	 * their state; off-board squares are ignored.
	 */
	private void markDisabled (int x, int y, boolean foeFlag) {
		if (x < 0 || y < 0 || x >= cells || y >= cells)
			return;
		if (foeFlag) {
			if (foeField[x][y] == FIELD_UNKNOWN)
				foeField[x][y] = FIELD_DISABLED;
		} else {
			if (ownField[x][y] == FIELD_UNKNOWN)
				ownField[x][y] = FIELD_DISABLED;
		}
	}
	/**
	 * Returns the first own ship whose inclusive bounds contain (x, y), or null for open water.
	 */
	private	Cruiser cruiserByXY (int x, int y) {
		for (int i = 0; i < cruisers.size(); i++) {
			Cruiser c = cruisers.get(i);
			if (x >= c.x() && x <= c.xEnd() && y >= c.y() && y <= c.yEnd())
				return c;
		}
		return null;
	}
	
	/**
	 * Fixed at ten, the number of ships randomize creates.
	 */
	public int getTotalCruisers() {
		return 10;
	}
	
	public int getBreakedCruisers() {
		int t = 0;
		for (int i = 0; i < cruisers.size(); i++)
			if (cruisers.get(i).breaked)
				t++;
		return t;
	}
	public int getFoeBreakedCruisers() {
		int t = 0;
		for (int i = 0; i < cruisersFoe.size(); i++)
			if (cruisersFoe.get(i).breaked)
				t++;
		return t;
	}

	/**
	 * Counts ships that were hit but are still afloat.
	 */
	public int getDamagedCruisers() {
		int t = 0;
		for (int i = 0; i < cruisers.size(); i++)
			if (!cruisers.get(i).breaked && cruisers.get(i).damaged)
				t++;
		return t;
	}
	/**
	 * Marks the ship at (x, y) damaged and returns it only if all its squares are FIELD_SHOT_HIT,
	 * otherwise null.
	 */
	private Cruiser checkHitCruiser(int x, int y) {
		Cruiser c;
		c = cruiserByXY(x, y);
		if (c != null) {
			c.damaged = true;
			for (int i = c.x(); i < c.x() + c.xcells(); i++)
				for (int j = c.y(); j < c.y() + c.ycells(); j++)
					if (ownField[i][j] != FIELD_SHOT_HIT)
						return null;
			return c;
		}
		return null;
	}
	
	/**
	 * Reads the asString format: size, own ship count and ships, foe ship count and ships, own
	 * map, foe map, turn, pending flag, moves, then any extra fields for subclasses. The field is
	 * recreated before the maps are loaded, so the maps take the saved size.
	 */
	public void fromString (String v) throws Exception {
		cruisers.clear();
		cruisersFoe.clear();
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
		splitter.setString(v);
		ArrayList<String> parts = new ArrayList<String>();
		for (String i : splitter) 
			parts.add(i);
		int i;
		int cruisersCount;
		if (parts.size() < 6) 
			throw new Exception ("Invalid save state");
		createField(Integer.parseInt(parts.get(0)));
		cruisersCount = Integer.parseInt (parts.get(1));
		for (i = 2; i < cruisersCount + 2; i++)
			cruisers.add(cruiserFromString(parts.get(i)));
		int o = cruisersCount + 2;
		cruisersCount = Integer.parseInt (parts.get(o));
		for (i = o + 1; i < o + cruisersCount + 1; i++)
			cruisersFoe.add(cruiserFromString(parts.get(i)));
		// o now points at the last foe ship, so the two maps follow at o+1 and o+2.
		o += cruisersCount;
		fieldFromString (parts.get(o + 1), false);
		fieldFromString (parts.get(o + 2), true);
		isMyTurn = Boolean.parseBoolean(parts.get(o + 3));
		shotWaitCfm = Boolean.parseBoolean(parts.get(o + 4));
		// A shot pending at save time cannot get its result after a reload, so the flag is always
		// cleared.
		if (shotWaitCfm)
			shotWaitCfm = false;
		
		moves = Integer.parseInt(parts.get(o + 5));
		processSaveString(parts, o + 6);
	}
	/**
	 * Hook for subclasses to read extra save fields; i is the index of the first part after moves.
	 */
	protected void processSaveString(ArrayList<String> parts, int i) {
	}
	/**
	 * Example with no ships on a 2x2 board: "2/0/0/0.0:0.0/0.0:0.0/false/false/0".
	 */
	public String asString() {
		String v = "";
		v += Integer.toString(cells) + "/";
		v += Integer.toString(cruisers.size()) + "/";
		int i;
		for (i = 0; i < cruisers.size(); i++) 
			v += cruisers.get(i).asString() + "/";
		v += Integer.toString(cruisersFoe.size()) + "/";
		for (i = 0; i < cruisersFoe.size(); i++) 
			v += cruisersFoe.get(i).asString() + "/";
		v += fieldAsString(false) + "/";
		v += fieldAsString(true);
		v += "/" + Boolean.toString(isMyTurn);
		v += "/" + Boolean.toString(shotWaitCfm);
		v += "/" + Integer.toString(moves);
		return v;
	}
	/**
	 * Columns (x) are separated by ':' and values within a column (y) by '.'; input wider or
	 * taller than the board throws.
	 */
	private void fieldFromString (String v, boolean foe) throws Exception {
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
		splitter.setString(v);
		int x = 0;
		for (String s : splitter) {
			TextUtils.StringSplitter splitterY = new TextUtils.SimpleStringSplitter('.');
			splitterY.setString(s);
			int y = 0;
			if (x >= cells)
				throw new Exception ("Invalid save state");
			for (String sy : splitterY) {
				if (y >= cells)
					throw new Exception ("Invalid save state");
				if (foe)
					foeField[x][y] = Integer.parseInt(sy);
				else
					ownField[x][y] = Integer.parseInt(sy);
				y++;
			}
			x++;
		}
	}
	/**
	 * With cells=2 and a ship at (0,1) the own map gives "0.1:0.0".
	 */
	private String fieldAsString (boolean foe) {
		String v = "";
		int x, y;
		for (x = 0; x < cells; x++) {
			if (x > 0)
				v += ":";
			for (y = 0; y < cells; y++) {
				if (y > 0)
					v += ".";
				v += Integer.toString(foe ? foeField[x][y] : ownField[x][y]);
			}
		}
		return v;
	}
	
	public void pause() {
	}
	public void resume (SeaFightView v) {
		
	}
	public void check() {
		
	}
	/**
	 * False when the last updateFieldMap found overlapping or touching ships.
	 */
	public boolean canPlay() {
		return canPlay;
	}

}
