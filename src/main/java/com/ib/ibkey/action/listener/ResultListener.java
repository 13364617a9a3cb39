package com.ib.ibkey.action.listener;

import com.ib.ibkey.action.IbKeyModel;

/**
 * Listener of specific action
 */

public interface ResultListener {
	/**
	 * Receives the outcome of one action as an IbKeyModel.ActionResult.
	 */
	void onResult(IbKeyModel.ActionResult actionResult);
}
