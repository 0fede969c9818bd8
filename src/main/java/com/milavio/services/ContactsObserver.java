/*
 * Observes the contacts table and hands every change notification to TasksLogic. Callbacks run on
 * the thread of the Handler passed to the constructor.
 */
package com.milavio.services;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.orhanobut.logger.Logger;
import com.milavio.logic.TasksLogic;

public class ContactsObserver extends ContentObserver
{
	public static final Uri CONTENT_URI	= ContactsContract.Contacts.CONTENT_URI;

	public ContactsObserver(Handler handler)
	{
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange)
	{
		super.onChange(selfChange);
        Logger.w("***********   contacts onChange   ***********");
		TasksLogic.getInstance().handleContactsDataBaseChange();
	}

}
