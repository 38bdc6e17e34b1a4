/*
 * Contract for managers that bind to and unbind from the player's layout and activity.
 */
package com.weltero.tpcontrol.tp4.manager;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;

public interface UIDependantManager extends Manager {
	public void attachUi(Tp4Layout view, MainActivity activity);

	public void detachUi();
}
