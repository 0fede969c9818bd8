/*
 * Room row for the caller_id table with phone as primary key, plus two-way mapping to the domain
 * Caller by copying the same five fields in order.
 */
package com.milavio.data.features.caller_id.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.milavio.domain.features.caller_id.models.Caller

@Entity(tableName = "caller_id")
data class CallerEntity(@PrimaryKey val phone: String, val name: String?, @ColumnInfo(name = "is_spam") val isSpam: Boolean, @ColumnInfo(name = "is_exist_on_server") val isExistOnServer: Boolean, val date: Long) {

    fun mapToDomain() = Caller(phone, name, isSpam, isExistOnServer, date)

    companion object {
        // Passes fields by position, so it depends on the constructor order phone, name, isSpam,
        // isExistOnServer, date.
        fun fromDomain(caller: Caller) = CallerEntity(
            caller.phone,
            caller.name,
            caller.isSpam,
            caller.isExistOnServer,
                caller.date
        )
    }
}
