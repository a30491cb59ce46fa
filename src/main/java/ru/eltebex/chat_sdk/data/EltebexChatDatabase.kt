/*
 * Declares the Room database: one table, DbForm, at schema version 1, with schema export off and
 * formDao as its only access.
 */
package ru.eltebex.chat_sdk.data

import androidx.room.Database
import androidx.room.RoomDatabase
import ru.eltebex.chat_sdk.data.repository.form.entity.DbForm
import ru.eltebex.chat_sdk.data.repository.form.entity.FormDao

/**
 * The chat SDK's database. Open it with Room's builder, which finds EltebexChatDatabase_Impl.
 */
@Database(entities = [DbForm::class], version = 1, exportSchema = false)
abstract class EltebexChatDatabase : RoomDatabase() {
    abstract fun formDao(): FormDao
}
