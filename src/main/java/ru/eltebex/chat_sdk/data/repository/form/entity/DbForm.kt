package ru.eltebex.chat_sdk.data.repository.form.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A form as stored; fields holds the form's fields as one string.
 */
@Entity
data class DbForm(
    @PrimaryKey val id: String?,
    val userKey: String?,
    val fields: String?,
    val sent: Boolean
)
