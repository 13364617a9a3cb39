package com.ib.data;

/**
 * One entry of the contact list that ContactDetailsObserver.onListLoaded receives.
 */
public class ContactEntry {
}
