package com.milavio.logic;

import com.milavio.domain.features.preferences.PreferencesInteractor;
import com.milavio.thread.JsonCallback;
import com.milavio.thread.OptOutThread;

import org.koin.java.KoinJavaComponent;

import java.util.HashMap;

import io.paperdb.Paper;

/**
 * The user's choice to share contact data. The opt-in flag lives in the preferences key that
 * DBMigration moved Paper's "pref_opt_in" into; the opted-out contacts map stays in Paper.
 */
public class OptOutLogic {

    private static final String OPT_OUT_CONTACTS_MAP = "opt_out_contacts_map";
    private static OptOutLogic instance;

    private OptOutLogic() {
    }

    public static OptOutLogic getInstance() {
        if (instance == null) {
            instance = new OptOutLogic();
        }
        return instance;
    }

    private PreferencesInteractor getPreferences() {
        return KoinJavaComponent.get(PreferencesInteractor.class);
    }

    // True (opted in) until the user opts out
    public boolean readOptInPref() {
        return getPreferences().isLsmOptIn();
    }

    public void writeOptInPref(boolean optIn) {
        getPreferences().setLsmOptIn(optIn);
    }

    // Contact id to false for each contact left out of sharing; null when never saved
    public HashMap<Long, Boolean> readOptOutContactsMap() {
        return Paper.book().read(OPT_OUT_CONTACTS_MAP);
    }

    // Paper stores no null, so a null map is saved as no map.
    public void writeOptOutContactsMap(HashMap<Long, Boolean> optOutContactsMap) {
        if (optOutContactsMap == null) {
            Paper.book().delete(OPT_OUT_CONTACTS_MAP);
        } else {
            Paper.book().write(OPT_OUT_CONTACTS_MAP, optOutContactsMap);
        }
    }

    // Tells the server that the user opted out.
    public void optOut(JsonCallback.OnJsonCallbackListener listener) {
        new OptOutThread().optOut(listener);
    }
}
