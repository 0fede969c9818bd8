package com.milavio.logic;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.milavio.application.SimplerApplication;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.utils.StringsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The device's contact accounts, read from the raw contacts, and the accounts each contact lives
 * in. Accounts are keyed by ContactAccount.getKey(); the maps are kept until resetLogic.
 */
public class AccountsLogic extends BaseLogic {

    // Account types of messaging apps that only mirror contacts: no contact is saved or backed up there.
    private static final List<String> BLACK_LIST = Arrays.asList("com.whatsapp", "com.whatsapp.w4b",
            "org.telegram.messenger", "com.viber.voip", "com.facebook.auth.login", "com.facebook.messenger",
            "com.skype.contacts.sync", "com.linkedin.android", "com.google.android.apps.tachyon",
            "org.thoughtcrime.securesms", "ch.threema.app");
    private static final String WHATSAPP_MIMETYPE = "vnd.android.cursor.item/vnd.com.whatsapp.profile";

    private static AccountsLogic instance;
    private LinkedHashMap<String, ContactAccount> accountsMap;
    private LinkedHashMap<Long, HashSet<String>> contactToAccountMap;
    private HashMap<String, String> whatsappIds;

    private AccountsLogic() {
    }

    public static AccountsLogic getInstance() {
        if (instance == null) {
            instance = new AccountsLogic();
        }
        return instance;
    }

    public synchronized LinkedHashMap<String, ContactAccount> getAccountsMap(Context context) {
        if (accountsMap == null) {
            loadAccounts(context);
        }
        return accountsMap;
    }

    // Contact id to the keys of the accounts that hold one of its raw contacts
    public synchronized LinkedHashMap<Long, HashSet<String>> getContactToAccountMap(Context context) {
        if (contactToAccountMap == null) {
            loadAccounts(context);
        }
        return contactToAccountMap;
    }

    private void loadAccounts(Context context) {
        LinkedHashMap<String, ContactAccount> accounts = new LinkedHashMap<>();
        LinkedHashMap<Long, HashSet<String>> contactAccounts = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            AuthenticatorDescription[] authenticators = AccountManager.get(context).getAuthenticatorTypes();
            String[] projection = {RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME};
            cursor = context.getContentResolver().query(RawContacts.CONTENT_URI, projection,
                    RawContacts.DELETED + " = ?", new String[]{"0"}, RawContacts.ACCOUNT_TYPE);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                ContactAccount account = new ContactAccount();
                account.setPackageName(cursor.getString(1));
                account.setName(cursor.getString(2));
                String key = account.getKey();
                if (accounts.containsKey(key)) {
                    account = accounts.get(key);
                } else {
                    describeAccount(context, account, authenticators);
                    accounts.put(key, account);
                }
                HashSet<String> keys = contactAccounts.get(contactId);
                if (keys == null) {
                    keys = new HashSet<>();
                    contactAccounts.put(contactId, keys);
                }
                // A contact with two raw contacts in one account is listed there once.
                if (keys.add(key)) {
                    account.getContactsIds().add(contactId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        accountsMap = accounts;
        contactToAccountMap = contactAccounts;
    }

    // The type is the raw account type; app name and icon come from the account's authenticator.
    private void describeAccount(Context context, ContactAccount account, AuthenticatorDescription[] authenticators) {
        String type = account.getPackageName();
        account.setId(account.getKey());
        account.setType(type);
        account.setContactsIds(new ArrayList<Long>());
        if (account.getName() != null && account.getName().contains("@")) {
            account.setEmail(account.getName());
        }
        for (AuthenticatorDescription description : authenticators) {
            if (description.type.equals(type)) {
                account.setAppPackageName(description.packageName);
                account.setIconResId(description.iconId);
                CharSequence label = context.getPackageManager().getText(description.packageName, description.labelId, null);
                if (label != null) {
                    account.setAppName(label.toString());
                }
                break;
            }
        }
        if (account.getAppName() == null) {
            account.setAppName(type);
        }
    }

    public ContactAccount getAccountByKey(Context context, String key) {
        return getAccountsMap(context).get(key);
    }

    public ContactAccount getAccountByKey(String key) {
        return getAccountByKey(SimplerApplication.getContext(), key);
    }

    public ContactAccount getDefaultAccount(Context context) {
        return getAccountByKey(context, SettingsLogic.getInstance().getDefaultAccountKey(context));
    }

    // The valid account holding the most contacts, or null when there is none
    public ContactAccount getMostCommonAccount(Context context) {
        ContactAccount result = null;
        for (ContactAccount account : getAccountsMap(context).values()) {
            if (!isInBlackList(account.getPackageName())
                    && (result == null || account.getContactsIds().size() > result.getContactsIds().size())) {
                result = account;
            }
        }
        return result;
    }

    public boolean isInBlackList(String packageName) {
        return BLACK_LIST.contains(packageName);
    }

    public boolean isAccountVisible(Context context, ContactAccount account) {
        return !isInBlackList(account.getPackageName());
    }

    // Keys of the accounts that contacts can be saved in
    public ArrayList<String> getValidAccountsKeys(Context context) {
        ArrayList<String> keys = new ArrayList<>();
        for (ContactAccount account : getAccountsMap(context).values()) {
            if (!isInBlackList(account.getPackageName())) {
                keys.add(account.getKey());
            }
        }
        return keys;
    }

    public boolean isAccountKeyValid(Context context, String key) {
        return getValidAccountsKeys(context).contains(key);
    }

    // Name of the first account the contact is found in, or null
    public String getContactAccountName(Context context, long contactId) {
        HashSet<String> keys = getContactToAccountMap(context).get(contactId);
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        ContactAccount account = getAccountByKey(context, keys.iterator().next());
        return account == null ? null : account.getName();
    }

    /**
     * The data row id of the WhatsApp profile of this number, or null. WhatsApp stores the number
     * as "<digits>@s.whatsapp.net"; numbers are matched by StringsUtils.getPhoneNumberMapKey.
     */
    public synchronized String getWhatsappId(String number) {
        if (whatsappIds == null) {
            whatsappIds = new HashMap<>();
            Cursor cursor = null;
            try {
                cursor = SimplerApplication.getContext().getContentResolver().query(Data.CONTENT_URI,
                        new String[]{Data._ID, Data.DATA1}, Data.MIMETYPE + " = ?", new String[]{WHATSAPP_MIMETYPE}, null);
                while (cursor.moveToNext()) {
                    String value = cursor.getString(1);
                    if (value != null) {
                        whatsappIds.put(StringsUtils.getPhoneNumberMapKey(value.split("@")[0]), cursor.getString(0));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return whatsappIds.get(StringsUtils.getPhoneNumberMapKey(number));
    }

    public synchronized void resetLogic() {
        accountsMap = null;
        contactToAccountMap = null;
        whatsappIds = null;
    }

    @Override
    public void killLogic() {
        instance = null;
    }
}
