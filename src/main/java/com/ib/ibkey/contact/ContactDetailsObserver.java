/*
 * Callback contract for contact-detail screens: beyond the add and remove results it inherits, it
 * receives the loaded contact list, send-phone errors and a contact's photo.
 */
package com.ib.ibkey.contact;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.data.ContactEntry;

import com.ib.ibkey.action.ActivationModel;

import java.util.ArrayList;

public interface ContactDetailsObserver extends ContactObserver {
	void onListLoaded(ArrayList<ContactEntry> list);
	void onError(ActivationModel.SendPhoneResult activationResult);
	void onPhotoLoaded(SecondFactorType type, String userId, Bitmap photo, String displayName);
}
