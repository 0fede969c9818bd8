/*
 * Reads the device's contacts through ContactsContract, builds one Vcard per aggregate contact id,
 * groups the Vcards under the raw-contact accounts that hold those ids, and can render any Vcard
 * as vCard 3.0 text. start is the entry point. It stores the context, builds the account map from
 * RawContacts and strips ids shared with a fixed set of account types, runs one loader per Data
 * MIME type, and finally pairs each account with the Vcards it holds. Every loader writes into the
 * shared vcardsById map through getOrCreateVcard, so initialize must create that map first.
 * createVcardString stands apart from that pipeline and reads only the Vcard it is given plus the
 * context for its PRODID line.
 */
package com.milavio.generators;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Patterns;

import com.orhanobut.logger.Logger;
import com.milavio.logic.OptOutLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
import com.milavio.vcards.Account;
import com.milavio.vcards.Address;
import com.milavio.vcards.Email;
import com.milavio.vcards.Event;
import com.milavio.vcards.Im;
import com.milavio.vcards.Organization;
import com.milavio.vcards.Phone;
import com.milavio.vcards.Relation;
import com.milavio.vcards.StructuredName;
import com.milavio.vcards.Vcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Each call to start replaces the context and both maps, so results from an earlier call are never
 * mixed into a later one.
 */
public class VcardGeneratorByAccounts {

    /**
     * Maps an aggregate contact id to its Vcard and is filled lazily by getOrCreateVcard, so it
     * also holds contacts that no account in accountsByKey references.
     */
    private HashMap<Long, Vcard> vcardsById;
    private HashMap<String, Account> accountsByKey;
    /**
     * Maps a contact id to a flag read from OptOutLogic. It is null when start ran with
     * disableOptOut false, and while null, isOptedOut returns false for every id.
     */
    private HashMap<Long, Boolean> optOutContacts;
    /**
     * Set by start; every loader, createAccount and createVcardString read it, so before start
     * they would work with a null context.
     */
    private Context context;

    private Account createAccount(HashMap<String, Account> accountsHashMap, String accountName, String packageName, String key) {
        PackageManager packageManager = context.getPackageManager();
        AccountManager accountManager = AccountManager.get(context);
        // The authenticator list is fetched again for each new account, since nothing here keeps
        // it between calls.
        AuthenticatorDescription[] authenticatorDescriptions = accountManager.getAuthenticatorTypes();
        AuthenticatorDescription authenticatorDescription = findAuthenticatorDescription(packageName, authenticatorDescriptions);

        String accountTypeLabel = "";
        if (authenticatorDescription != null) {
            CharSequence label = packageManager.getText(authenticatorDescription.packageName, authenticatorDescription.labelId, null);
            if (label != null) {
                accountTypeLabel = label.toString();
            }
        }

        String email = "";
        if (Patterns.EMAIL_ADDRESS.matcher(accountName).matches()) {
            email = accountName;
        }

        Account account = new Account();
        account.name = accountName;
        account.packageName = packageName;
        account.key = key;
        account.email = email;
        account.type = accountTypeLabel;
        accountsHashMap.put(key, account);
        return account;
    }

    /**
     * Reads the account name and type of each raw contact that passes buildRawContactsSelection
     * and records the contact id on the matching Account, creating that Account on first sight.
     * Any exception, including one from a null cursor, is printed and ends the scan, keeping
     * whatever accounts were built so far; the finally block closes the cursor in every case.
     */
    private void loadAccounts(boolean disableOptOut) {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.RawContacts.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.RawContacts.CONTACT_ID,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE,
            };
            String selection = buildRawContactsSelection(disableOptOut);
            // Sorting by primary display name fixes the order in which ids are added to each
            // account's list, and so the order of Vcards in the result.
            cursor = context.getContentResolver().query(uri, projection, selection, null, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String accountName = cursor.getString(1);
                // Column 2 holds ACCOUNT_TYPE; it is carried as packageName in the key, the
                // Account and the authenticator lookup.
                String accountPackageName = cursor.getString(2);
                // Raw contacts without an account name or type are skipped, so they never reach
                // accountsByKey.
                if (accountName == null || accountPackageName == null) {
                    continue;
                }
                // The type comes first, so the same name under two account types produces two
                // separate accounts.
                String key = accountPackageName + "_" + accountName;
                Account account = accountsByKey.get(key);
                if (account == null) {
                    account = createAccount(accountsByKey, accountName, accountPackageName, key);
                }
                // One contact can have several raw contacts in the same account, so the same id
                // may be passed to addId more than once.
                account.addId(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the result of start: for each remaining account, the Vcards of its ids in list order.
     * An id with no Vcard, meaning no Data rows were loaded for it, is dropped silently, and an
     * opted-out id is logged and dropped. An account whose list ends up empty is left out, so an
     * empty map means no account had any exportable contact. A contact kept in several accounts
     * appears in each list as the same Vcard object from vcardsById.
     */
    private HashMap<Account, ArrayList<Vcard>> groupVcardsByAccount() {
        HashMap<Account, ArrayList<Vcard>> accountCards = new HashMap<>();
        for (Account account : accountsByKey.values()) {
            ArrayList<Long> ids = account.getIds();
            if (ids.isEmpty()) {
                continue;
            }
            ArrayList<Vcard> cards = new ArrayList<>();
            for (Long id : ids) {
                // A kept id takes this branch and continues, so only opted-out ids reach the
                // logging below.
                if (!isOptedOut(id)) {
                    Vcard vcard = vcardsById.get(id);
                    if (vcard != null) {
                        cards.add(vcard);
                    }
                    continue;
                }
                Vcard optedOut = vcardsById.get(id);
                if (optedOut != null) {
                    // Logs the display name when a name was loaded, and otherwise the Vcard's
                    // toString.
                    Logger.e("opt out: " + (optedOut.name != null ? optedOut.name.displayName : optedOut.toString()));
                }
            }
            if (cards.isEmpty()) {
                continue;
            }
            accountCards.put(account, cards);
        }
        return accountCards;
    }

    /**
     * Builds the raw SQL WHERE clause for loadAccounts from two parts joined by OR. SQL binds AND
     * tighter than OR, so each part acts as its own group and a row passes when it matches either
     * part. With disableOptOut false, rows of the literal account type need a group-membership row
     * for their contact in view_data plus a positive contact id; with it true, every row of that
     * type passes. Rows of any other type pass when their contact id is positive.
     */
    private String buildRawContactsSelection(boolean disableOptOut) {
        // Only this first part depends on disableOptOut. All values are literals, which is why
        // loadAccounts passes no selection arguments.
        String selectionGoogle = disableOptOut ?
                // All google raw contacts
                String.format("%s = 'com.google'", ContactsContract.RawContacts.ACCOUNT_TYPE) :
                // Only google raw contacts that are members of a group
                String.format(
                        "%s IN (SELECT %s FROM %s WHERE %s = '%s') AND %s = 'com.google' AND %s > 0",
                        ContactsContract.RawContacts.CONTACT_ID,
                        ContactsContract.Data.CONTACT_ID,
                        "view_data",
                        ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts.CONTACT_ID
                );
        // Append all non google contacts
        return selectionGoogle + " OR " + String.format("%s != 'com.google' AND %s > 0", ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.CONTACT_ID);
    }

    /**
     * Adds one Address per postal Data row to its contact's Vcard. A positive TYPE becomes the
     * platform's localized label for that type; otherwise the row's own LABEL text is kept, so a
     * custom row labelled "Cabin" stays "Cabin". Null columns leave the matching Address fields
     * untouched. Errors are printed and end the scan, keeping the rows already added.
     */
    private void loadAddresses() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                    ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL
            };
            String selection = mimetypeSelection();
            String[] args = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, args, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String city = cursor.getString(1);
                String country = cursor.getString(2);
                String state = cursor.getString(3);
                String street = cursor.getString(4);
                String zip = cursor.getString(5);
                int type = cursor.getInt(6);
                String label = cursor.getString(7);
                // For postal, email, phone and relation rows, TYPE 0 is the platform's custom
                // type, whose text lives in LABEL.
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, "").toString();
                }
                Address address = new Address();
                if (city != null) {
                    address.city = city;
                }
                if (country != null) {
                    address.country = country;
                }
                if (state != null) {
                    address.region = state;
                }
                if (street != null) {
                    address.street = street;
                }
                if (zip != null) {
                    address.postCode = zip;
                }
                if (label != null) {
                    address.type = label;
                }
                // Creates the Vcard if this contact had no earlier row, so addresses of contacts
                // outside any account are collected too and later ignored by groupVcardsByAccount.
                getOrCreateVcard(id).addAddress(address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first authenticator whose type string equals the given account type, or null
     * when none matches. The catch also turns a null array, or an entry with a null type, into a
     * null result instead of an exception.
     */
    private static AuthenticatorDescription findAuthenticatorDescription(String packageName, AuthenticatorDescription[] authenticatorDescriptions) {
        try {
            for (AuthenticatorDescription authenticatorDescription : authenticatorDescriptions) {
                if (authenticatorDescription.type.equals(packageName)) {
                    return authenticatorDescription;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one Email per email Data row, labelled by the same TYPE/LABEL rule as loadAddresses. A
     * row with a null ADDRESS still adds an Email with its address left unset; createVcardString
     * later drops entries whose address or type is null.
     */
    private void loadEmails() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.ADDRESS,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String address = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "").toString();
                }
                Email email = new Email();
                if (address != null) {
                    email.address = address;
                }
                if (label != null) {
                    email.type = label;
                }
                getOrCreateVcard(id).addEmail(email);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads event Data rows and maps each type to a label: custom rows keep LABEL, anniversary and
     * birthday get fixed English words, and every other type becomes "Other". The date string is
     * kept exactly as the provider returns it, with no parsing.
     */
    private void loadEvents() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Event.START_DATE,
                    ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.LABEL
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                boolean isBirthday = false;
                long id = cursor.getLong(0);
                String date = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                switch (type) {
                    case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                        // Custom events keep their own label
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                        label = "Anniversary";
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                        label = "Birthday";
                        isBirthday = true;
                        break;
                    default:
                        label = "Other";
                        break;
                }
                Event event = new Event();
                if (date != null) {
                    event.date = date;
                }
                if (label != null) {
                    event.type = label;
                }
                Vcard vCard = getOrCreateVcard(id);
                // A birthday sets the single birthday field, so with two birthday rows the one the
                // cursor returns last wins. The continue keeps birthdays out of the events list,
                // so each is written only once, as BDAY.
                if (isBirthday) {
                    vCard.birthday = event;
                    continue;
                }
                vCard.addEvent(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one Im per IM Data row. The handle from DATA goes into the Im field named protocol and
     * the protocol label goes into type; createVcardString reads them back the same way, writing
     * type as X-SERVICE-TYPE and protocol as the value.
     */
    private void loadIms() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Im.DATA,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL,
                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String data = cursor.getString(1);
                int type = cursor.getInt(2);
                String customType = cursor.getString(3);
                // Only non-negative protocol values are replaced with the platform label; any
                // other value keeps CUSTOM_PROTOCOL.
                if (type >= 0) {
                    customType = ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), type, "").toString();
                }
                Im im = new Im();
                if (data != null) {
                    im.protocol = data;
                }
                if (customType != null) {
                    im.type = customType;
                }
                getOrCreateVcard(id).addIm(im);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies each nickname onto its contact. A contact with several nickname rows keeps the last
     * one returned, and a null nickname leaves any earlier value in place.
     */
    private void loadNicknames() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Nickname.NAME
            };
            String selection = mimetypeSelection();
            String[] args = new String[]{ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, args, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String nickname = cursor.getString(1);
                if (nickname != null) {
                    getOrCreateVcard(id).nickName = nickname;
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

    /**
     * Works the same way for notes: the last non-null note row per contact wins.
     */
    private void loadNotes() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Note.NOTE
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String note = cursor.getString(1);
                if (note != null) {
                    getOrCreateVcard(id).note = note;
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

    /**
     * Sets one Organization per contact from each organization row. Unlike nicknames and notes, a
     * row with every column null still replaces an earlier organization with an empty one.
     */
    private void loadOrganizations() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                    ContactsContract.CommonDataKinds.Organization.TITLE
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String company = cursor.getString(1);
                String department = cursor.getString(2);
                String title = cursor.getString(3);
                Organization organization = new Organization();
                if (company != null) {
                    organization.company = company;
                }
                if (department != null) {
                    organization.department = department;
                }
                if (title != null) {
                    organization.title = title;
                }
                Vcard vcard = getOrCreateVcard(id);
                vcard.organization = organization;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds one Phone per phone Data row, labelled like loadAddresses: a TYPE above 0 gives the
     * platform label, and TYPE 0 keeps LABEL. Numbers are stored exactly as the provider returns
     * them.
     */
    private void loadPhones() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String number = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                }
                Phone phone = new Phone();
                if (number != null) {
                    phone.number = number;
                }
                if (label != null) {
                    phone.type = label;
                }
                getOrCreateVcard(id).addPhone(phone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores each photo blob as Base64 without line breaks, so createVcardString can place it on a
     * single PHOTO line. A null blob leaves any earlier photo unchanged, while a later non-null
     * blob replaces it.
     */
    private void loadPhotos() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Photo.PHOTO
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                byte[] bytes = cursor.getBlob(1);
                if (bytes != null) {
                    String photo = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    getOrCreateVcard(id).photo = photo;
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

    /**
     * Adds one Relation per relation Data row, taking the related person's name from NAME and the
     * label from the same TYPE/LABEL rule as loadAddresses.
     */
    private void loadRelations() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Relation.NAME,
                    ContactsContract.CommonDataKinds.Relation.TYPE,
                    ContactsContract.CommonDataKinds.Relation.LABEL
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String relation = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                if (type > 0) {
                    label = ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(), type, "").toString();
                }
                Relation relationType = new Relation();
                if (relation != null) {
                    relationType.name = relation;
                }
                if (label != null) {
                    relationType.type = label;
                }
                getOrCreateVcard(id).addRelation(relationType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This WHERE clause is shared by every Data loader. Its one placeholder is bound to the
     * loader's MIME type, so each query returns rows of a single kind.
     */
    private String mimetypeSelection() {
        return ContactsContract.Data.MIMETYPE + " = ?";
    }

    /**
     * Builds a StructuredName from each name row and assigns it to the contact, replacing any
     * earlier one; for a contact named in several raw contacts, the last row the cursor returns
     * wins. Null columns leave fields unset, and createVcardString turns those into empty N
     * components.
     */
    private void loadNames() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                    ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String displayName = cursor.getString(1);
                String prefix = cursor.getString(2);
                String firstName = cursor.getString(3);
                String middleName = cursor.getString(4);
                String lastName = cursor.getString(5);
                String suffix = cursor.getString(6);
                String phoneticFirst = cursor.getString(7);
                String phoneticLast = cursor.getString(8);
                StructuredName name = new StructuredName();
                if (displayName != null) {
                    name.displayName = displayName;
                }
                if (prefix != null) {
                    name.prefix = prefix;
                }
                if (firstName != null) {
                    name.given = firstName;
                }
                if (middleName != null) {
                    name.middle = middleName;
                }
                if (lastName != null) {
                    name.family = lastName;
                }
                if (suffix != null) {
                    name.suffix = suffix;
                }
                if (phoneticFirst != null) {
                    name.phoneticGiven = phoneticFirst;
                }
                if (phoneticLast != null) {
                    name.phoneticFamily = phoneticLast;
                }
                getOrCreateVcard(id).name = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Null becomes "", so formatted vCard lines never contain the text "null"; non-null text goes
     * through escapeVcardText.
     */
    private String escapeField(String text) {
        if (text != null) {
            return escapeVcardText(text);
        }
        return "";
    }

    /**
     * This is where every loader reaches a contact's Vcard. The first call for an id creates and
     * registers a Vcard with that id, and later calls return the same object, so all loaders add
     * to one shared Vcard per contact.
     */
    private Vcard getOrCreateVcard(long id) {
        Vcard vcard = vcardsById.get(id);
        if (vcard == null) {
            vcard = new Vcard();
            vcard.id = id;
            vcardsById.put(id, vcard);
        }
        return vcard;
    }

    /**
     * Adds each website URL to its contact. Unlike the other list loaders, a null URL is added as
     * is; createVcardString skips null entries when writing.
     */
    private void loadUrls() {
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Website.URL
            };
            String selection = mimetypeSelection();
            String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String url = cursor.getString(1);
                getOrCreateVcard(id).addUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Resets both maps, picks the opt-out map, then loads accounts and prunes shared ids. It must
     * run before any loader, since they use vcardsById, and before groupVcardsByAccount, which
     * reads accountsByKey and optOutContacts.
     */
    private void initialize(boolean disableOptOut) {
        vcardsById = new HashMap<>();
        accountsByKey = new HashMap<>();
        if (disableOptOut) {
            optOutContacts = OptOutLogic.getInstance().readOptOutContactsMap();
        } else {
            optOutContacts = null;
        }
        loadAccounts(disableOptOut);
        removeSharedAccountIds();
    }

    private boolean isOptedOut(long id) {
        // Returns true only when the map exists, contains the id and maps it to false; an id that
        // is absent, or mapped to true, counts as kept. containsKey is checked first so get is not
        // called for an absent id, whose null could not be unboxed.
        return optOutContacts != null && optOutContacts.containsKey(id) && !optOutContacts.get(id);
    }

    /**
     * Puts a backslash before each semicolon, colon and comma, and turns each newline into a
     * backslash followed by n. The replacement text needs the doubled backslash because replaceAll
     * treats a single one as an escape. Example: a;b,c becomes a\;b\,c.
     */
    private String escapeVcardText(String text) {
        text = text.replaceAll(";", "\\\\" + ";");
        text = text.replaceAll(":", "\\\\" + ":");
        text = text.replaceAll(",", "\\\\" + ",");
        text = text.replaceAll("\n", "\\\\" + "n");
        return text;
    }

    /**
     * Collects every id held by an account whose type is in the fixed set, removes those ids from
     * each account of any other type, then deletes accounts left with no ids. Example: if contact
     * 7 is stored under a listed type and under an unlisted type "x.y", the "x.y" account loses 7,
     * and if 7 was its only id, that account disappears from accountsByKey. Accounts of listed
     * types keep all their ids, even ids shared between two listed types.
     */
    private void removeSharedAccountIds() {
        // Prepare trusted accounts
        HashSet<String> trustedTypes = new HashSet<>();
        trustedTypes.add("com.google");
        trustedTypes.add("vnd.sec.contact.phone");
        trustedTypes.add("vnd.sec.contact.sim");
        trustedTypes.add("vnd.sec.contact.sim2");
        trustedTypes.add("com.yahoo.mobile.client.share.account");
        trustedTypes.add("com.microsoft.office.outlook.USER_ACCOUNT");
        trustedTypes.add("com.android.exchange");
        trustedTypes.add("com.android.sim");
        // Remove the ids of trusted accounts from all other accounts
        HashSet<Long> mutualIds = new HashSet<>();
        for (Account account : accountsByKey.values()) {
            String packageName = account.packageName;
            if (!trustedTypes.contains(packageName)) {
                continue;
            }
            mutualIds.addAll(account.getIds());
        }
        for (Account account : accountsByKey.values()) {
            String packageName = account.packageName;
            if (trustedTypes.contains(packageName)) {
                continue;
            }
            // removeAll drops every occurrence of a pooled id, including duplicates that come from
            // several raw contacts.
            account.getIds().removeAll(mutualIds);
        }
        // The iterator's own remove deletes entries during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, Account>> it = accountsByKey.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Account> entry = it.next();
            Account account = entry.getValue();
            if (account.getIds().isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Renders one Vcard as vCard 3.0 text with lines ending in "\n", starting with a PRODID built
     * from the app name and version. Name, nickname, phones, emails and organization follow as
     * plain properties, each skipped when its required values are null, and for nickname, note and
     * photo also when empty. Addresses, URLs, IMs, relations and non-birthday events are written
     * as numbered grouped pairs, and the birthday as BDAY. Every text value goes through
     * escapeField except the birthday date and the Base64 photo.
     */
    public String createVcardString(Vcard vcard) {
        PackageLogic mobileLogic = PackageLogic.getInstance();
        SettingsLogic settingsLogic = SettingsLogic.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD\n");
        sb.append("VERSION:3.0\n");
        sb.append(String.format("PRODID:-//%s//%s//Android\n", mobileLogic.getAppName(context), settingsLogic.getSimplerVersion(context)));
        StructuredName name = vcard.name;
        if (name != null) {
            // N lists family, given, middle, prefix and suffix in that order; for example, family
            // "Doe" and given "Ann" with the rest null give "N:Doe;Ann;;;".
            sb.append(String.format("N:%s;%s;%s;%s;%s\n",
                    escapeField(name.family),
                    escapeField(name.given),
                    escapeField(name.middle),
                    escapeField(name.prefix),
                    escapeField(name.suffix)));
            String displayName = name.displayName;
            if (displayName != null) {
                sb.append(String.format("FN:%s\n", escapeField(displayName)));
            }
            String firstPhonetic = name.phoneticGiven;
            if (firstPhonetic != null) {
                sb.append(String.format("X-PHONETIC-FIRST-NAME:%s\n", escapeField(firstPhonetic)));
            }
            String lastPhonetic = name.phoneticFamily;
            if (lastPhonetic != null) {
                sb.append(String.format("X-PHONETIC-LAST-NAME:%s\n", escapeField(lastPhonetic)));
            }
        }
        String nickName = vcard.nickName;
        if (nickName != null && !nickName.isEmpty()) {
            sb.append(String.format("NICKNAME:%s\n", escapeField(nickName)));
        }
        ArrayList<Phone> phones = vcard.phones;
        if (phones != null) {
            for (Phone phone : phones) {
                String number = phone.number;
                String type = phone.type;
                // Both number and label are required, so a phone whose type stayed null is left
                // out.
                if (number != null && type != null) {
                    sb.append(String.format("TEL;TYPE=%s:%s\n", escapeField(type), escapeField(number)));
                }
            }
        }
        ArrayList<Email> emails = vcard.emails;
        if (emails != null) {
            for (Email email : emails) {
                String address = email.address;
                String type = email.type;
                if (address != null && type != null) {
                    sb.append(String.format("EMAIL;TYPE=%s:%s\n", escapeField(type), escapeField(address)));
                }
            }
        }
        Organization organization = vcard.organization;
        if (organization != null) {
            String company = organization.company;
            // ORG is written when either part is present and the missing part becomes empty; for
            // example, company "Shop" alone gives "ORG:Shop;".
            if (company != null || organization.department != null) {
                sb.append(String.format("ORG:%s;%s\n", escapeField(company), escapeField(organization.department)));
            }
            String title = organization.title;
            if (title != null) {
                sb.append(String.format("TITLE:%s\n", escapeField(title)));
            }
        }
        // Group numbers run on across all grouped sections
        int count = 0;
        // Example: two addresses followed by one URL put the ADR lines under groupedLogs1 and
        // groupedLogs2 and the URL under groupedLogs3, so each item's property line and label line
        // share a distinct prefix.
        ArrayList<Address> addresses = vcard.addresses;
        if (addresses != null) {
            for (Address address : addresses) {
                if (address == null) {
                    continue;
                }
                count++;
                // Each address writes two lines with the same prefix: ADR, with empty post-office
                // and extended parts before street, city, region, postcode and country, then an
                // empty X-ABADR line.
                sb.append(String.format("groupedLogs%d.ADR;type=%s:;;%s;%s;%s;%s;%s\ngroupedLogs%d.X-ABADR:\n",
                        count,
                        escapeField(address.type),
                        escapeField(address.street),
                        escapeField(address.city),
                        escapeField(address.region),
                        escapeField(address.postCode),
                        escapeField(address.country),
                        count));
            }
        }
        String note = vcard.note;
        if (note != null && !note.isEmpty()) {
            sb.append(String.format("NOTE:%s\n", escapeField(note)));
        }
        ArrayList<String> urls = vcard.urls;
        if (urls != null) {
            for (String url : urls) {
                if (url == null) {
                    continue;
                }
                count++;
                // URLs are always labelled Other, since no URL type is loaded.
                sb.append(String.format("groupedLogs%d.URL:%s\ngroupedLogs%d.X-ABLabel:Other\n", count, escapeField(url), count));
            }
        }
        ArrayList<Im> ims = vcard.ims;
        if (ims != null) {
            for (Im im : ims) {
                String protocol = im.protocol;
                String type = im.type;
                if (protocol == null || type == null) {
                    continue;
                }
                count++;
                // The Im type goes into X-SERVICE-TYPE and the handle is the value; the grouped
                // label is fixed to Other.
                sb.append(String.format("groupedLogs%d.IMPP;X-SERVICE-TYPE=%s:%s\ngroupedLogs%d.X-ABLabel:Other\n", count, escapeField(type), escapeField(protocol), count));
            }
        }
        ArrayList<Relation> relations = vcard.relations;
        if (relations != null) {
            for (Relation relation : relations) {
                String relationName = relation.name;
                String type = relation.type;
                if (relationName == null || type == null) {
                    continue;
                }
                count++;
                // The relation name is the value, and its type label goes into the paired
                // X-ABLabel line.
                sb.append(String.format("groupedLogs%d.X-ABRELATEDNAMES;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n",
                        count,
                        escapeField(relationName),
                        count,
                        escapeField(type)));
            }
        }
        Event birthday = vcard.birthday;
        if (birthday != null) {
            String date = birthday.date;
            if (date != null && !date.isEmpty()) {
                // The date is written unescaped, exactly as loadEvents stored it.
                sb.append(String.format("BDAY;value=date:%s\n", date));
            }
        }
        ArrayList<Event> events = vcard.events;
        if (events != null) {
            for (Event event : events) {
                String date = event.date;
                String type = event.type;
                // Birthdays never appear here, because loadEvents keeps them out of the events
                // list.
                if (date != null && type != null) {
                    count++;
                    sb.append(String.format("groupedLogs%d.X-ABDATE;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n", count, escapeField(date), count, escapeField(type)));
                }
            }
        }
        String photo = vcard.photo;
        if (photo != null && !photo.isEmpty()) {
            // The photo is inserted unescaped; Base64 text contains none of the characters
            // escapeVcardText changes, and NO_WRAP leaves it without newlines.
            sb.append(String.format("PHOTO;TYPE=JPEG;ENCODING=B:%s\n", photo));
        }
        sb.append("END:VCARD\n");
        return sb.toString();
    }

    /**
     * Runs the whole read: stores the context, sets up account and opt-out state, fills Vcards
     * with one loader per data kind, and groups them by account. Each loader writes different
     * Vcard fields, so their order does not change the result. The returned map holds each account
     * that has at least one kept contact, with that account's contact list.
     */
    public HashMap<Account, ArrayList<Vcard>> start(Context context, boolean disableOptOut) {
        this.context = context;
        initialize(disableOptOut);
        loadNames();
        loadPhones();
        loadEmails();
        loadOrganizations();
        loadNotes();
        loadAddresses();
        loadEvents();
        loadUrls();
        loadIms();
        loadRelations();
        loadNicknames();
        loadPhotos();
        return groupVcardsByAccount();
    }
}
