/*
 * Callback interface through which the game logic reports shot results, win, defeat and readiness
 * to its owner.
 */
package com.sellevo.seafight.logic;

import android.os.RemoteException;

public interface SeaFightLogicCB {

	void onFireToMe(SeaFightLogic logic, int x, int y);

	void onFireToFoe(SeaFightLogic logic, int x, int y, int r,
			SeaFightLogic.Cruiser cr) throws RemoteException;

	void onWin(SeaFightLogic logic);

	void onDefeat(SeaFightLogic logic);

	void onReady(int flags);

}
