/*
 * Reads contacts from the Android contacts provider into ContactModel objects and writes
 * organization and email rows back to it. Reads first load name rows from the Data table, then
 * attach phone numbers, emails and organizations, each fetched by its own query and keyed in a
 * SparseArray by raw contact id. getContactByPhoneNumber turns a number into a contact id, then
 * into a raw contact id, and passes that to getContactById. Throughout, ContactModel.id holds a
 * raw contact id, and the helpers' contactId parameters are compared against RAW_CONTACT_ID.
 */
package com.milavio.data.features.contacts

import android.content.ContentProviderOperation
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.SparseArray
import com.milavio.data.common.getIntValue
import com.milavio.data.common.getStringValue
import com.milavio.domain.features.contacts.models.ContactModel
import com.milavio.domain.features.contacts.models.Email
import com.milavio.domain.features.contacts.models.Organization
import timber.log.Timber

class ContactsSource(private val context: Context) {

    private val organizationType = ContactsContract.CommonDataKinds.Organization.TYPE_WORK // only insert as work Org

    private val selection by lazy {
        val commonSelection = String.format(
            "%s IN (SELECT %s FROM %s WHERE %s = '%s' AND %s = '%s')",
            ContactsContract.Contacts._ID,
            ContactsContract.Data.CONTACT_ID,
            "view_data",
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
            ContactsContract.Groups.ACCOUNT_TYPE,
            "com.google"
        )

        var contactsWithNumbers = String.format(
            "%s IN (SELECT %s FROM %s WHERE %s != '%s')",
            ContactsContract.Contacts._ID,
            ContactsContract.RawContacts.CONTACT_ID,
            "view_raw_contacts",
            ContactsContract.Groups.ACCOUNT_TYPE,
            "com.google"
        )

        "($commonSelection OR $contactsWithNumbers)"
    }

    /**
     * Shared by getAllContacts and getContactById; besides the name columns it asks for STARRED
     * and the raw contact account columns, which the Data URI returns alongside each row.
     */
    private fun getProjection(): Array<String> {
        return arrayOf(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.RAW_CONTACT_ID,

            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.SUFFIX,

            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.STARRED,
            ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE,
            ContactsContract.RawContacts.ACCOUNT_NAME,
            ContactsContract.RawContacts.ACCOUNT_TYPE
        )
    }

    /**
     * Collects email rows into lists keyed by raw contact id; a non-null contactId limits the
     * query to that raw contact, and null reads every email. A raw contact with two addresses maps
     * to a list of two Email objects, in the order the provider returns the rows.
     */
    private fun getEmails(contactId: Int? = null): SparseArray<MutableList<Email>> {
        val emails = SparseArray<MutableList<Email>>()
        val uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
        )

        // For contactId 42 this gives RAW_CONTACT_ID = ? with args ["42"]; both stay null without
        // an id, so the provider returns every email row.
        val selectionString = if(contactId == null) null else "${ContactsContract.Data.RAW_CONTACT_ID} = ?"
        val selectionStringArgs = if (contactId == null) null else arrayOf(contactId.toString())

        val cursor: Cursor? = context.contentResolver.query (
            /*uri = */uri,
            /*projection = */projection,
            /*selection = */selectionString,
            /*Array<out String!>! = */selectionStringArgs,
            /*sortOrder = */null
        )

        // A null cursor yields an empty map instead of an error, so callers treat the raw contact
        // as having no emails.
        if(cursor == null) {
            return SparseArray()
        }


        while(cursor.moveToNext()) {
            val rawContactId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
            val data = cursor.getStringValue(ContactsContract.CommonDataKinds.Email.DATA)!!
            val type = cursor.getIntValue(ContactsContract.CommonDataKinds.Email.TYPE)
            // A missing label is stored as an empty string.
            val label = cursor.getStringValue(ContactsContract.CommonDataKinds.Email.LABEL) ?: ""

            // The list is created on the first email seen for a raw contact, and later rows for
            // the same id append to it.
            if(emails.get(rawContactId) == null)
                emails.put(rawContactId, mutableListOf())

            if(emails.size() == 0) continue
            emails.get(rawContactId).add(Email(data, type, label))
        }
        cursor.close()

        return emails
    }

    /**
     * Maps each raw contact id to one Organization built from COMPANY and TITLE, with nulls turned
     * into empty strings. If a raw contact has several organization rows, each put replaces the
     * previous one, so the last row returned wins.
     */
    private fun getOrganizations(contactId: Int? = null): SparseArray<Organization> {
        val organizations = SparseArray<Organization>()
        val uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.TITLE
        )

        // With an id this gives MIMETYPE = ? AND RAW_CONTACT_ID = ?; without one only the MIMETYPE
        // filter stays and every organization row is read. The args below follow the same order,
        // mime type first and then id.
        val selection = buildSelection(mimeType = true,
            addContactId = contactId != null,
            rawContactId = true)

        val selectionArgs = buildSelectionArgs(
            mimetype = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            contactId = contactId)

        val cursor: Cursor? = context.contentResolver.query (
            /*uri = */uri,
            /*projection = */projection,
            /*selection = */selection,
            /*Array<out String!>! = */selectionArgs,
            /*sortOrder = */null
        )

        if(cursor == null) {
            return SparseArray()
        }

        while(cursor.moveToNext()) {
            val rawContactId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
            val company = cursor.getStringValue(ContactsContract.CommonDataKinds.Organization.COMPANY) ?: ""
            val jobPosition = cursor.getStringValue(ContactsContract.CommonDataKinds.Organization.TITLE) ?: ""

            organizations.put(rawContactId, Organization(company, jobPosition))
        }
        cursor.close()

        return organizations
    }


    /**
     * Groups only the NUMBER column by raw contact id, keeping provider order; a null contactId
     * reads every phone row.
     */
    private fun getPhoneNumbers(contactId: Int? = null): SparseArray<MutableList<String>> {
        val phoneNumbers = SparseArray<MutableList<String>>()
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY
        )

        val selection =
            if(contactId == null) null else "${ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID} = ?"

        val selectionArgs =
            if(contactId == null) null else arrayOf(contactId.toString())

        val cursor: Cursor? = context.contentResolver.query (
            /*uri = */uri,
            /*projection = */projection,
            /*selection = */selection,
            /*Array<out String!>! = */selectionArgs,
            /*sortOrder = */null
        )

        if(cursor == null) {
            return phoneNumbers // return empty sparse array
        }

        while(cursor.moveToNext()) {
            val rawContactId = cursor.getIntValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
            val number = cursor.getStringValue(ContactsContract.CommonDataKinds.Phone.NUMBER)!!
            val type = cursor.getIntValue(ContactsContract.CommonDataKinds.Phone.TYPE)
            val label = cursor.getStringValue(ContactsContract.CommonDataKinds.Phone.LABEL)
            val isPrimary = cursor.getIntValue(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY) == 1

            if(phoneNumbers.get(rawContactId) == null)
                phoneNumbers.put(rawContactId, mutableListOf())

            // Rows (7, "555-1"), (7, "555-2") and (9, "555-3") give {7: ["555-1", "555-2"], 9:
            // ["555-3"]}.
            phoneNumbers.get(rawContactId).add(number)
        }
        cursor.close()

        return phoneNumbers
    }
    /**
     * Finds a raw contact belonging to an aggregated contact id. Only the first row is read and no
     * sort order is given, so with several raw contacts the one returned depends on provider
     * order; null comes back when the cursor is null or empty or lacks the _ID column.
     */
    private fun getRawContactId(contactId: Int): Int? {
        val projection = arrayOf(ContactsContract.RawContacts._ID)
        val selection = ContactsContract.RawContacts.CONTACT_ID + " = ?"
        val selectionArgs = arrayOf(contactId.toString())
        
        val cursor = context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )
        
        // use closes the cursor on every path, including the null results.
        return cursor?.use {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndex(ContactsContract.RawContacts._ID)
                if (columnIndex != -1) {
                    it.getInt(columnIndex)
                } else null
            } else null
        }
    }
    /**
     * Builds a WHERE clause of ? placeholders joined by AND. mimeType true, addContactId true and
     * rawContactId false give MIMETYPE = ? AND CONTACT_ID = ? with the real column names;
     * rawContactId only matters when addContactId is set, and with both flags false no condition
     * is produced.
     */
    private fun buildSelection(mimeType: Boolean = false, addContactId: Boolean = false, rawContactId: Boolean = true): String {
        val parts = mutableListOf<String>()

        if(mimeType) {
            parts.add("${ContactsContract.Data.MIMETYPE} = ?")
        }

        if(addContactId) {
            parts.add("${if(rawContactId) ContactsContract.Data.RAW_CONTACT_ID else ContactsContract.Data.CONTACT_ID} = ?")
        }

        return TextUtils.join(" AND ", parts)

    }

    /**
     * Produces the values for buildSelection's placeholders in the same order, mime type before
     * id, skipping nulls; callers must pass non-null values for exactly the placeholders they
     * asked buildSelection to emit, or the counts will not match.
     */
    private fun buildSelectionArgs(mimetype: String?, contactId: Int?): Array<String> {
        val selectionArgs = mutableListOf<String>()
        mimetype?.let { selectionArgs.add(it) }
        contactId?.let { selectionArgs.add(contactId.toString()) }

        return selectionArgs.toTypedArray()
    }

    /**
     * Writes organization and email data for the raw contact whose id is passed as contactId, in
     * one batch. When company or jobTitle is non-null, existing organization rows are deleted and
     * one new row is inserted; the delete is queued first so the new row survives. Each address in
     * emails becomes a new work email row labelled "Work Email", and existing email rows stay.
     * Exceptions from applyBatch are not caught here and reach the caller.
     */
    fun addInfo(contactId: Int, company: String?, jobTitle: String?, emails: List<String>) {
        val contentResolver = context.contentResolver
        val operations = ArrayList<ContentProviderOperation>()

        if(company != null || jobTitle != null) {
            val cpoUri = ContactsContract.Data.CONTENT_URI
            val delCPO = ContentProviderOperation.newDelete(cpoUri).apply {
                withSelection("${ContactsContract.Data.RAW_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ? ",
                    arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                )
            }

            operations.add(delCPO.build())



            val insertCPO = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).apply {
                withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

                // Empty strings count like null here and leave the column out, so company "" with
                // jobTitle "Engineer" stores only TITLE; TYPE is set whenever either value is
                // present.
                if (!company.isNullOrEmpty()) {
                    withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                    withValue(ContactsContract.CommonDataKinds.Organization.TYPE, organizationType)
                }

                if (!jobTitle.isNullOrEmpty()) {
                    withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle)
                    withValue(ContactsContract.CommonDataKinds.Organization.TYPE, organizationType)
                }
            }

            operations.add(insertCPO.build())
        }

        if(emails.isNotEmpty()) {
            emails.forEach { email ->
                val emailCPO = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .apply {
                        withValue(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                        // Specify the MIME type for email addresses
                        withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        // Set the email address itself
                        withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                        // Set the type of email address (e.g., home, work)
                        withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        // Set a custom label
                        withValue(ContactsContract.CommonDataKinds.Email.LABEL, "Work Email")
                    }

                operations.add(emailCPO.build())
            }
        }

        // For each ContentProviderResult, its exception is logged at error level and its URI at
        // debug level.
        val results = contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
        for(result in results) {
            Timber.e(result.exception)
            Timber.d("${result.uri}")
        }
    }

    /**
     * Loads every contact in two stages. First it queries Data rows once per mime type in works,
     * building one ContactModel per structured name row with id set to the raw contact id. Then it
     * runs the three bulk helpers and copies phones, emails and organization onto the item whose
     * id matches each SparseArray key.
     */
    fun getAllContacts(): List<ContactModel> {
        val items = mutableListOf<ContactModel>()
        val data = ContactsContract.Data.CONTENT_URI
        val projection = getProjection()

        // The timing covers only the mime-type queries, not the phone, email and organization
        // queries.
        val startTime = System.currentTimeMillis()

        val works = arrayOf(
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        )

        for(work in works) {
            val selectionArgs = arrayOf(work)

            // If either query returns a null cursor the whole method returns an empty list,
            // discarding items built in an earlier pass.
            val cursor = context.contentResolver.query(
                data,
                projection,
                "${ContactsContract.Data.MIMETYPE} = ?",
                selectionArgs,
                null
            ) ?: return emptyList()

            Timber.d("cursor size = ${cursor.count}")

            while (cursor.moveToNext()) {
                val accountName = cursor.getStringValue(ContactsContract.RawContacts.ACCOUNT_NAME) ?: ""
                val accountType = cursor.getStringValue(ContactsContract.RawContacts.ACCOUNT_TYPE) ?: ""
                val rawContactId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)

                when(work) {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {

                        val suffix = cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)
                            ?: ""

                        val firstName = cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                            ?: ""

                        val middleName =
                            cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
                                ?: ""

                        val lastName =
                            cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                                ?: ""

                        val prefixName =
                            cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX)
                                ?: ""

                        val isStarred = cursor.getIntValue(ContactsContract.CommonDataKinds.StructuredName.STARRED)

                        val contactId = cursor.getIntValue(ContactsContract.Data.CONTACT_ID)

                        // Uses given and family names joined by a space, else whichever one is
                        // present, else the middle name, else empty; given "Ana", family "" and
                        // middle "Lee" yields "Ana". Prefix and suffix are not used.
                        val displayName = when {
                            firstName.isNotEmpty() && lastName.isNotEmpty() -> "$firstName $lastName"
                            firstName.isNotEmpty() -> firstName
                            lastName.isNotEmpty() -> lastName
                            middleName.isNotEmpty() -> middleName
                            else -> ""
                        }

                        // Phones start empty here and are filled from getPhoneNumbers after all
                        // passes.
                        val emails = emptySet<String>()
                        val data = ContactModel(
                            id = rawContactId,
                            contactId = contactId,
                            name = displayName,
                            phones = emails.toList(),
                            isFavourite = isStarred == 1
                        )

                        items.add(data)
                    }

                    // Rows of any other mime type end this pass
                    else -> break
                }

            }
            cursor.close()
        }

        val endTime = System.currentTimeMillis()

        val total = (endTime - startTime)
        Timber.e("time = $total")

        val numbers = getPhoneNumbers()
        // Keys are raw contact ids, matching ContactModel.id; each key triggers a linear search of
        // items, and numbers for a raw contact without a name row are dropped.
        for(i in 0 until numbers.size()) {
            val key = numbers.keyAt(i)

            val item = items.find { it.id == key }
            item?.phones = numbers.valueAt(i)
        }

        val emails = getEmails()
        for(i in 0 until emails.size()) {
            val key = emails.keyAt(i)

            val item = items.find { it.id == key }
            item?.emails = emails.valueAt(i)
        }

        // Unlike phones and emails, organization holds a single value per raw contact.
        val organizations = getOrganizations()
        for(i in 0 until organizations.size()) {
            val key = organizations.keyAt(i)

            val item = items.find { it.id == key }
            item?.organization = organizations.valueAt(i)
        }

        return items

    }

    /**
     * Builds one ContactModel for a raw contact id, returning null for id 0 or when no name or
     * organization row exists. The first row supplies names, starred flag and CONTACT_ID; phones,
     * emails and organization come from the helpers filtered to the same raw contact, with missing
     * phones or emails becoming empty lists and a missing organization null.
     */
    fun getContactById(id: Int): ContactModel? {
        if (id == 0) return null

        val uri = ContactsContract.Data.CONTENT_URI
        val projection = getProjection()
        
        // Name and organization rows of the given raw contact
        val selection = "(${ContactsContract.Data.MIMETYPE} = ? OR ${ContactsContract.Data.MIMETYPE} = ?) AND ${ContactsContract.Data.RAW_CONTACT_ID} = ?"
        val selectionArgs = arrayOf(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
            id.toString()
        )
        
        // Only the first returned row is read; sorting by mime type puts the name row first.
        context.contentResolver.query(uri, projection, selection, selectionArgs, "${ContactsContract.Data.MIMETYPE} ASC")?.use { cursor ->

            if (cursor.moveToFirst()) {
                val accountName = cursor.getStringValue(ContactsContract.RawContacts.ACCOUNT_NAME) ?: ""
                val accountType = cursor.getStringValue(ContactsContract.RawContacts.ACCOUNT_TYPE) ?: ""
                val rawContactId = cursor.getIntValue(ContactsContract.Data.RAW_CONTACT_ID)
                
                val suffix = cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)
                    ?: ""
                
                val firstName = cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                    ?: ""
                
                val middleName = cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
                    ?: ""
                
                val lastName = cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                    ?: ""
                
                val prefixName = cursor.getStringValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX)
                    ?: ""
                
                val isStarred = cursor.getIntValue(ContactsContract.CommonDataKinds.StructuredName.STARRED)
                val contactId = cursor.getIntValue(ContactsContract.Data.CONTACT_ID)

                val displayName = when {
                    firstName.isNotEmpty() && lastName.isNotEmpty() -> "$firstName $lastName"
                    firstName.isNotEmpty() -> firstName
                    lastName.isNotEmpty() -> lastName
                    middleName.isNotEmpty() -> middleName
                    else -> ""
                }

                // rawContactId equals id here, since the query filters on it.
                val phones = getPhoneNumbers(rawContactId).get(rawContactId) ?: emptyList()
                val emails = getEmails(rawContactId).get(rawContactId) ?: emptyList()
                val organization = getOrganizations(rawContactId).get(rawContactId)

                // Returning inside use leaves the method and still closes the cursor.
                return ContactModel(
                    id = id,
                    contactId = contactId,
                    name = displayName,
                    phones = phones,
                    isFavourite = isStarred == 1,
                    emails = emails,
                    organization = organization
                )
            }
        }
        return null
    }

    /**
     * Looks a number up through PhoneLookup, URI-encoding it onto the filter URI. Only the first
     * match is used: its contact _ID is mapped to one raw contact id by getRawContactId, then
     * loaded with getContactById. A blank number, no match or no raw contact gives null.
     */
    fun getContactByPhoneNumber(phoneNumber: String): ContactModel? {
        if (phoneNumber.isBlank()) return null
        
        val uri = android.net.Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            android.net.Uri.encode(phoneNumber)
        )
        val projection = arrayOf(ContactsContract.PhoneLookup._ID)
        
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)
                if (columnIndex != -1) {
                    val contactId = cursor.getInt(columnIndex)
                    val rawId = getRawContactId(contactId)
                    if (rawId != null) {
                        return getContactById(rawId)
                    }
                }
            }
        }
        return null
    }
}
