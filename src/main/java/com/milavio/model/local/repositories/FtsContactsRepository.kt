/*
 * Keeps a local SQLite FTS4 table of contacts in step with the contacts read through
 * ContactListHelper, and answers text searches against it. index compares the dbVersion stored for
 * each indexed row with the versions from ContactListHelper. It rewrites changed or new contacts
 * with name, t9Name and photo, and removes rows whose contact is gone. It then fills phones,
 * emails, job titles, addresses, notes and versions in six concurrent coroutines before telling an
 * OnActionCompletedListener. Every row's rowid is set to the contact id, so each single-row update
 * or delete addresses a contact by rowid. Searches turn the query into an FTS pattern, decode the
 * matchinfo blob of each hit and order hits by an OkapiBM25 score.
 */
package com.milavio.model.local.repositories

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import android.util.Log
import com.milavio.model.data.FtsContact
import com.milavio.model.helpers.fts.DBHelper
import com.milavio.model.helpers.fts.OkapiBM25
import com.milavio.model.helpers.local.ContactListHelper
import com.milavio.utils.T9Utils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The Context is used only to reach the DBHelper, ContactListHelper and T9Utils helpers; each
 * database access goes through the readableDatabase and writableDatabase getters further down.
 */
class FtsContactsRepository(private val context: Context) {

    private val logTag = "FtsContactsRepository"

    private val tableName: String = "contacts"
    private val rowIdColumn: String = "rowid"
    private val idColumn: String = "id"
    private val nameColumn: String = "name"
    private val t9NameColumn: String = "t9Name"
    private val phoneColumn: String = "phone"
    private val emailColumn: String = "email"
    private val jobTitleColumn: String = "jobTitle"
    private val addressColumn: String = "address"
    private val noteColumn: String = "note"
    private val dbVersionColumn: String = "dbVersion"
    private val photoColumn: String = "photo"
    private val tagsColumn: String = "tags"

    /**
     * Probes the table on construction. Any Throwable from the probe, not only a missing table,
     * leads to createContactsTable, and the cursor is closed only when the probe returned one.
     */
    init {
        val cursor = try {
            readableDatabase.rawQuery("SELECT id FROM $tableName", null)
        } catch (throwable: Throwable) {
            //Table not created
            createContactsTable()
            null
        }
        cursor?.close()
    }

    /**
     * A null idFilter means a full index: every contact is inserted with no delete before it. A
     * non-empty filter deletes and then reinserts only the listed contacts, so a changed contact
     * is not left with two rows. The same filter is passed on to fetchOtherContactsData, which
     * returns as soon as its coroutine is launched, so this method returns before the other
     * columns are written.
     */
    private fun indexBasicContacts(idFilter: Array<Long>?, onActionCompletedListener: OnActionCompletedListener?) {
        Log.d(logTag, "start Indexed Contacts")
        // An empty filter means no contact changed, so nothing is rewritten, the second pass never
        // starts and the listener hears of success at once.
        if (idFilter != null && idFilter.isEmpty()) {
            onActionCompletedListener?.onActionCompleted(true)
            return
        }
        var indexCount = 0
        ContactListHelper.getInstance(context).getAllContacts().forEach {
            // Contacts whose id is not in a non-null filter are skipped and keep their current
            // row.
            if (idFilter == null || idFilter.contains(it.id)) {
                if (idFilter != null && idFilter.isNotEmpty()) {
                    deleteContact(it.id)
                }
                insertContact(it.id, it.name, it.t9Name, it.photo)
                indexCount++
            }
        }

        Log.d(logTag, "complete basic Indexed Contacts - $indexCount")
        fetchOtherContactsData(idFilter, onActionCompletedListener)
    }

    /**
     * Reads every row in table order with no MATCH clause. Each FtsContact gets a null query and
     * no score, and the t9Name column is not read.
     */
    private fun queryAllContacts(searchLimit: Int = 100): ArrayList<FtsContact> {
        Log.d(logTag, "allContacts")
        val ftsContacts = ArrayList<FtsContact>()
        val cursor = readableDatabase.rawQuery("SELECT $nameColumn, $idColumn, $phoneColumn, $emailColumn, $jobTitleColumn, $addressColumn, $noteColumn, $dbVersionColumn, $photoColumn, $tagsColumn FROM $tableName", null)
        if (cursor.moveToNext()) {
            do {
                val name = cursor.getString(0)
                val id = cursor.getLong(1)
                val phone = cursor.getString(2)
                val email = cursor.getString(3)
                val jobTitle = cursor.getString(4)
                val address = cursor.getString(5)
                val note = cursor.getString(6)
                val dbVersion = cursor.getInt(7)
                val photo = cursor.getString(8)
                val tags = cursor.getString(9)
                ftsContacts.add(FtsContact(id, name, phone, null, email, jobTitle, address, note, dbVersion, photo, tags))
            } while (cursor.moveToNext())
        }

        cursor.close()
        return ftsContacts
    }

    /**
     * Lists device contacts that are new to the index or whose version differs. For example, index
     * {1→3, 2→5} against device {1→3, 2→6, 4→1} gives [2, 4]. It returns null when either map is
     * null or empty, which makes indexBasicContacts reindex everything. It returns an empty array
     * when nothing changed, which makes indexBasicContacts report success at once.
     */
    private fun checkForUpdate(indexDBVersionMap: HashMap<Long, Int>?, dbVersionMap: HashMap<Long, Int>?): Array<Long>? {
        Log.d(logTag, "checkForUpdate")
        var idUpdateList: ArrayList<Long>? = null
        if (dbVersionMap != null && dbVersionMap.isNotEmpty() && indexDBVersionMap != null && indexDBVersionMap.isNotEmpty()) {
            idUpdateList = ArrayList()
            dbVersionMap.forEach { it ->
                val contactId = it.key
                // Id 0 is never scheduled for reindexing.
                if (contactId != 0L) {
                    val indexedDbVersion = indexDBVersionMap[contactId]
                    if (indexedDbVersion == null || it.value != indexedDbVersion) {
                        idUpdateList.add(contactId)
                    }
                }
            }
        }

        return if (idUpdateList != null) idUpdateList.toTypedArray() else null
    }

    /**
     * Lists indexed ids that the device no longer has. For example, index {1→3, 7→2} against
     * device {1→3} gives [7]. It returns null, not an empty array, when nothing is missing or when
     * either map is null or empty.
     */
    private fun checkForDeleted(indexDBVersionMap: HashMap<Long, Int>?, dbVersionMap: HashMap<Long, Int>?): Array<Long>? {
        Log.d(logTag, "checkForDeleted")
        var idDeletedList: ArrayList<Long>? = null
        if (dbVersionMap != null && dbVersionMap.isNotEmpty() && indexDBVersionMap != null && indexDBVersionMap.isNotEmpty()) {
            indexDBVersionMap.forEach() { it ->
                val contactId = it.key
                if (contactId != 0L) {
                    if (!dbVersionMap.containsKey(contactId)) {
                        if (idDeletedList == null)
                            idDeletedList = ArrayList()

                        idDeletedList!!.add(contactId)
                    }
                }
            }
        }

        return if (idDeletedList != null) idDeletedList!!.toTypedArray() else null
    }

    /**
     * FTS4 stores every column but leaves id, dbVersion, photo and note out of the full-text
     * index. MATCH therefore searches only name, phone, email, t9Name, jobTitle, address and tags.
     */
    private fun createContactsTable() {
        Log.d(logTag, "createContactsTable")
        writableDatabase.execSQL("CREATE VIRTUAL TABLE $tableName USING FTS4(" +
                "$nameColumn, $idColumn, $phoneColumn, $emailColumn, $t9NameColumn, $jobTitleColumn, $addressColumn, $noteColumn, $dbVersionColumn, $photoColumn, $tagsColumn, notindexed=$idColumn, " +
                "notindexed=$dbVersionColumn, notindexed=$photoColumn, notindexed=$noteColumn)")
    }

    private fun deleteContactIds(deletedIds: Array<Long>?) {
        if (deletedIds != null && deletedIds.isNotEmpty()) {
            deletedIds.forEach { id ->
                deleteContact(id)
            }
        }
    }

    /**
     * Returns null when the table has no rows. index takes that as a first run and indexes every
     * contact.
     */
    private fun getAllDbVersions(): HashMap<Long, Int>? {
        Log.d(logTag, "getAllDbVersions")
        var cursor: Cursor? = null
        var hashMap: HashMap<Long, Int>? = null
        try {
            cursor = readableDatabase.rawQuery("SELECT $idColumn, $dbVersionColumn FROM $tableName", null)
            if (cursor != null && cursor.moveToNext()) {
                hashMap = HashMap()
                do {
                    hashMap[cursor.getLong(0)] = cursor.getInt(1)
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }

        return hashMap
    }

    /**
     * The six jobs run at the same time on GlobalScope, each writing its own column through
     * updateStringColumn or updateLongColumn. The listener is called from that coroutine, not from
     * the caller's thread.
     */
    private fun fetchOtherContactsData(idFilter: Array<Long>?, onActionCompletedListener: OnActionCompletedListener?) {
        Log.d(logTag, "getOtherContactsData")
        GlobalScope.launch {
            val startTime = System.currentTimeMillis()
            val phoneJob = async { updateAllPhones(idFilter) }
            val emailJob = async { updateAllEmails(idFilter) }
            val jobTitleJob = async { updateAllJobTitles(idFilter) }
            val addressJob = async { updateAllAddresses(idFilter) }
            val notJob = async { updateAllNotes(idFilter) }
            val dbVerJob = async { updateAllDbVersions(idFilter) }

            // Stops awaiting at the first job that reports failure
            val wasSuccessful = phoneJob.await() && emailJob.await() && jobTitleJob.await() &&
                    addressJob.await() && notJob.await() && dbVerJob.await()

            // Milliseconds are divided by 1000.0, so 2500 ms is logged as 2.5.
            val duration = (System.currentTimeMillis() - startTime) / 1000.toDouble()
            Log.d(logTag, "duration: $duration")

            onActionCompletedListener?.onActionCompleted(wasSuccessful)
        }
    }

    /**
     * Returns true once the helper gives at least one entry, even if every value is empty. It
     * returns false only for a null or empty map, and that turns the listener's result to false.
     */
    internal fun updateAllAddresses(idFilter: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllAddress")
        val addresses = ContactListHelper.getInstance(context).getAddresses(idFilter)
        if (!addresses.isNullOrEmpty()) {
            addresses.forEach() {
                if (!it.value.isNullOrEmpty()) {
                    updateAddress(it.key, it.value!!)
                }
            }

            return true
        }

        return false
    }

    /**
     * Entries with a null version are skipped, and the row keeps its current dbVersion.
     */
    internal fun updateAllDbVersions(idFilter: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllDbVersion")
        val dbVersionMap = ContactListHelper.getInstance(context).getDbVersions(idFilter)
        if (dbVersionMap != null && dbVersionMap.isNotEmpty()) {
            dbVersionMap.forEach { it ->
                it.value?.let { dbVersion -> updateDbVersion(it.key, dbVersion) }
            }

            return true
        }

        return false
    }

    internal fun updateAllEmails(idFilter: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllEmails")
        val emails = ContactListHelper.getInstance(context).getAllEmails(idFilter)
        if (emails != null && emails.isNotEmpty()) {
            emails.forEach { it ->
                if (!it.value.isNullOrEmpty()) {
                    updateEmail(it.key, it.value!!)
                }
            }
            return true
        }

        return false
    }

    internal fun updateAllJobTitles(idFilter: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllJobTitle")
        val jobTitles = ContactListHelper.getInstance(context).getJobTitles(idFilter)
        if (!jobTitles.isNullOrEmpty()) {
            jobTitles.forEach { it ->
                if (!it.value.isNullOrEmpty()) {
                    updateJobTitle(it.key, it.value!!)
                }
            }

            return true
        }

        return false
    }

    internal fun updateAllNotes(idFilter: Array<Long>?): Boolean {
        Log.d(logTag, "updateAllNote")
        val notes = ContactListHelper.getInstance(context).getNotes(idFilter)
        if (notes != null && notes.isNotEmpty()) {
            notes.forEach { it ->
                if (!it.value.isNullOrEmpty()) {
                    updateNote(it.key, it.value!!)
                }
            }

            return true
        }

        return false
    }

    /**
     * Writes one column of the row whose rowid is updatedId. It returns false when no row matched,
     * for example when the contact has not been inserted yet.
     */
    private fun updateLongColumn(updatedId: Long, data: Long, clmnName: String): Boolean {
        val values = ContentValues(1)
        values.put(clmnName, data)
        val i = writableDatabase.update(tableName, values, "$rowIdColumn=$updatedId", null)
        return i > 0
    }

    private fun updateStringColumn(updatedId: Long, data: String, clmnName: String): Boolean {
        val values = ContentValues(1)
        values.put(clmnName, data)
        val i = writableDatabase.update(tableName, values, "$rowIdColumn=$updatedId", null)
        return i > 0
    }

    /**
     * Same pattern as the other updateAll methods: false only when the helper returns no map or an
     * empty one.
     */
    internal fun updateAllPhones(idFilter: Array<Long>?): Boolean {
        Log.d(logTag, "updatePhones")
        val phones = ContactListHelper.getInstance(context).getAllPhone(idFilter)
        if (phones != null && phones.isNotEmpty()) {
            phones.forEach { it ->
                if (!it.value.isNullOrEmpty()) {
                    updatePhone(it.key, it.value!!)
                }
            }

            return true
        }

        return false
    }

    /**
     * Puts a '*' after each character unless that character or the next one is already '*', or it
     * is the last character. For example, "abc" becomes "a*b*c" and "a*b" stays "a*b".
     */
    fun addWildcards(text: String): String {
        Log.d(logTag, "addWildcards")
        val sb = StringBuilder()
        val lenq = text.length

        for (i in 0 until lenq) {
            if (i + 1 < text.length
                && text[i + 1] != '*'
                && text[i] != '*'
            ) {
                sb.append(text[i] + "*")
            } else {
                sb.append(text[i].toString())
            }
        }
        return sb.toString()
    }

    fun deleteAllContacts() {
        writableDatabase.execSQL("DELETE FROM $tableName")
    }

    /**
     * Deletes by rowid. This removes the right contact because both insertContact overloads set
     * rowid to the contact id.
     */
    fun deleteContact(id: Long) {
        writableDatabase.execSQL("DELETE FROM $tableName WHERE $rowIdColumn=$id")
    }

    /**
     * The ids are joined as text into an IN list, so ["3", "8"] becomes "rowid IN (3,8)". It
     * returns true if at least one row was removed.
     */
    fun deleteContacts(ids: Array<String>?): Boolean {
        var i = 0
        if (ids != null && ids.isNotEmpty()) {
            val strIds = TextUtils.join(",", ids)
            i = writableDatabase.delete(tableName, "$rowIdColumn IN ($strIds)", null)
            writableDatabase.close()
        }
        Log.d("ContactsRepository", "deleteContacts - i: $i")
        return i > 0
    }

    private val readableDatabase: SQLiteDatabase
        get() = DBHelper.getInstance(context)!!.readableDatabase

    /**
     * A null or empty text lists all rows, and the literal "-1" also lists all rows with -1 as the
     * limit. Any other text goes to the full-text search.
     */
    fun getFtsContactsList(text: String? = null): List<FtsContact>? {
        Log.d(logTag, "getFtsContactsList query: $text")
        return if (text == null || text.isEmpty()) {
            queryAllContacts()
        } else {
            if ("-1" == text) {
                queryAllContacts(-1)
            } else {
                search(text)
            }
        }
    }

    private val writableDatabase: SQLiteDatabase
        get() = DBHelper.getInstance(context)!!.writableDatabase

    /**
     * Updates and deletes are decided from one snapshot of both version maps. deleteContactIds
     * runs as soon as indexBasicContacts returns, which may be before its background column
     * updates finish.
     */
    fun index(listener: OnActionCompletedListener? = null) {
        Log.d(logTag, "index check")
        val contactVersionMap = getAllDbVersions()
        if (contactVersionMap != null) {
            val dbVersionMap = ContactListHelper.getInstance(context).getDbVersions()

            val idUpdatedList = checkForUpdate(contactVersionMap, dbVersionMap)
            Log.d(logTag, "index updates size: ${idUpdatedList?.size}")
            indexBasicContacts(idUpdatedList, listener)

            val idDeleted = checkForDeleted(contactVersionMap, dbVersionMap)
            Log.d(logTag, "index delete size: ${idDeleted?.size}")
            deleteContactIds(idDeleted)
        } else {
            Log.d(logTag, "index all contacts")
            indexBasicContacts(null, listener)
        }
    }

    interface OnActionCompletedListener {
        fun onActionCompleted(success: Boolean)
    }

    /**
     * Sets rowid explicitly to the contact id so later updates and deletes find this row. An empty
     * or null t9Name or photo is stored as NULL, and the other columns are left to the update
     * methods.
     */
    fun insertContact(id: Long, name: String, t9Name: String?, photo: String? = null): Boolean {

        val removedApostName = name.replace("'", "'", true)
        val args = ContentValues(6)
        args.put(rowIdColumn, id)
        args.put(idColumn, id)

        args.put(nameColumn, removedApostName)
        if (t9Name != null && t9Name.isNotEmpty())
            args.put(t9NameColumn, t9Name)
        else
            args.putNull(t9NameColumn)

        if (photo != null && photo.isNotEmpty())
            args.put(photoColumn, photo)
        else
            args.putNull(photoColumn)

        return writableDatabase.insert(tableName, null, args) > 0
    }

    fun updateAddress(id: Long, address: String): Boolean {
        val removedApostAddress = address.replace("'", "'", true)
        return updateStringColumn(id, removedApostAddress, addressColumn)
    }

    /**
     * Values are passed as bound arguments in the order of the SET list, with id last for the
     * WHERE clause.
     */
    fun updateContact(id: Long, name: String, phone: String, email: String, t9Name: String, jobTitle: String, organization: String,
                      address: String, note: String, dbVersion: Int, photo: String, tags: String) {
        val removedApostName = name.replace("'", "'", true)
        val removedApostCompany = jobTitle.replace("'", "'", true)
        val removedApostAddress = address.replace("'", "'", true)
        val removedApostNote = note.replace("'", "'", true)

        writableDatabase.execSQL("UPDATE $tableName SET $nameColumn = ?, $phoneColumn = ?, $emailColumn = ?," +
                " $t9NameColumn = ?, $jobTitleColumn = ?, $addressColumn = ?, $noteColumn = ?, " +
                "$dbVersionColumn = ?, $photoColumn = ?, $tagsColumn = ? WHERE $rowIdColumn = ?",
                arrayOf<Any>(removedApostName, phone, email, t9Name, removedApostCompany,
                        removedApostAddress, removedApostNote, dbVersion, photo, tags, id))
    }

    fun updateDbVersion(id: Long, dbVersion: Int): Boolean = updateLongColumn(id, dbVersion.toLong(), dbVersionColumn)

    fun updateEmail(id: Long, email: String): Boolean = updateStringColumn(id, email, emailColumn)

    fun updateJobTitle(id: Long, jobTitle: String): Boolean {
        val removedApostCompany = jobTitle.replace("'", "'", true)
        return updateStringColumn(id, removedApostCompany, jobTitleColumn)
    }

    /**
     * t9Name is rebuilt from the new name only after the name write hit a row. It returns false if
     * either write changed nothing.
     */
    fun updateName(id: Long, name: String): Boolean {
        val removedApostName = name.replace("'", "'", true)
        val nameUpdated = updateStringColumn(id, removedApostName, nameColumn)
        if (nameUpdated) {
            val t9Name = T9Utils.getT9Name(removedApostName)
            return updateStringColumn(id, t9Name, t9NameColumn)
        }

        return false
    }

    fun updateNote(id: Long, note: String): Boolean {
        val removedApostNote = note.replace("'", "'", true)
        return updateStringColumn(id, removedApostNote, noteColumn)
    }

    fun updatePhone(id: Long, phone: String): Boolean {
        return updateStringColumn(id, phone, phoneColumn)
    }

    fun updatePhoto(id: Long, photo: String): Boolean = updateStringColumn(id, photo, photoColumn)

    /**
     * Delegates to the full overload, taking tags from getTags().
     */
    fun insertContact(contact: FtsContact): Boolean = insertContact(contact.name, contact.id, contact.phone, contact.email, contact.t9Name, contact.jobTitle, contact.address, contact.note,
            contact.dbVersion, contact.photo, contact.getTags())

    /**
     * Every optional string that is null or empty is stored as NULL, and so is a null dbVersion.
     * The row is therefore filled in one insert instead of the follow-up updates that index uses.
     */
    fun insertContact(name: String, id: Long, phone: String?, email: String?, t9Name: String?, jobTitle: String?,
                      address: String?, note: String?, dbVersion: Int?, photo: String?, tags: String?): Boolean {
        Log.d(logTag, "insertContact")
        val removedApostName = name.replace("'", "'", true)
        val removedApostJobTitle = jobTitle?.replace("'", "'", true)
        val removedApostAddress = address?.replace("'", "'", true)
        val removedApostNote = note?.replace("'", "'", true)

        val args = ContentValues(12)
        args.put(rowIdColumn, id)
        args.put(idColumn, id)

        args.put(nameColumn, removedApostName)
        if (t9Name != null && t9Name.isNotEmpty())
            args.put(t9NameColumn, t9Name)
        else
            args.putNull(t9NameColumn)

        if (phone != null && phone.isNotEmpty())
            args.put(phoneColumn, phone)
        else
            args.putNull(phoneColumn)

        if (email != null && email.isNotEmpty())
            args.put(emailColumn, email)
        else
            args.putNull(emailColumn)

        if (!removedApostJobTitle.isNullOrEmpty())
            args.put(jobTitleColumn, removedApostJobTitle)
        else
            args.putNull(jobTitleColumn)

        if (!removedApostAddress.isNullOrEmpty())
            args.put(addressColumn, removedApostAddress)
        else
            args.putNull(addressColumn)

        if (!removedApostNote.isNullOrEmpty())
            args.put(noteColumn, removedApostNote)
        else
            args.putNull(noteColumn)

        if (dbVersion == null)
            args.putNull(dbVersionColumn)
        else
            args.put(dbVersionColumn, dbVersion)

        if (photo != null && photo.isNotEmpty())
            args.put(photoColumn, photo)
        else
            args.putNull(photoColumn)

        if (tags != null && tags.isNotEmpty())
            args.put(tagsColumn, tags)
        else
            args.putNull(tagsColumn)

        return writableDatabase.insert(tableName, null, args) > 0
    }

    /**
     * Spaces and apostrophes become '*' and the whole pattern is wrapped in '*'. For example,
     * "john o'neil" becomes "*john*o*neil*", and that pattern is placed inside the MATCH string
     * literal.
     */
    private fun search(query: String): ArrayList<FtsContact> {
        Log.d(logTag, "search")

        val ftsContacts = ArrayList<FtsContact>()

        // Query db using full text search with bm_25 ranking
        val tempQuery = query.replace(' ', '*').replace(
                "'", "*", true
        )
        val tempQuery2 = "*$tempQuery*"
        val queryPcnalx =
                ("SELECT $nameColumn, $idColumn, $phoneColumn, $emailColumn, $jobTitleColumn, $addressColumn, $noteColumn, $dbVersionColumn, $photoColumn, $tagsColumn, matchinfo($tableName, 'pcnalx') FROM " +
                        tableName + " WHERE $tableName MATCH '" + tempQuery2 + "'")

        var cursor: Cursor? = null
        try {
            cursor = readableDatabase.rawQuery(queryPcnalx, null)

            if (cursor != null && cursor.moveToNext()) {
                do {
                    // Column 10 is the matchinfo blob requested with the 'pcnalx' format. It is
                    // decoded into ints before it is scored.
                    val blob = cursor.getBlob(10)
                    val matchInfo = decodeMatchInfo(blob)
                    val score = OkapiBM25.score(matchInfo, 0)
                    val name = cursor.getString(0)
                    val id = cursor.getLong(1)
                    val phone = cursor.getString(2)
                    val email = cursor.getString(3)
                    val jobTitle = cursor.getString(4)
                    val address = cursor.getString(5)
                    val note = cursor.getString(6)
                    val dbVersion = cursor.getInt(7)
                    val photo = cursor.getString(8)
                    val tags = cursor.getString(9)

                    // The original query, not the rewritten pattern, is stored on each result
                    // together with its score.
                    val contact = FtsContact(id, name, phone, query, email, jobTitle, address, note, dbVersion, photo, tags, score)
                    Log.d(logTag, "name: ${contact.name} phone number: ${contact.phone}")
                    ftsContacts.add(contact)
                } while (cursor.moveToNext())
            }

            // Returns a new list sorted from the highest score to the lowest.
            return ArrayList(ftsContacts.sortedByDescending { it.score })
        } finally {
            cursor?.close()
        }
    }

    /**
     * Each int takes 4 bytes, so a 40-byte blob gives 10 values. Any leftover bytes short of a
     * whole int are dropped by asIntBuffer.
     */
    private fun decodeMatchInfo(blob: ByteArray): Array<Int> {
        // The 'pcnalx' matchinfo blob is an array of 32-bit little-endian integers
        val byteBuffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        val intBuffer = byteBuffer.asIntBuffer()
        val intData = IntArray(intBuffer.remaining())
        intBuffer.get(intData)
        return intData.toTypedArray()
    }
}
