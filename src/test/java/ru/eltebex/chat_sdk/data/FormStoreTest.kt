/*
 * Checks the chat SDK's form DAO against an in-memory Room database. Saved forms read back equal,
 * a save with an existing id replaces the row, and unknown or null ids read as null.
 */
package ru.eltebex.chat_sdk.data

import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.eltebex.chat_sdk.data.repository.form.entity.DbForm

@RunWith(RobolectricTestRunner::class)
class FormStoreTest {
    /**
     * Each test instance gets a fresh database; main-thread queries are allowed because the DAO is
     * called directly on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), EltebexChatDatabase::class.java)
        .allowMainThreadQueries().build()
    private val formDao = database.formDao()

    @After
    fun close() = database.close()

    @Test
    fun savedFormsAreReadBackAndReplacedByIdUntilClose() {
        val form = DbForm("form-1", "user-1", "{\"name\":\"Anna\"}", false)
        formDao.save(form)
        formDao.save(DbForm("form-2", null, null, true))
        assertEquals(form, formDao.get("form-1"))
        // The same id with sent flipped overwrites what get returns.
        formDao.save(form.copy(sent = true))
        assertEquals(form.copy(sent = true), formDao.get("form-1"))
        assertEquals(DbForm("form-2", null, null, true), formDao.get("form-2"))
        assertTrue(database.isOpen)
        database.close()
        assertFalse(database.isOpen)
    }

    @Test
    fun unknownOrNullIdGivesNull() {
        formDao.save(DbForm("form-1", "user-1", "{}", false))
        assertNull(formDao.get("form-9"))
        // A null id is accepted by the DAO and simply matches nothing.
        assertNull(formDao.get(null))
    }
}
