/*
 * Room access to the caller_id table, keyed by phone number. It reads every row or one by phone,
 * writes single or batched rows with replace-on-conflict, and deletes by entity.
 */
package com.milavio.data.features.caller_id

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.milavio.data.features.caller_id.models.CallerEntity

@Dao
interface CallerIdDAO {

    @Query("SELECT * FROM caller_id")
    fun getAllCallers(): List<CallerEntity>

    /**
     * Returns null when no row has this phone.
     */
    @Query("SELECT * FROM caller_id WHERE phone = :phone")
    fun getCallerByPhone(phone: String): CallerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCaller(caller: CallerEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCallers(callers: List<CallerEntity>)

    @Delete
    fun deleteCaller(caller: CallerEntity)
}
