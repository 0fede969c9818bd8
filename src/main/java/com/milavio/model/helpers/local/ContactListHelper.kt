/*
 * Reads contact data from the Android contacts provider and deletes contacts by id. Most getters
 * run one provider query, keep the rows whose id is in the optional ids filter, and build a map
 * from contact id to text. A contact with several rows gets its values joined with "; ". The map
 * is created only when the first row survives, so these getters return null instead of an empty
 * map when nothing matches. getAllContacts returns a list, and getDbVersions sums numbers instead
 * of joining text. Instances are created only through the companion's getInstance, and the context
 * is the only state they hold.
 */
package com.milavio.model.helpers.local

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import com.orhanobut.logger.Logger
import com.milavio.model.data.FtsContact

/**
 * The constructor is private, so callers must go through getInstance.
 */
class ContactListHelper private constructor(private var context: Context) {

    private val tag = "ContactListHelper"

    /**
     * Finds the contact by _ID, then deletes it through a lookup URI built from its LOOKUP_KEY,
     * with the same _ID as the selection. Returns false only when the query itself returns null.
     * Otherwise it returns true, even if a row threw or nothing was deleted.
     */
    fun deleteContact(contactId: Long): Boolean {
        val resolver = context.contentResolver
        val cursor = resolver.query(
                ContactsContract.Contacts.CONTENT_URI, null,
                ContactsContract.Contacts._ID + "=" + contactId, null, null
        ) ?: return false
        while (cursor.moveToNext()) {
            try {
                val lookupKey = cursor.getString(
                        cursor.getColumnIndex(
                                ContactsContract.Contacts.LOOKUP_KEY
                        )
                )
                // The lookup URI is CONTENT_LOOKUP_URI with the lookup key appended as a path
                // segment.
                val uri = Uri.withAppendedPath(
                        ContactsContract.Contacts
                                .CONTENT_LOOKUP_URI, lookupKey
                )
                resolver.delete(
                        uri, ContactsContract.Contacts._ID
                        + "=" + contactId, null
                )
            } catch (e: Exception) {
                // A failing row is only logged. The loop goes on and the method still returns
                // true.
                Logger.e("deleteContact: ${e.message}")
            }
        }
        cursor.close()
        return true
    }

    /**
     * Calls deleteContact once per id, in list order, and ignores each result. It always returns
     * true, and an empty list makes no provider calls.
     */
    fun deleteContacts(ids: ArrayList<Long>):Boolean{
        for (contactId in ids) {
            deleteContact(contactId)
        }
        return true
    }

    /**
     * Maps contact id to formatted postal addresses. All postal rows are fetched, and the ids
     * filter is applied in memory. A null ids value keeps every contact.
     */
    fun getAddresses(ids: Array<Long>? = null): HashMap<Long, String>? {
        Log.d(tag, "getAddresses")
        val cr = context.contentResolver
        var c: Cursor? = null
        var addresses: HashMap<Long, String>? = null

        try {
            val projection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)
            val selection = ContactsContract.Data.MIMETYPE + " = ?"
            val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)

            c = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)
            // If the query returns null the loop never runs, so the method returns null.
            while (c != null && c.moveToNext()) {
                val contactId = c.getLong(0)
                // Array.contains scans the whole array for each row, so the cost grows with rows
                // times ids.
                if (ids != null && !ids.contains(contactId))
                    continue

                // Null or empty values are skipped before the map is created, so they never
                // produce an entry.
                var data = c.getString(1) ?: continue
                if (data.isEmpty())
                    continue

                if (addresses == null)
                    addresses = HashMap()

                // A second value not found (ignoring case) inside the stored text is appended. For
                // example, stored "Main St 1" plus "Oak Rd 2" becomes "Main St 1; Oak Rd 2".
                if (addresses.containsKey(contactId) && !addresses[contactId]!!.contains(data, true))
                    data = "${addresses[contactId]}; $data"

                addresses[contactId] = data
            }

            // The finally block still closes the cursor after this return and when an exception is
            // thrown.
            return addresses
        } finally {
            c?.close()
        }
    }

    /**
     * Returns one FtsContact per Contacts row that has a non-empty display name. It returns an
     * empty list, never null, when there are no rows or the query returns null.
     */
    fun getAllContacts(): List<FtsContact> {
        Log.d(tag, "getAllContacts'")
        val contacts = mutableListOf<FtsContact>()
        val cr = context.contentResolver
        var c: Cursor? = null

        try {
            val projection = arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI
            )

            c = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null)
            // moveToFirst is false on an empty cursor, so the do-while body runs only when at
            // least one row exists.
            if (c != null && c.moveToFirst()) {
                do {
                    // In a Kotlin do-while, continue jumps to the while condition, so moveToNext
                    // still runs and a skipped row does not stall the loop.
                    val displayName = c.getString(c.getColumnIndex(projection[1])) ?: continue
                    if (displayName.isEmpty())
                        continue
                    val contactId = c.getLong(c.getColumnIndex(projection[0]))
                    // PHOTO_URI may be null, and it is passed through as is.
                    val photoUri = c.getString(c.getColumnIndex(projection[2]))
                    contacts += FtsContact(
                            id = contactId,
                            name = displayName,
                            photo = photoUri
                    )
                } while (c.moveToNext())
            }

            return contacts
        } finally {
            c?.close()
        }
    }

    /**
     * Same pattern as getAddresses, applied to email rows. It returns null when no email survives
     * the filter.
     */
    fun getAllEmails(ids: Array<Long>? = null): HashMap<Long, String>? {
        Log.d(tag, "getAllEmails")
        val cr = context.contentResolver
        var c: Cursor? = null
        var emails: HashMap<Long, String>? = null

        try {
            val projection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS)
            val selection = ContactsContract.Data.MIMETYPE + " = ?"
            val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)

            c = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)
            while (c != null && c.moveToNext()) {
                val contactId = c.getLong(0)
                if (ids != null && !ids.contains(contactId))
                    continue

                var data = c.getString(1) ?: continue
                if (data.isEmpty())
                    continue

                if (emails == null)
                    emails = HashMap()

                if (emails.containsKey(contactId) && !emails[contactId]!!.contains(data, true))
                    data = "${emails[contactId]}; $data"

                emails[contactId] = data
            }

            return emails
        } finally {
            c?.close()
        }
    }

    /**
     * Filters in SQL instead of in memory. For ids [3, 7] the selection is "_id IN (?,?)" with
     * args ["3","7"]. A null or empty list sends no selection, so it returns every contact rather
     * than none.
     */
    fun getAllNames(ids: List<Long>? = null): HashMap<Long, String>? {
        Log.d(tag, "getAllNames")
        val cr = context.contentResolver
        var c: Cursor? = null
        var names: HashMap<Long, String>? = null

        try {
            val projection = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME)
            val selection: String?
            val selectionArgs: Array<String>?
            if (ids?.isNotEmpty() != true) {
                selection = null
                selectionArgs = null
            } else {
                // One placeholder per id keeps the ids as bound arguments rather than text spliced
                // into the SQL.
                selection = "${projection[0]} IN (${ids.joinToString(",") { "?" }})"
                selectionArgs = ids.map { it.toString() }.toTypedArray()
            }

            c = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null)
            while (c != null && c.moveToNext()) {
                val id = c.getLong(0)
                var data = c.getString(1) ?: continue
                if (data.isEmpty())
                    continue
                if (names == null)
                    names = HashMap()

                if (names.containsKey(id) && !names[id]!!.contains(data, true))
                    data = "${names[id]}; $data"

                names[id] = data
            }

            return names
        } finally {
            c?.close()
        }
    }

    /**
     * Same pattern as getAddresses, applied to phone-number rows. Numbers are kept exactly as
     * stored, with no normalising before joining.
     */
    fun getAllPhone(ids: Array<Long>? = null): HashMap<Long, String>? {
        Log.d(tag, "getAllPhones")
        val cr = context.contentResolver
        var c: Cursor? = null
        var phones: HashMap<Long, String>? = null

        try {
            val projection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER)
            val selection = ContactsContract.Data.MIMETYPE + " = ?"
            val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)

            c = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)
            while (c != null && c.moveToNext()) {
                val contactId = c.getLong(0)
                if (ids != null && !ids.contains(contactId))
                    continue

                var data = c.getString(1) ?: continue
                if (data.isEmpty())
                    continue

                if (phones == null)
                    phones = HashMap()

                if (phones.containsKey(contactId) && !phones[contactId]!!.contains(data, true))
                    data = "${phones[contactId]}; $data"

                phones[contactId] = data
            }

            return phones
        } finally {
            c?.close()
        }
    }

    /**
     * Maps contact id to photo URI. The ids arrive as strings and are bound directly as IN
     * arguments. Contacts whose PHOTO_URI is null or empty get no entry.
     */
    fun getAllPhotos(ids: List<String>?): HashMap<Long, String>? {
        Log.d(tag, "getAllPhotos")
        val cr = context.contentResolver
        var c: Cursor? = null
        var names: HashMap<Long, String>? = null

        try {
            val projection = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI)
            val selection: String?
            val selectionArgs: Array<String>?
            if (ids?.isNotEmpty() != true) {
                selection = null
                selectionArgs = null
            } else {
                selection = "${projection[0]} IN (${ids.joinToString(",") { "?" }})"
                selectionArgs = ids.toTypedArray()
            }

            c = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null)
            while (c != null && c.moveToNext()) {
                val id = c.getLong(0)
                var data = c.getString(1) ?: continue
                if (data.isEmpty())
                    continue

                if (names == null)
                    names = HashMap()

                if (names.containsKey(id) && !names[id]!!.contains(data, true))
                    data = "${names[id]}; $data"

                names[id] = data
            }

            return names
        } finally {
            c?.close()
        }
    }

    /**
     * Reads every RawContacts row and sums VERSION per contact id. For example, contact 4 with raw
     * contacts at versions 2 and 5 maps to 7. The ids filter is applied in memory, and null means
     * all contacts.
     */
    fun getDbVersions(ids: Array<Long>? = null): HashMap<Long, Int>? {
        Log.d(tag, "getDbVersions")
        val cr = context.contentResolver
        var c: Cursor? = null
        var versions: HashMap<Long, Int>? = null

        try {
            val projection = arrayOf(ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.VERSION)
            c = cr.query(ContactsContract.RawContacts.CONTENT_URI, projection, null, null, null)

            while (c != null && c.moveToNext()) {
                // Columns are found by name here, not by position as in the Data-table getters.
                val contactId = c.getLong(c.getColumnIndex(projection[0]))
                if (ids != null && !ids.contains(contactId))
                    continue

                var data = c.getInt(c.getColumnIndex(projection[1]))
                if (versions == null)
                    versions = HashMap()

                if (versions.containsKey(contactId))
                    // The elvis fallback only satisfies the nullable map read. The key is already
                    // known to be present here.
                    data += versions[contactId] ?: 0

                versions[contactId] = data
            }

            return versions
        } finally {
            c?.close()
        }
    }

    /**
     * Combines Organization rows into one text per contact. The local variable title holds the
     * COMPANY column and company holds the TITLE column. With both set, the text is the TITLE
     * value, then a comma, then the COMPANY value: COMPANY "Acme" and TITLE "Engineer" give
     * "Engineer, Acme".
     */
    fun getJobTitles(ids: Array<Long>? = null): HashMap<Long, String>? {
        Log.d(tag, "getJobTitles")
        val cr = context.contentResolver
        var c: Cursor? = null
        var jobTitles: HashMap<Long, String>? = null

        try {
            val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                    ContactsContract.CommonDataKinds.Organization.TITLE
            )
            val selection = ContactsContract.Data.MIMETYPE + " = ?"
            val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

            c = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)
            while (c != null && c.moveToNext()) {
                val contactId = c.getLong(0)
                if (ids != null && !ids.contains(contactId))
                    continue

                var title = c.getString(1)
                var company = c.getString(2)

                // A row with both columns empty is skipped. The else branch is reached only when
                // title is empty and company is not, so the !! there cannot throw.
                var data = when {
                    ((title == null || title.isEmpty())
                            && (company == null || company.isEmpty())) -> continue
                    (title != null && title.isNotEmpty()
                            && company != null && company.isNotEmpty()) -> "$company, $title"
                    title != null && title.isNotEmpty() -> title
                    else -> company!!
                }

                if (jobTitles == null)
                    jobTitles = HashMap()

                // Multiple organization rows for a contact are joined with "; ", as in the other
                // getters.
                if (jobTitles.containsKey(contactId) && !jobTitles[contactId]!!.contains(data, true))
                    data = "${jobTitles[contactId]}; $data"

                jobTitles[contactId] = data
            }

            return jobTitles
        } finally {
            c?.close()
        }
    }

    /**
     * Same pattern as getAddresses, applied to note rows. A note may contain line breaks, which
     * are kept inside the joined text.
     */
    fun getNotes(ids: Array<Long>? = null): HashMap<Long, String>? {
        Log.d(tag, "getNotes")
        val cr = context.contentResolver
        var c: Cursor? = null
        var notes: HashMap<Long, String>? = null

        try {
            val projection = arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Note.NOTE)
            val selection = ContactsContract.Data.MIMETYPE + " = ?"
            val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)

            c = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null)
            while (c != null && c.moveToNext()) {
                val contactId = c.getLong(0)
                if (ids != null && !ids.contains(contactId))
                    continue

                var data = c.getString(1) ?: continue
                if (data.isEmpty())
                    continue

                if (notes == null)
                    notes = HashMap()

                if (notes.containsKey(contactId) && !notes[contactId]!!.contains(data, true))
                    data = "${notes[contactId]}; $data"

                notes[contactId] = data
            }

            return notes
        } finally {
            c?.close()
        }
    }

    /**
     * Holds the single ContactListHelper instance that all callers share.
     */
    companion object {

        private var instance: ContactListHelper? = null
        /**
         * Builds the helper on the first call and returns the cached one afterwards. The context
         * passed on later calls is ignored.
         */
        fun getInstance(context: Context): ContactListHelper {
            if (instance == null) {
                instance = ContactListHelper(context)
            }
            return instance!!
        }
    }
}
