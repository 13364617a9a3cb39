/*
 * Callback contract receiving the action result after a contact is added or removed.
 */
package com.ib.ibkey.contact;

import com.ib.ibkey.action.IbKeyModel;

public interface ContactObserver {
	void onContactAdded(IbKeyModel.ActionResult actionResult);

	void onContactRemoved(IbKeyModel.ActionResult actionResult);
}
