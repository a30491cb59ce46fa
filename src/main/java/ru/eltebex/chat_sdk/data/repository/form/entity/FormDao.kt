/*
 * Reads and writes DbForm rows by id. save replaces any row with the same id, and get returns null
 * when no row matches, including for a null formId, since SQL's id = NULL is never true.
 */
package ru.eltebex.chat_sdk.data.repository.form.entity

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FormDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(dbForm: DbForm)

    @Query("SELECT * FROM DbForm WHERE id = :formId")
    fun get(formId: String?): DbForm?
}
