/*
 * Builds a map from contact id to FullContact by reading the Android contacts provider in several
 * passes. start stores the context, then loadContacts fills contactsById with one empty
 * FullContact per id, and each later pass queries ContactsContract.Data for a single MIME type and
 * copies its columns onto contacts already in the map, skipping rows whose contact id is absent.
 * The passes share the context and contactsById fields, so loadContacts must run before the
 * others. A pass that throws prints the stack trace and stops, leaving the fields set by earlier
 * passes in place.
 */
package com.milavio.generators;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactIm;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.contact.FullContact;
import com.milavio.logic.QueryLogic;

import java.util.HashMap;

public class FullContactsGenerator {

    /**
     * Set by start and read by every pass; it stays null until start runs.
     */
    private Context context;
    /**
     * Raw map whose keys are boxed Long ids and whose values are FullContact objects; each pass
     * boxes its long id to Long for the lookup, which is how it matches the keys put in
     * loadContacts.
     */
    private HashMap contactsById;

    /**
     * Copies each note onto its contact; if one contact has several note rows, the last non-empty
     * note read wins.
     */
    private void loadNotes()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Note.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Note.NOTE,
            };

            String selection = mimeTypeSelection();

            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };

            // ContentResolver.query can return null; then moveToNext throws, the catch block ends
            // the pass and no notes are copied.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                // Column indexes follow the projection order: 0 is CONTACT_ID and 1 is NOTE.
                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String note = cursor.getString(1);

                // Null or empty notes are skipped, so they never replace a note already set for
                // that contact.
                if (note != null && !note.isEmpty()) {
                    contact.setNotes(note);
                }
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Creates the map afresh on each call, so every start begins with no contacts and the map
     * returned by an earlier start is left untouched.
     */
    private void loadContacts()
    {
        contactsById = new HashMap<>();

        Cursor cursor = null;

        try {
            // Column 0 of this cursor is read as the contact id.
            cursor = QueryLogic.getInstance().getAllContactsMapCursor(context);

            while(cursor.moveToNext())
            {
                long id = cursor.getLong(0);

                // A repeated id keeps the first FullContact, so each id maps to exactly one
                // object.
                if(!contactsById.containsKey(id))
                {
                    // Declared as Contact but built as FullContact, which is why every later pass
                    // can cast map values to FullContact.
                    Contact contact = new FullContact();
                    contact.setId(id);

                    contactsById.put(id, contact);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            // On failure the map is reset to empty, so later passes skip every row and start
            // returns an empty map rather than a partial one.
            contactsById = new HashMap<>();
        } finally {

            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Sets each contact's display name from its StructuredName rows.
     */
    private void loadDisplayNames()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
            };

            String selection = mimeTypeSelection();

            String[] selectionArgs = new String[] { StructuredName.CONTENT_ITEM_TYPE };

            // Rows arrive sorted by display name, so when one contact has rows named Ann and Bob,
            // Bob is read last and becomes the name.
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String name = cursor.getString(1);

                // Unlike notes, a null or empty name is stored as is and replaces any earlier
                // value.
                contact.setDisplayName(name);
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Adds one ContactPhone per phone row, so a contact collects every number it has, duplicates
     * included.
     */
    private void loadPhones()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
            };

            String selection = mimeTypeSelection();
            String[] selectionArgs = new String[]{ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String number = cursor.getString(1);

                int type = cursor.getInt(2);

                String typeString = cursor.getString(3);

                // IS_SUPER_PRIMARY is kept as its raw int and passed to ContactPhone unchanged.
                int isPrimary = cursor.getInt(4);

                // TYPE_CUSTOM is 0, so only custom rows keep their LABEL text; each positive type,
                // such as TYPE_MOBILE, gets the platform's localized label instead.
                if (type > 0) {
                    Resources resources = context.getResources();
                    CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, type, "");
                    typeString = typeLabel.toString();
                }

                ContactPhone phone = new ContactPhone(number, typeString, type, isPrimary);
                contact.addPhone(phone);
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Sets the photo flag for contacts that have a Photo data row; contacts with none are left as
     * they were.
     */
    private void loadPhotoFlags()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Photo.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Photo.PHOTO_ID,
            };

            String selection = mimeTypeSelection();
            String[] selectionArgs = new String[]{ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                long photoId = cursor.getLong(1);

                // A zero PHOTO_ID counts as no photo, and with several Photo rows for one contact
                // the row read last decides the flag.
                boolean hasPhoto = photoId != 0;

                contact.setHasPhoto(hasPhoto);
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Adds one ContactEmail per email row, with the same label rule as phones but no primary flag.
     */
    private void loadEmails()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[]{ ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL };
            String selection = mimeTypeSelection();
            String[] selectionArgs = new String[]{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String address = cursor.getString(1);

                int type = cursor.getInt(2);

                String typeString = cursor.getString(3);

                // Custom emails (type 0) keep their LABEL; any positive type is replaced by the
                // localized platform label.
                if (type > 0) {
                    Resources resources = context.getResources();
                    CharSequence typeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, type, "");
                    typeString = typeLabel.toString();
                }

                ContactEmail email = new ContactEmail(address, typeString, type);
                contact.addEmail(email);
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Both company and title are overwritten per row, so with several organization rows the last
     * one read wins, and a null column clears an earlier value.
     */
    private void loadOrganization()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.TITLE
            };

            String selection = mimeTypeSelection();

            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String company = cursor.getString(1);
                String jobTitle = cursor.getString(2);

                contact.setCompany(company);
                contact.setJobTitle(jobTitle);
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Adds one ContactAddress per postal row, storing the single FORMATTED_ADDRESS string rather
     * than separate address parts.
     */
    private void loadAddresses()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID,
                    ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
            };

            String selection = mimeTypeSelection();

            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String address = cursor.getString(1);

                int type = cursor.getInt(2);

                String typeString = cursor.getString(3);

                // Custom addresses (type 0) keep their LABEL; any positive type gets the localized
                // platform label.
                if (type > 0) {
                    Resources resources = context.getResources();
                    CharSequence typeLabel = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(resources, type, "");
                    typeString = typeLabel.toString();
                }

                ContactAddress contactAddress = new ContactAddress(address, typeString, type);
                contact.addAddress(contactAddress);
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Adds one ContactEvent per event row and marks contacts that have a birthday.
     */
    private void loadEvents()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[]{ ContactsContract.CommonDataKinds.Event.CONTACT_ID, ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.LABEL };
            String selection = mimeTypeSelection();
            String[] selectionArgs = new String[]{ ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                // The START_DATE text is stored unparsed, in whatever format the provider holds
                // it.
                String dateString = cursor.getString(1);
                int type = cursor.getInt(2);
                String typeString = cursor.getString(3);

                // Custom events keep their own label
                if (type != Event.TYPE_CUSTOM
                        && type != Event.TYPE_BIRTHDAY
                        && type != Event.TYPE_ANNIVERSARY) {

                    typeString = "Other";
                }

                else if (type == Event.TYPE_BIRTHDAY) {

                    // The birthday flag is only ever set to true here, so one birthday row among
                    // several events is enough to mark the contact.
                    contact.setHasBirthday(true);
                    typeString = "Birthday";
                }

                else if (type == Event.TYPE_ANNIVERSARY) {

                    typeString = "Anniversary";
                }

                ContactEvent event = new ContactEvent();
                event.setDate(dateString);
                event.setTypeString(typeString);
                event.setType(type);

                contact.addEvent(event);
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Adds each non-empty website URL to its contact; null or empty URLs are skipped.
     */
    private void loadWebsites()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Website.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Website.URL,
            };

            String selection = mimeTypeSelection();

            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String url = cursor.getString(1);

                if (url != null && !url.isEmpty()) {
                    contact.addWebsite(url);
                }
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Adds one ContactIm per IM row, holding the DATA handle, a protocol label and the protocol
     * number.
     */
    private void loadIms()
    {
        Cursor cursor = null;

        try{

            Uri uri = ContactsContract.Data.CONTENT_URI;

            String[] projection = new String[] {
                    ContactsContract.CommonDataKinds.Im.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Im.DATA,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL,
                    ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
            };

            String selection = mimeTypeSelection();

            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE };

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(0);

                FullContact contact = (FullContact) contactsById.get(contactId);

                if (contact == null) {
                    continue;
                }

                String data = cursor.getString(1);
                int type = cursor.getInt(2);
                String typeString = cursor.getString(3);

                // Every protocol value except custom gets a platform label. Custom keeps the
                // CUSTOM_PROTOCOL text.
                if (type != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                    Resources resources = context.getResources();
                    CharSequence typeLabel = ContactsContract.CommonDataKinds.Im.getProtocolLabel(resources, type, "");
                    typeString = typeLabel.toString();
                }

                contact.addIm(new ContactIm(data, typeString, type));
            }

        }catch(Exception ignored){
            ignored.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Every Data pass filters on MIMETYPE with one bound argument, so each pass supplies only its
     * own CONTENT_ITEM_TYPE.
     */
    private String mimeTypeSelection()
    {
        return ContactsContract.Data.MIMETYPE + " = ?";
    }

    /**
     * Runs every pass in order on the calling thread and returns the shared map itself;
     * loadContacts must stay first because later passes only fill contacts it created, and
     * loadPhotoFlags runs last.
     */
    public HashMap<Long, FullContact> start(Context context, boolean getUnlinkable)
    {
        this.context = context;

        loadContacts();
        loadDisplayNames();
        loadPhones();
        loadEmails();
        loadOrganization();
        loadAddresses();
        loadEvents();
        loadWebsites();
        loadIms();
        loadNotes();
        loadPhotoFlags();

        return contactsById;
    }
}
