package com.milavio.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;

public class AccountUtils {

    /** Names of the device's accounts, each once, in the order AccountManager lists them. */
    public static ArrayList<String> getAccounts(Context context) {
        ArrayList<String> names = new ArrayList<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (!names.contains(account.name)) names.add(account.name);
        }
        return names;
    }
}
