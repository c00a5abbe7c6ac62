/*
 * Plays the game over a network connection. Local shots become request messages sent through the
 * connection service under the ticket. Incoming play messages are parsed into turn ownership, both
 * boards, the opponent's shots and the answers to our own shots. A deadline in waitAnswerAt is
 * armed when a shot is sent and cleared when fields or an answer arrive, and check() must be
 * polled to report a timeout. Nothing can be fired or answered until a message carrying both
 * fields has set isInitialized.
 */
package com.sellevo.seafight.logic;

import android.os.RemoteException;

import com.sellevo.seafight.SeaFight;
import net.iharder.Base64;
import com.sellevo.seafight.net.ConnectionService;

import java.util.ArrayList;
import java.util.HashMap;

public class SeaFightNetLogic extends SeaFightLogic {

	private String ticket = "";
	private boolean isInitialized = false;
	/**
	 * Time in milliseconds after which check() reports a missing answer; zero disables the
	 * timeout.
	 */
	private long waitAnswerAt = 0;

	public SeaFightNetLogic(SeaFightLogicCB callback) {
		super(callback);
		initialize(null);
	}

	public SeaFightNetLogic(SeaFightLogicCB callback, String startFrom) {
		super(callback);
		initialize(startFrom);
	}

	/**
	 * Starts the first 10-second wait for the initial fields. startFrom becomes the ticket
	 * attached to every sent message, and the one-argument constructor passes null.
	 */
	private void initialize(String startFrom) {
		waitAnswerAt = System.currentTimeMillis() + 10000;
		ticket = startFrom;
		isInitialized = false;
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	@Override
	protected void processSaveString(ArrayList<String> res, int turnInd) {
	}

	public String asString() {
		return "";
	}

	public void fromString(String str) throws Exception {
	}

	/**
	 * Out-of-range coordinates and an uninitialized game take the same path as a send failure,
	 * calling onReady(3), and the method returns 1 in every case. On success the target cell stays
	 * FIELD_WAIT until onNetPlayAnswer overwrites it with the opponent's value.
	 */
	public int fire(int x, int y) {
		try {
			if (x<0 || x>=cells || y<0 || y>=cells) {
				throw new RemoteException();
			}
			if (!isInitialized()) {
				throw new RemoteException();
			}
			SeaFight.getInstance().service().sendMessage(ticket, String.format("request=%d,%d", x, y));
			waitAnswerAt = System.currentTimeMillis() + 10000;
			ownField[x][y] = FIELD_WAIT;
			notifyOnFireToFoe(x, y, TURN_WAIT, null);
		} catch (RemoteException e) {
			e.printStackTrace();
			callback.onReady(3);
		}
		return 1;
	}

	/**
	 * Ten broken own ships means defeat and ten entries in cruisersFoe means a win; endGame stops
	 * repeat callbacks on later calls.
	 */
	protected void testWinOrDefeat() {
		if (endGame) return;
		if (getBreakedCruisers() == 10) {
			endGame = true;
			callback.onDefeat(this);
		}
		if (cruisersFoe.size() == 10) {
			endGame = true;
			callback.onWin(this);
		}
	}

	@Override
	public void onFireToFoe(int x, int y, int code, Cruiser c) {
		try {
			if (!isInitialized()) {
				throw new RemoteException();
			}
			// cell value reported back to the opponent for this fire result
			int value = 0;
			// Codes not listed here send a value of 0.
			switch (code) {
				case TURN_HIT_SECTION:
				case TURN_HIT_SHIP:
				case TURN_ALREADY_HIT:
				case TURN_ALREADY_HIT_SHIP:
					value = FIELD_SHOT_HIT;
					break;
				case TURN_ALREADY_MISS:
				case TURN_MISS:
					value = FIELD_SHOT_MISS;
					break;
			}
			// The answer is sent before the base class handles the shot, so a send failure skips
			// the local handling.
			SeaFight.getInstance().service().sendMessage(ticket, String.format("answer=%d,%d,%d,%d", code, x, y, value));
			super.onFireToFoe(x, y, code, c);
		} catch (RemoteException e) {
			e.printStackTrace();
			callback.onReady(3);
		}
	}

	public void onNetPlayMessage(String info) throws Exception {
		// The message is space-separated tokens, each either key=value or a bare key stored with
		// an empty value.
		HashMap<String, String> map = new HashMap<String, String>();
		ArrayList<String> partsInfo = ConnectionService.splitStringByWS(info, ' ');
		for (int i=0; i<partsInfo.size(); i++) {
			String partInfo = partsInfo.get(i);
			int eqPos = partInfo.indexOf('=');
			if (eqPos != -1) {
				map.put(partInfo.substring(0, eqPos), partInfo.substring(eqPos + 1));
			} else {
				map.put(partInfo, "");
			}
		}
		if (!map.containsKey("turn")) {
			throw new Exception("Not found turn in play command");
		}
		// Only the part before '@' of the decoded turn owner and of the local username is
		// compared, ignoring case, and isMyTurn is set when they differ.
		String turnfrom = new String(Base64.decode(map.get("turn")));
		int atPos = turnfrom.indexOf("@");
		if (atPos != -1) {
			turnfrom = turnfrom.substring(0, atPos);
		}
		atPos = SeaFight.getInstance().settings().username.indexOf("@");
		String username = SeaFight.getInstance().settings().username;
		if (atPos != -1) {
			username = username.substring(0, atPos);
		}
		isMyTurn = !username.equalsIgnoreCase(turnfrom);
		shotWaitCfm = false;
		// Fields are applied before any request or answer in the same message, so the board size
		// used to check those coordinates is current.
		if (map.containsKey("field_o2m") && map.containsKey("field_m2o")) {
			onNetPlayFields(map.get("field_o2m"), map.get("field_m2o"));
			isInitialized = true;
		}
		if (map.containsKey("request")) {
			onNetPlayRequest(map.get("request"));
		}
		if (map.containsKey("answer")) {
			onNetPlayAnswer(map.get("answer"));
		}
	}

	/**
	 * The text is '/'-separated: a move count, then '-'-separated sunk ships of five comma fields
	 * (flag, a second field not read, size, x, y), then one row string per board line with one
	 * digit per cell. With one part or fewer, the ship list is cleared but moves and board stay
	 * untouched.
	 */
	private void parseField(boolean foe, String mfield) throws Exception {
		ArrayList<String> mfdata = ConnectionService.splitStringByWS(mfield, '/');
		if (foe) {
			cruisersFoe.clear();
		} else {
			cruisers.clear();
		}
		if (mfdata.size() > 1) {
			if (!foe) {
				moves = Integer.parseInt(mfdata.remove(0));
			} else {
				movesFoe = Integer.parseInt(mfdata.remove(0));
			}
			ArrayList<String> brk_ships = ConnectionService.splitStringByWS(mfdata.remove(0), '-');
			for (int i=0; i<brk_ships.size(); i++){
				ArrayList<String> brk_ship = ConnectionService.splitStringByWS(brk_ships.get(i), ',');
				if (brk_ship.size() == 5) {
					Cruiser c = new Cruiser(Integer.parseInt(brk_ship.get(2)),
											Integer.parseInt(brk_ship.get(0)) == 1);
					c.setXY(Integer.parseInt(brk_ship.get(3)), Integer.parseInt(brk_ship.get(4)));
					c.breaked = true;
					c.damaged = true;
					if (foe) {
						cruisersFoe.add(c);
					} else {
						cruisers.add(c);
					}
				}
			}
			int nc = mfdata.size();
			// The row count sets the board size, and the arrays are reallocated only when it
			// changes; otherwise the old values are overwritten row by row.
			if (nc != 10 && nc != 16 && nc != 18) {
				throw new Exception("Unsupported game type");
			}
			if (cells != nc) {
				cells = nc;
				ownField = new int[cells][cells];
				foeField = new int[cells][cells];
			}
			for (int i=0; i<cells; i++) {
				String field_str_line = mfdata.get(i);
				if (field_str_line.length() != cells) {
					throw new Exception("Unsupported game type");
				}
				for (int j=0; j<cells; j++) {
					if (foe) {
						// Character j of row i goes to [j][i], so the first index is the column.
						foeField[j][i] = Integer.parseInt(field_str_line.substring(j, j+1));
					} else {
						ownField[j][i] = Integer.parseInt(field_str_line.substring(j, j+1));
					}
				}
			}
		}
	}

	private void onNetPlayFields(String mfieldA, String mfieldB) throws Exception {
		parseField(true, mfieldA);
		parseField(false, mfieldB);
		// Once the fields arrive, the timeout is cleared and onReady(1) is reported.
		waitAnswerAt = 0;
		callback.onReady(1);
	}

	/**
	 * Once the deadline passes, onReady(2) is reported, and the next report follows 7 seconds
	 * later, until an answer or fields reset waitAnswerAt to 0.
	 */
	public void check() {
		if (waitAnswerAt > 0) {
			if (waitAnswerAt < System.currentTimeMillis()) {
				waitAnswerAt = System.currentTimeMillis() + 7000;
				callback.onReady(2);
			}
		}
	}

	/**
	 * A malformed or out-of-range request is dropped silently; a valid one is applied to the local
	 * board before the callback.
	 */
	private void onNetPlayRequest(String request) {
		ArrayList<String> mfdata = ConnectionService.splitStringByWS(request, ',');
		if (mfdata.size() == 2) {
			int x = Integer.parseInt(mfdata.get(0));
			int y = Integer.parseInt(mfdata.get(1));
			if (x >= 0 && y >= 0 && x < cells && y < cells) {
				fireTo(x,y);
				callback.onFireToMe(this, x, y);
			}
		}
	}

	/**
	 * Needs the hit cell already set to FIELD_SHOT_HIT. It takes the longer run of hits through
	 * (x,y). For example, hits at (4,2) to (4,4) give size 3, flag true and origin (4,2).
	 */
	private Cruiser createCruiserAt(int x, int y) {
		int x1 = x;
		int x2 = x;
		int y1 = y;
		int y2 = y;
		int i;
		// Each scan starts at (x,y) itself, so a lone hit gives a run of 1 in both directions.
		for (i=x; i<cells; i++) {
			if (this.ownField[i][y] != FIELD_SHOT_HIT) break;
			x2 = i;
		}
		for (i=x; i>=0; i--) {
			if (this.ownField[i][y] != FIELD_SHOT_HIT) break;
			x1 = i;
		}
		for (i=y; i<cells; i++) {
			if (this.ownField[x][i] != FIELD_SHOT_HIT) break;
			y2 = i;
		}
		for (i=y; i>=0; i--) {
			if (this.ownField[x][i] != FIELD_SHOT_HIT) break;
			y1 = i;
		}
		int dx = x2-x1+1;
		int dy = y2-y1+1;
		// Made from its save string: setXY would redraw ownField from the sunk ships alone, losing
		// the hits on a ship not sunk yet.
		return cruiserFromString(x1 + ":" + y1 + ":" + Math.max(dx, dy) + ":false:false:" + (dy > dx));
	}

	/**
	 * Handles answers to our own shots. The reported cell value is stored as sent, and a
	 * TURN_HIT_SHIP code attaches a ship rebuilt from the run of hits through that cell.
	 */
	private void onNetPlayAnswer(String answer) {
		ArrayList<String> mfdata = ConnectionService.splitStringByWS(answer, ',');
		if (mfdata.size() == 4) {
			int code = Integer.parseInt(mfdata.get(0));
			int x = Integer.parseInt(mfdata.get(1));
			int y = Integer.parseInt(mfdata.get(2));
			int value = Integer.parseInt(mfdata.get(3));
			if (x >= 0 && y >= 0 && x < cells && y < cells) {
				ownField[x][y] = value;
				waitAnswerAt = 0;
				notifyOnFireToFoe(x, y, code, code == TURN_HIT_SHIP ?
						createCruiserAt(x,y) : null);
			}
		}
	}
}
