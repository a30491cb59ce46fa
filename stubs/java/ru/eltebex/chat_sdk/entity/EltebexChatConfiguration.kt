// Stand-in for the chat SDK's chat configuration (the SDK is outside code with a chat server that
// can't be had here).
package ru.eltebex.chat_sdk.entity

import android.os.Parcel
import android.os.Parcelable

data class EltebexChatConfiguration(
    val companyId: String,
    val channelId: String,
    val clientEmail: String?,
    val clientName: String?,
    val clientPhoneNumber: Long?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(companyId)
        dest.writeString(channelId)
        dest.writeString(clientEmail)
        dest.writeString(clientName)
        dest.writeValue(clientPhoneNumber)
    }

    companion object CREATOR : Parcelable.Creator<EltebexChatConfiguration> {
        override fun createFromParcel(source: Parcel) = EltebexChatConfiguration(
            source.readString()!!, source.readString()!!, source.readString(), source.readString(),
            source.readValue(null) as Long?
        )

        override fun newArray(size: Int) = arrayOfNulls<EltebexChatConfiguration>(size)
    }
}
