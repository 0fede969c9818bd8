/*
 * A full-text-search contact result that also carries a T9 form of the name, tags and a group id.
 * Setting a non-empty search string, through the constructor or the setter, records whether the
 * phone number contains it, which isPhone exposes. Equality, hashing and the string form are
 * written by hand and leave out the search string, score, isPhone and group id.
 */
package com.milavio.model.data

import com.milavio.utils.T9Utils

data class FtsContact(
    val id: Long,
    val name: String,
    val phone: String? = null,
    private var searchString: String? = null,
    val email: String? = null,
    val jobTitle: String? = null,
    val address: String? = null,
    val note: String? = null,
    val dbVersion: Int? = null,
    val photo: String? = null,
    private var tags: String? = null,
    val score: Double = 1.0
) {

    /**
     * Worked out once at construction from name, so it always matches the name passed in.
     */
    val t9Name: String? = T9Utils.getT9Name(name)
    /**
     * Stays true as long as no non-empty search string has been set.
     */
    var isPhone = true
        private set
    private var groupId: String? = null

    init {
        // A search string given to the constructor goes through setSearchString, so isPhone is
        // worked out for it too.
        searchString?.takeIf { it.isNotEmpty() }?.let { searchString ->
            setSearchString(searchString)
        }
    }

    fun getSearchString(): String? = searchString

    // An empty search string is ignored; otherwise it also decides whether the phone matched
    fun setSearchString(searchString: String) {
        if (searchString.isNotEmpty()) {
            // Example: phone "555-1234" with search "123" gives true, while search "abc" or a null
            // phone gives false.
            isPhone = phone?.contains(searchString, ignoreCase = true) ?: false
            this.searchString = searchString
        }
    }

    fun getTags(): String? = tags

    fun getGroupId(): String? = groupId

    fun setGroupId(groupId: String) {
        this.groupId = groupId
    }

    /**
     * Appends with a ", " separator: null tags plus "work" become "work", then adding "home" gives
     * "work, home". An empty string simply becomes the new tag.
     */
    fun addTag(tag: String) {
        if(tags?.isNotEmpty() == true){
            tags += ", "
        }
        tags = tags?.run {
            plus(tag)
        } ?: run {
            tag
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FtsContact

        if (id != other.id) return false
        if (name != other.name) return false
        if (phone != other.phone) return false
        if (email != other.email) return false
        if (jobTitle != other.jobTitle) return false
        if (address != other.address) return false
        if (note != other.note) return false
        if (dbVersion != other.dbVersion) return false
        if (photo != other.photo) return false
        if (t9Name != other.t9Name) return false
        if (tags != other.tags) return false

        return true
    }

    fun hasPhoto(): Boolean{
        return !photo.isNullOrEmpty()
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (phone?.hashCode() ?: 0)
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + (jobTitle?.hashCode() ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (note?.hashCode() ?: 0)
        // dbVersion is an Int, so its value is used directly rather than its hashCode.
        result = 31 * result + (dbVersion ?: 0)
        result = 31 * result + (photo?.hashCode() ?: 0)
        result = 31 * result + (t9Name?.hashCode() ?: 0)
        result = 31 * result + (tags?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FtsContact(id=$id, name='$name', phone=$phone, email=$email, jobTitle=$jobTitle, address=$address, note=$note, dbVersion=$dbVersion, photo=$photo, t9Name=$t9Name, tags=$tags)"
    }
}
