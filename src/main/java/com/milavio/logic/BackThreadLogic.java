package com.milavio.logic;

import android.content.Context;

import com.milavio.data.contact.Contact;
import com.milavio.utils.SimplerSerialExecutor;

import java.util.LinkedHashMap;

/**
 * Runs background work one task at a time and keeps the all-contacts map until resetLogic.
 */
public class BackThreadLogic extends BaseLogic {

    private static BackThreadLogic instance;
    private final SimplerSerialExecutor executor = new SimplerSerialExecutor();
    private LinkedHashMap<Long, Contact> allContactsMap;

    private BackThreadLogic() {
    }

    public static BackThreadLogic getInstance() {
        if (instance == null) {
            instance = new BackThreadLogic();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public synchronized LinkedHashMap<Long, Contact> getAllContactsMap(Context context) {
        if (allContactsMap == null) {
            allContactsMap = ContactsLogic.getInstance().createContactsMap(context);
        }
        return allContactsMap;
    }

    // The next getAllContactsMap reads the contacts again.
    public synchronized void resetLogic() {
        allContactsMap = null;
    }

    @Override
    public void killLogic() {
        instance = null;
    }
}
