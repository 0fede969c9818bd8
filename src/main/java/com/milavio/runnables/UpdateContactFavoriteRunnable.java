/*
 * Carries a contact id and a favorite flag into ContactsLogic's background favorite update. Both
 * are primitives copied at construction, so later changes by the caller don't affect a queued run.
 */
package com.milavio.runnables;

import com.milavio.logic.LogicManager;

public class UpdateContactFavoriteRunnable extends BaseRunnable {

    private long    contactId;
    private boolean favorite;

    public UpdateContactFavoriteRunnable(long contactId, boolean favorite) {
        this.contactId = contactId;
        this.favorite = favorite;
    }

    @Override
    public void run() {
        LogicManager.getInstance().getContactsLogic().backThreadUpdateContactFavorite(contactId, favorite);
    }
}
