/*
 * Builds vCard 3.0 text for a chosen set of Android contacts. start() first empties the
 * per-contact map and then runs twelve loaders in a fixed order. Each loader queries every
 * ContactsContract.Data row of one MIME type, drops rows whose CONTACT_ID is not in the requested
 * set, and merges the row into that contact's Vcard through getOrCreateVcard. The shared state is
 * contactIds and vcardsById, both set by start(), so the loaders only work after start() has
 * assigned them. createVcardString() reads none of these fields and serialises any one Vcard into
 * a BEGIN:VCARD … END:VCARD block, escaping values through escape/escapeOrEmpty.
 */
package com.milavio.generators;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;

import com.milavio.logic.PackageLogic;
import com.milavio.logic.SettingsLogic;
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

/**
 * Reusable between runs: each start() call rebinds contactIds and replaces vcardsById, so Vcards
 * from an earlier run are not carried over.
 */
public class VcardGeneratorByIds {
    /**
     * Requested contact ids, the caller's own set as passed to start(). The loaders call
     * contains(long), which autoboxes to Long and so matches the HashSet<Long> start() receives.
     */
    private HashSet contactIds;
    /**
     * Maps a contact id (Long) to its Vcard. A Vcard is created only when some loader finds a
     * matching row, so a requested id with no data rows of any loaded kind is absent from the
     * result.
     */
    private HashMap vcardsById;

    /**
     * Copies the map values into a new list; the order follows HashMap iteration, not contact id
     * or the order of contactIds.
     */
    private ArrayList getVcards() {
        return new ArrayList<Vcard>(vcardsById.values());
    }

    /**
     * Each matching postal row becomes one Address appended to the contact, so a contact with
     * three addresses gets three entries.
     */
    private void loadAddresses(Context ctx){
        Cursor cursor = null;
        try{
            cursor = ctx.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.LABEL
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                    },
                    null);

            // No sort order is passed to query, so rows arrive in provider order. If query
            // returned null, moveToNext throws, the catch below handles it, and no addresses are
            // loaded.
            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                // Filtering happens here, not in the selection, so the query reads the postal rows
                // of all contacts, including those that are dropped.
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String city = cursor.getString(1);
                String country = cursor.getString(2);
                String region = cursor.getString(3);
                String street = cursor.getString(4);
                String postCode = cursor.getString(5);
                int type = cursor.getInt(6);
                String label = cursor.getString(7);

                // A positive TYPE is turned into the platform's localized label and replaces the
                // stored LABEL. Type 0 (TYPE_CUSTOM) keeps the stored LABEL, which may be null,
                // and then address.type stays unset.
                if (type > 0){
                    label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(ctx.getResources(), type, "").toString();
                }

                Address address = new Address();

                if (city != null){
                    address.city = city;
                }

                if (country != null){
                    address.country = country;
                }

                if (region != null){
                    address.region = region;
                }

                if (street != null){
                    address.street = street;
                }

                if (postCode != null){
                    address.postCode = postCode;
                }

                if (label != null){
                    address.type = label;
                }

                // Creates the Vcard on demand, so loaders can run in any order; start() still
                // fixes the order for predictability.
                Vcard vcard = getOrCreateVcard(contactId);
                vcard.addAddress(address);
            }
        }catch (Exception ex){
            // Any exception stops only this loader. Addresses already added stay on their Vcards,
            // and start() goes on with the next loader.
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Same shape as loadAddresses, reading DATA as the address and adding one Email per matching
     * row.
     */
    private void loadEmails(Context context){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Email.DATA,
                            ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.LABEL
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    },
                    null);

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String email = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);

                // For example, a positive home TYPE yields the localized home label, and the
                // custom LABEL text is discarded. With TYPE 0 the stored LABEL is used as-is.
                if (type > 0){
                    label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "").toString();
                }
                Email item = new Email();

                if (email != null){
                    item.address = email;
                }
                if (label != null){
                    item.type = label;
                }

                Vcard vcard = getOrCreateVcard(contactId);
                vcard.addEmail(item);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Events are split two ways: a birthday becomes the single vcard.birthday, and every other
     * event is appended to the event list.
     */
    private void loadEvents(Context context){
        Cursor cursor = null;

        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Event.START_DATE,
                            ContactsContract.CommonDataKinds.Event.TYPE,
                            ContactsContract.CommonDataKinds.Event.LABEL
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                    },
                    null
            );

            while(cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String date = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);
                // Set only in the TYPE_BIRTHDAY branch; it decides below whether the item replaces
                // the birthday or is appended.
                boolean isBirthday = false;


                // Unlike the other loaders, labels here are fixed English words rather than
                // platform-localized labels. Any TYPE not listed, including an unknown value,
                // falls through to "Other".
                switch (type){
                    case ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM:
                        // custom events keep their own label
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
                        label = "Anniversary";
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
                        label = "Birthday";
                        isBirthday = true;
                        break;
                    case ContactsContract.CommonDataKinds.Event.TYPE_OTHER:
                    default:
                        label = "Other";
                        break;
                }

                Event item = new Event();

                if (date != null){
                    item.date = date;
                }
                if (label != null){
                    item.type = label;
                }

                // If a contact has several birthday rows, each one overwrites the previous, so
                // only the last row read is kept.
                Vcard vcard = getOrCreateVcard(contactId);

                if (isBirthday){
                    vcard.birthday = item;
                }else{
                    vcard.addEvent(item);
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Columns are read by position: index 1 is Im.DATA (held in protocol), index 2 is Im.PROTOCOL
     * (held in type) and index 3 is CUSTOM_PROTOCOL (held in provider).
     */
    private void loadIms(Context context){
        Cursor cursor = null;

        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Im.DATA,
                            ContactsContract.CommonDataKinds.Im.PROTOCOL,
                            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
                    },
                    null
            );

            while(cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                // The names are used as they stand: protocol holds the handle text and provider
                // later becomes Im.type.
                String protocol = cursor.getString(1);
                int type = cursor.getInt(2);
                String provider = cursor.getString(3);

                // A PROTOCOL value other than PROTOCOL_CUSTOM is replaced by the platform's
                // protocol label. Otherwise provider keeps the CUSTOM_PROTOCOL text, which may be
                // null and then leaves the type unset.
                if (type != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM){
                    provider = ContactsContract.CommonDataKinds.Im.getProtocolLabel(context.getResources(), type, "").toString();
                }

                Im item = new Im();

                if (protocol != null){
                    item.protocol = protocol;
                }

                if (provider != null){
                    item.type = provider;
                }

                Vcard vcard = getOrCreateVcard(contactId);
                vcard.addIm(item);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Stores one nickname per contact; a later nickname row for the same contact overwrites the
     * earlier one.
     */
    private void loadNickname(Context context){
        Cursor cursor = null;

        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Nickname.NAME
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
                    },
                    null
            );

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String nickname = cursor.getString(1);

                // A null nickname creates no Vcard, so a contact whose only data is an empty
                // nickname row does not appear in the result.
                if (nickname != null){
                    Vcard vcard = getOrCreateVcard(contactId);
                    vcard.nickName = nickname;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * As with nicknames, one note per contact is kept, the last non-null row read.
     */
    private void loadNote(Context context){
        Cursor cursor = null;

        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Note.NOTE
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                    },
                    null
            );

            while(cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String note = cursor.getString(1);
                // A non-null but empty note is still stored here; createVcardString skips empty
                // notes when writing.
                if (note != null){
                    Vcard vcard = getOrCreateVcard(contactId);
                    vcard.note = note;
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Every matching row builds a fresh Organization and assigns it, so with several organization
     * rows only the last one read remains.
     */
    private void loadOrganization(Context ctx){
        Cursor cursor = null;
        try{
            cursor = ctx.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Organization.COMPANY,
                            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
                            ContactsContract.CommonDataKinds.Organization.TITLE
                    },
                    getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                    null
            );

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String company = cursor.getString(1);
                String department = cursor.getString(2);
                String title = cursor.getString(3);

                Organization organization = new Organization();

                if (company != null){
                    organization.company = company;
                }

                if(department != null){
                    organization.department = department;
                }

                if (title != null){
                    organization.title = title;
                }

                // Assignment rather than add: the whole Organization is replaced, including fields
                // the earlier row had but this row leaves null.
                Vcard vcard = getOrCreateVcard(contactId);
                vcard.organization = organization;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Each matching phone row adds one Phone, keeping duplicates if the provider holds the same
     * number twice.
     */
    private void loadPhones(Context context){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL
                    },
                    getMimeTypeSelection(),
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                    null
            );

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String phone = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);

                // Same label rule as emails and addresses: a positive TYPE yields the platform
                // label, and TYPE 0 keeps the raw LABEL, possibly null. A Phone left with a null
                // type is skipped later by createVcardString.
                if (type > 0){
                    label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
                }
                Phone item = new Phone();

                if (phone != null){
                    item.number = phone;
                }
                if (label != null){
                    item.type = label;
                }

                Vcard vcard = getOrCreateVcard(contactId);
                vcard.addPhone(item);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Reads the PHOTO blob of each matching row and stores it Base64-encoded; with several photo
     * rows, the last non-null one wins.
     */
    private void loadPhoto(Context context){
        Cursor cursor = null;

        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Photo.PHOTO
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                    },
                    null
            );

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);

                if (!contactIds.contains(contactId)){
                    continue;
                }

                // A photo row with a null blob is skipped and does not create a Vcard.
                byte[] data = cursor.getBlob(1);

                if (data != null){
                    // NO_WRAP keeps the encoding on one line, so the single PHOTO line written
                    // later has no embedded line breaks. The Base64 alphabet contains none of the
                    // characters escape() changes.
                    String encodedPhoto = Base64.encodeToString(data, Base64.NO_WRAP);
                    Vcard vcard = getOrCreateVcard(contactId);
                    vcard.photo = encodedPhoto;
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Same label rule as phones: a positive TYPE yields the platform label, otherwise LABEL. One
     * Relation is added per matching row.
     */
    private void loadRelations(Context context){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{
                            ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Relation.NAME,
                            ContactsContract.CommonDataKinds.Relation.TYPE,
                            ContactsContract.CommonDataKinds.Relation.LABEL
                    },
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE
                    },
                    null
            );

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String relationName = cursor.getString(1);
                int type = cursor.getInt(2);
                String label = cursor.getString(3);

                if (type > 0){
                    label = ContactsContract.CommonDataKinds.Relation.getTypeLabel(context.getResources(), type, "").toString();
                }
                Relation item = new Relation();

                if (relationName != null){
                    item.name = relationName;
                }
                if (label != null){
                    item.type = label;
                }

                Vcard vcard = getOrCreateVcard(contactId);
                vcard.addRelation(item);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Selection with one placeholder; each loader binds its own CONTENT_ITEM_TYPE as the single
     * selection argument.
     */
    private String getMimeTypeSelection(){
        return ContactsContract.Data.MIMETYPE + " = ?";
    }

    /**
     * Runs first in start(). Every matching row replaces vcard.name, so with several name rows the
     * last one read decides the N and FN lines.
     */
    private void loadNames(Context context){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
                            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME
                    },
                    getMimeTypeSelection(),
                    new String[]{ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                    null
            );

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                String displayName = cursor.getString(1);
                String prefix = cursor.getString(2);
                String first = cursor.getString(3);
                String middle = cursor.getString(4);
                String last = cursor.getString(5);
                String suffix = cursor.getString(6);
                String phoneticFirst = cursor.getString(7);
                String phoneticLast = cursor.getString(8);

                StructuredName sName = new StructuredName();

                if (displayName != null){
                    sName.displayName = displayName;
                }

                if (prefix != null){
                    sName.prefix = prefix;
                }

                if(first != null) {
                    sName.given = first;
                }

                if (middle != null){
                    sName.middle = middle;
                }

                if (last != null){
                    sName.family = last;
                }

                if(suffix != null) {
                    sName.suffix = suffix;
                }

                if (phoneticFirst != null){
                    sName.phoneticGiven = phoneticFirst;
                }

                if (phoneticLast != null){
                    sName.phoneticFamily = phoneticLast;
                }

                // The StructuredName fields left null here stay null, and createVcardString writes
                // them as empty components.
                Vcard vcard = getOrCreateVcard(contactId);
                vcard.name = sName;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Null becomes an empty string, so positional fields keep their place. For example, a name
     * with only family "Doe" becomes "N:Doe;;;;".
     */
    private String escapeOrEmpty(String value){
        return value != null ? escape(value) : "";
    }

    /**
     * Lookup uses the autoboxed Long key. A new Vcard gets its id set before it is stored, so
     * every Vcard in the map carries the key it is stored under.
     */
    private Vcard getOrCreateVcard(long contactId){
        Vcard vcard = (Vcard) vcardsById.get(contactId);
        if (vcard == null){
            vcard = new Vcard();
            vcard.id = contactId;
            vcardsById.put(contactId, vcard);
        }
        return vcard;
    }

    /**
     * Unlike the other loaders, a null URL is still added and still creates a Vcard;
     * createVcardString skips null URLs when writing.
     */
    private void loadWebsites(Context context){
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Website.URL},
                    getMimeTypeSelection(),
                    new String[]{
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
                    },
                    null
            );

            while (cursor.moveToNext()){
                long contactId = cursor.getLong(0);
                if (!contactIds.contains(contactId)){
                    continue;
                }
                // The URL is added as-is, without a type or label; the writer gives every URL the
                // label "Other".
                String website = cursor.getString(1);
                Vcard vcard = getOrCreateVcard(contactId);
                vcard.addUrl(website);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Each match gets a backslash in front, so "a;b,c" becomes "a\;b\,c" and a line break becomes
     * the two characters backslash and n. A backslash is doubled first, so the backslashes added
     * by the later replacements are not escaped again.
     */
    private String escape(String value){
        return value.replaceAll("\\\\", "\\\\\\\\")
                    .replaceAll(";", "\\\\;")
                    .replaceAll(":", "\\\\:")
                    .replaceAll(",", "\\\\,")
                    .replaceAll("\n", "\\\\n");
    }

    /**
     * Writes one vCard from the Vcard fields alone, so it can be called on any Vcard, including
     * ones not produced by start(). Each property ends with "\n", and each text value passes
     * through escapeOrEmpty.
     */
    public String createVcardString(Context context, Vcard vcard) {
        StringBuilder builder = new StringBuilder();

        builder.append("BEGIN:VCARD\n");

        builder.append("VERSION:3.0\n");
        // The PRODID text between the slashes comes from the two singleton calls with this
        // context, and both values are inserted without escaping.
        builder.append(String.format("PRODID:-//%s//%s//Android\n", PackageLogic.getInstance().getAppName(context), SettingsLogic.getInstance().getSimplerVersion(context)));

        // Without a name, no N, FN or phonetic lines are written at all, so the card can lack FN.
        if (vcard.name != null) {
            builder.append(String.format("N:%s;%s;%s;%s;%s\n",
                    escapeOrEmpty(vcard.name.family),
                    escapeOrEmpty(vcard.name.given),
                    escapeOrEmpty(vcard.name.middle),
                    escapeOrEmpty(vcard.name.prefix),
                    escapeOrEmpty(vcard.name.suffix))
            );

            if (vcard.name.displayName != null) {
                builder.append(String.format("FN:%s\n", escapeOrEmpty(vcard.name.displayName)));
            }

            if (vcard.name.phoneticGiven != null) {
                builder.append(String.format("X-PHONETIC-FIRST-NAME:%s\n", escapeOrEmpty(vcard.name.phoneticGiven)));
            }

            if (vcard.name.phoneticFamily != null) {
                builder.append(String.format("X-PHONETIC-LAST-NAME:%s\n", escapeOrEmpty(vcard.name.phoneticFamily)));
            }
        }

        // The nickname is written only when it is non-null and non-empty; the same check is used
        // for note and photo below.
        if (vcard.nickName != null && !vcard.nickName.isEmpty()) {
            builder.append(String.format("NICKNAME:%s\n", escapeOrEmpty(vcard.nickName)));
        }

        // A phone whose number or type is null is omitted entirely, not written with an empty
        // part.
        if (vcard.phones != null) {
            for (Phone phone : vcard.phones) {
                if (phone.number != null && phone.type != null) {
                    builder.append(String.format("TEL;TYPE=%s:%s\n", escapeOrEmpty(phone.type), escapeOrEmpty(phone.number)));
                }
            }
        }

        if (vcard.emails != null) {
            for (Email email: vcard.emails) {
                if (email.address != null && email.type != null) {
                    builder.append(String.format("EMAIL;TYPE=%s:%s\n", escapeOrEmpty(email.type), escapeOrEmpty(email.address)));
                }
            }
        }

        // ORG is written when either part is present; a missing department gives, for example,
        // "ORG:Acme;". TITLE is written independently of ORG.
        if (vcard.organization != null) {
            if (vcard.organization.company != null || vcard.organization.department != null) {
                builder.append(String.format("ORG:%s;%s\n", escapeOrEmpty(vcard.organization.company), escapeOrEmpty(vcard.organization.department)));
            }
            if (vcard.organization.title != null) {
                builder.append(String.format("TITLE:%s\n", escapeOrEmpty(vcard.organization.title)));
            }
        }

        // One counter is shared by addresses, URLs, IMs, relations and events, so every group
        // prefix is unique within the card. For example, two addresses and one URL give
        // groupedLogs1 and groupedLogs2 for ADR and groupedLogs3 for the URL.
        int groupCounter = 0;

        if (vcard.addresses != null) {
            for (Address address : vcard.addresses) {
                if (address != null) {
                    groupCounter++;

                    // The leading ";;" leaves the post-office-box and extended-address components
                    // empty, so the components follow the vCard order street, city, region, postal
                    // code and country. The X-ABADR line shares the group prefix and has an empty
                    // value.
                    builder.append(String.format("groupedLogs%d.ADR;type=%s:;;%s;%s;%s;%s;%s\ngroupedLogs%d.X-ABADR:\n",
                            groupCounter,
                            escapeOrEmpty(address.type),
                            escapeOrEmpty(address.street),
                            escapeOrEmpty(address.city),
                            escapeOrEmpty(address.region),
                            escapeOrEmpty(address.postCode),
                            escapeOrEmpty(address.country),
                            groupCounter)
                    );
                }
            }
        }

        // The null check guards isEmpty(), so a null or empty note produces no NOTE line.
        if (vcard.note != null && !vcard.note.isEmpty()){
            builder.append(String.format("NOTE:%s\n", escapeOrEmpty(vcard.note)));
        }

        if (vcard.urls != null){
            for (String url : vcard.urls){
                if (url != null){
                    // The counter continues from the addresses, so the URL groups are numbered
                    // after them.
                    groupCounter++;
                    builder.append(String.format("groupedLogs%d.URL:%s\ngroupedLogs%d.X-ABLabel:Other\n", groupCounter, escapeOrEmpty(url), groupCounter));
                }
            }
        }

        if (vcard.ims != null){
            for (Im im : vcard.ims){
                // Only IMs with both a handle and a service label are written; IMs whose custom
                // protocol was null have a null type and are skipped here.
                if (im.protocol != null && im.type != null){
                    groupCounter++;
                    builder.append(String.format("groupedLogs%d.IMPP;X-SERVICE-TYPE=%s:%s\ngroupedLogs%d.X-ABLabel:Other\n", groupCounter, escapeOrEmpty(im.type), escapeOrEmpty(im.protocol), groupCounter));
                }
            }
        }

        if (vcard.relations != null){
            for (Relation relation : vcard.relations){
                if (relation.name != null && relation.type != null){
                    groupCounter++;
                    builder.append(String.format("groupedLogs%d.X-ABRELATEDNAMES;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n", groupCounter, escapeOrEmpty(relation.name), groupCounter, escapeOrEmpty(relation.type)));
                }
            }
        }

        // The birthday date is written as stored, without escapeOrEmpty, unlike the dates of other
        // events.
        if (vcard.birthday != null && vcard.birthday.date != null && !vcard.birthday.date.isEmpty()){
            builder.append(String.format("BDAY;value=date:%s\n", vcard.birthday.date));
        }

        if (vcard.events != null){
            for (Event event : vcard.events){
                if (event.date != null && event.type != null){
                    groupCounter++;
                    builder.append(String.format("groupedLogs%d.X-ABDATE;type=pref:%s\ngroupedLogs%d.X-ABLabel:%s\n", groupCounter, escapeOrEmpty(event.date), groupCounter, escapeOrEmpty(event.type)));
                }
            }
        }

        // The photo is always declared as JPEG, whatever bytes the blob held, and is written as
        // one unwrapped Base64 line.
        if (vcard.photo != null && !vcard.photo.isEmpty()) {
            builder.append(String.format("PHOTO;TYPE=JPEG;ENCODING=B:%s\n", vcard.photo));
        }

        builder.append("END:VCARD\n");

        return builder.toString();
    }

    /**
     * Entry point. It stores the caller's id set, starts a new map and then fills it loader by
     * loader. Where a loader keeps a single value (name, organization, note, nickname, photo,
     * birthday), the last row read wins. An empty id set gives an empty list, though every query
     * still runs.
     */
    public ArrayList<Vcard> start(Context context, HashSet<Long> contactIds){
        // Kept by reference and read during the loaders, so the caller's set should not change
        // until start() returns.
        this.contactIds = contactIds;
        // A new map per call, so Vcards from a previous start() are not mixed into this run.
        vcardsById = new HashMap<Long, Vcard>();
        // Each loader makes its own query and catches its own exceptions, so a failing loader does
        // not stop the ones after it.
        loadNames(context);
        loadPhones(context);
        loadEmails(context);
        loadOrganization(context);
        loadNote(context);
        loadAddresses(context);
        loadEvents(context);
        loadWebsites(context);
        loadIms(context);
        loadRelations(context);
        loadNickname(context);
        loadPhoto(context);

        // Returns a new list on each call; the Vcards in it are the same objects held in
        // vcardsById until the next start().
        return getVcards();
    }
}
