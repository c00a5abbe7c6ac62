/*
 * A computer opponent that plays on its own background thread. The loop in run waits up to a
 * second on this object's monitor, and whenever canFire allows and the game is not over, it pauses
 * 1.5 seconds and takes one turn. Calls to fire and onFireToFoe wake the loop, as do destroy,
 * startServiceThread and resume. After a section hit the bot keeps shooting along the line of hits
 * through that cell; otherwise it spirals outward from a cell taken from randomCell. The last hit
 * is saved after the base fields and restored from them.
 */
package com.sellevo.seafight.logic;

import com.sellevo.seafight.SeaFightView;

import java.util.ArrayList;

public class SeaFightBot extends SeaFightLogic implements Runnable {

	/**
	 * Volatile so the loop in run sees a stop request made by destroy on another thread.
	 */
	private volatile boolean destroyed = false;
	private Thread thread = null;

	public SeaFightBot(SeaFightLogicCB callback) {
		super(callback);
		startServiceThread();
	}

	/**
	 * A value of -1 means there is no pending hit; onFireToFoe sets this on a section hit and
	 * clears it when a whole ship is hit.
	 */
	private volatile int prevHitX = -1;
	private volatile int prevHitY = -1;

	private void doTurn() {
		if (prevHitX >= 0 && prevHitY >= 0) {
			boolean trY = false;
			boolean trX = false;
			// A hit neighbour on the same row means the ship lies along X, so the bot keeps
			// shooting along that row.
			if (safeFoeAt(prevHitX - 1, prevHitY) == FIELD_SHOT_HIT
					|| safeFoeAt(prevHitX + 1, prevHitY) == FIELD_SHOT_HIT) {
				trX = true;
			} else if (safeFoeAt(prevHitX, prevHitY - 1) == FIELD_SHOT_HIT
					|| safeFoeAt(prevHitX, prevHitY + 1) == FIELD_SHOT_HIT) {
				trY = true;
			}
			// With only one known section the direction is unknown, so randomBi picks the axis.
			if (!trY && !trX) {
				if (randomBi()) {
					trX = true;
				} else {
					trY = true;
				}
			}

			if (trX) {
				if (tryShootX(prevHitX, prevHitY, 1) || tryShootX(prevHitX, prevHitY, -1)) {
					return;
				}
				// Both ends along X are blocked, so the bot switches to Y; the later check retries
				// X when Y was tried first.
				trY = true;
				trX = false;
			}

			if (trY) {
				if (tryShootY(prevHitX, prevHitY, 1) || tryShootY(prevHitX, prevHitY, -1)) {
					return;
				}
				trX = true;
				trY = false;
			}

			if (trX && (tryShootX(prevHitX, prevHitY, 1) || tryShootX(prevHitX, prevHitY, -1))) {
				return;
			}
		}
		// Ring radius r grows from 0 until a shot is made or r exceeds cells; for example, r=1
		// around (2,3) scans its 8 neighbours.
		int sX = randomCell();
		int sY = randomCell();
		int r = 0;
		while (!tryShootR(sX, sY, r++, randomBi())) {
			if (r > cells) {
				break;
			}
		}
	}

	/**
	 * Steps past consecutive hits and fires at the first unknown cell. From x=5 with hits at 4 and
	 * 5 and dx=-1, it shoots x=3; any other cell value or the board edge gives false.
	 */
	private boolean tryShootX(int x, int y, int dx) {
		int to = x + dx;
		while (to < cells && to >= 0) {
			int c2 = safeFoeAt(to, y);
			if (c2 == FIELD_SHOT_HIT) {
				to += dx;
				continue;
			} else if (c2 == FIELD_UNKNOWN) {
				return tryShoot(to, y);
			}
			break;
		}
		return false;
	}

	private boolean tryShootY(int x, int y, int dy) {
		int to = y + dy;
		while (to < cells && to >= 0) {
			int c2 = safeFoeAt(x, to);
			if (c2 == FIELD_SHOT_HIT) {
				to += dy;
				continue;
			} else if (c2 == FIELD_UNKNOWN) {
				return tryShoot(x, to);
			}
			break;
		}
		return false;
	}

	private boolean tryShootR(int x, int y, int r, boolean dire) {
		if (r == 0) {
			return tryShoot(x, y);
		} else {
			int rX = x - r;
			int rY = y - r;
			// Walks the square ring of radius r: top edge, right edge, bottom edge, left edge.
			// Cells off the board are skipped by tryShoot.
			for (; rX <= (x + r); rX++) {
				if (tryShoot(rX, rY)) {
					return true;
				}
			}
			rX = x + r;
			rY = y - r;
			for (; rY <= (y + r); rY++) {
				if (tryShoot(rX, rY)) {
					return true;
				}
			}
			rX = x + r;
			rY = y + r;
			for (; rX >= (x - r); rX--) {
				if (tryShoot(rX, rY)) {
					return true;
				}
			}
			rX = x - r;
			rY = y + r;
			for (; rY >= (y - r); rY--) {
				if (tryShoot(rX, rY)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Only in-bounds unknown cells are fired at, and each shot is also reported through
	 * callback.onFireToMe.
	 */
	private boolean tryShoot(int x, int y) {
		boolean fired = false;
		if (x >= 0 && y >= 0 && x < cells && y < cells) {
			if (safeFoeAt(x, y) == FIELD_UNKNOWN) {
				fireTo(x, y);
				callback.onFireToMe(SeaFightBot.this, x, y);
				fired = true;
			}
		}
		return fired;
	}

	@Override
	public int fire(int x, int y) {
		int c = super.fire(x, y);
		synchronized (this) {
			this.notifyAll();
		}
		return c;
	}

	@Override
	public void onFireToFoe(int x, int y, int code, Cruiser cruiser) {
		if (code == TURN_HIT_SECTION) {
			prevHitX = x;
			prevHitY = y;
		} else if (code == TURN_HIT_SHIP) {
			prevHitX = -1;
			prevHitY = -1;
		}
		super.onFireToFoe(x, y, code, cruiser);
		synchronized (this) {
			this.notifyAll();
		}
	}

	@Override
	public Thread destroy() {
		Thread localThread = thread;
		destroyed = true;
		synchronized (this) {
			this.notifyAll();
		}
		if (localThread != null) {
			while (localThread.isAlive()) {
				Thread.yield();
			}
		}
		return thread;
	}

	/**
	 * A new thread is created only when none exists; otherwise the existing loop is just woken.
	 */
	synchronized protected void startServiceThread() {
		destroyed = false;
		if (thread == null) {
			thread = new Thread(this);
			Thread localThread = thread;
			while (localThread != null) {
				if (localThread.isAlive()) {
					Thread.yield();
				} else {
					break;
				}
			}
			thread.start();
			this.notifyAll();
		} else {
			this.notifyAll();
		}
	}

	@Override
	public void run() {
		try {
			while (!destroyed) {
				if (!destroyed) {
					try {
						if (canFire() && !endGame) {
							Thread.sleep(1500);
							// Rechecked because destroy or the end of the game may happen during
							// the sleep.
							if (!destroyed && canFire() && !endGame) {
								doTurn();
							}
						}
						synchronized (SeaFightBot.this) {
							// The timed wait makes the loop poll again at least once a second even
							// without a notify.
							this.wait(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Throwable e) {
			// any other error ends the bot thread
		}
		thread = null;
	}

	@Override
	public void pause() {
		destroy();
		super.pause();
	}

	@Override
	public void resume(SeaFightView view) {
		startServiceThread();
		synchronized (this) {
			this.notifyAll();
		}
		super.resume(view);
	}

	@Override
	public String asString() {
		String str = super.asString();
		str += "/" + Integer.toString(prevHitX);
		str += "/" + Integer.toString(prevHitY);
		return str;
	}

	@Override
	protected void processSaveString(ArrayList<String> lines, int step) {
		super.processSaveString(lines, step);
		prevHitX = Integer.parseInt(lines.get(step));
		prevHitY = Integer.parseInt(lines.get(step + 1));
	}

}
