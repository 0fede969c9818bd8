/*
 * Gives the app one shared access point to its logic singletons, held by a lazily created static
 * instance. Each getter checks only its own field, and on null calls initLogics, which fetches all
 * eleven logics through their getInstance methods at once, so the first getter call fills every
 * field. killLogicManager calls killLogic on each logic it holds, then clears the static instance,
 * so the next getInstance builds a new manager whose fields start null.
 */
package com.milavio.logic;

import java.util.ArrayList;

public class LogicManager {

    private static LogicManager instance;
    private ContactsLogic         contactsLogic;
    private FiltersLogic          filtersLogic;
    private MergeLogic            mergeLogic;
    private BackupLogic           backupLogic;
    private BackThreadLogic       backThreadLogic;
    private SettingsLogic         settingsLogic;
    private AccountsLogic         accountsLogic;
    private CallLogLogic          callLogLogic;
    private IndexLogic            indexLogic;
    private FavoritesLogic        favoritesLogic;
    private RateLogic             rateLogic;

    /**
     * Private constructor.
     */
    private LogicManager() {
    }

    public static LogicManager getInstance() {
        // True on the first call and again after killLogicManager has set instance back to null.
        if (instance == null) {
            instance = new LogicManager();
        }
        return instance;
    }

    /**
     * Fetches all eleven logics even when only one field was null, replacing every held reference
     * with whatever each getInstance returns at this moment.
     */
    public void initLogics() {
        contactsLogic = ContactsLogic.getInstance();
        filtersLogic = FiltersLogic.getInstance();
        mergeLogic = MergeLogic.getInstance();
        backupLogic = BackupLogic.getInstance();
        backThreadLogic = BackThreadLogic.getInstance();
        settingsLogic = SettingsLogic.getInstance();
        accountsLogic = AccountsLogic.getInstance();
        callLogLogic = CallLogLogic.getInstance();
        indexLogic = IndexLogic.getInstance();
        favoritesLogic = FavoritesLogic.getInstance();
        rateLogic = RateLogic.getInstance();
    }

    public ContactsLogic getContactsLogic() {
        // Lazy fill, and the same pattern holds for every getter below: reaching this branch fills
        // all fields, not just contactsLogic.
        if (contactsLogic == null) {
            initLogics();
        }
        return contactsLogic;
    }

    public FiltersLogic getFiltersLogic() {
        if (filtersLogic == null) {
            initLogics();
        }
        return filtersLogic;
    }

    public MergeLogic getMergeLogic() {
        if (mergeLogic == null) {
            initLogics();
        }
        return mergeLogic;
    }

    public BackupLogic getBackupLogic() {
        if (backupLogic == null) {
            initLogics();
        }
        return backupLogic;
    }

    public BackThreadLogic getBackThreadLogic() {
        if (backThreadLogic == null) {
            initLogics();
        }
        return backThreadLogic;
    }

    public SettingsLogic getSettingsLogic() {
        if (settingsLogic == null) {
            initLogics();
        }
        return settingsLogic;
    }

    public AccountsLogic getAccountsLogic() {
        if (accountsLogic == null) {
            initLogics();
        }
        return accountsLogic;
    }

    public CallLogLogic getCallLogLogic() {
        if (callLogLogic == null) {
            initLogics();
        }
        return callLogLogic;
    }

    public IndexLogic getIndexLogic() {
        if (indexLogic == null) {
            initLogics();
        }
        return indexLogic;
    }

    public FavoritesLogic getFavoritesLogic() {
        if (favoritesLogic == null) {
            initLogics();
        }
        return favoritesLogic;
    }

    public RateLogic getRateLogic(){
        if (rateLogic == null){
            initLogics();
        }
        return rateLogic;
    }

    /**
     * Fields that initLogics never filled are still null here and are skipped, so calling this
     * before any getter only clears the instance.
     */
    public void killLogicManager() {

        // Gathering the eleven fields in one list lets a single null-checked loop shut them all
        // down in a fixed order.
        ArrayList<BaseLogic> logics = new ArrayList<>();

        logics.add(contactsLogic);
        logics.add(filtersLogic);
        logics.add(mergeLogic);
        logics.add(backupLogic);
        logics.add(backThreadLogic);
        logics.add(settingsLogic);
        logics.add(accountsLogic);
        logics.add(callLogLogic);
        logics.add(indexLogic);
        logics.add(favoritesLogic);
        logics.add(rateLogic);

        for (BaseLogic logic : logics) {
            if (logic != null) {
                logic.killLogic();
            }
        }
        // This object keeps its fields, but getInstance will no longer return it and builds a
        // fresh manager on its next call.
        instance = null;
    }
}
