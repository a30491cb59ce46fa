// Stand-in for the chat SDK's file of a chat message (the SDK is outside code with a chat server
// that can't be had here): what the show-file screen needs to download it.
package ru.eltebex.chat_sdk.entity

import android.os.Parcel
import android.os.Parcelable

data class EltebexFile(val url: String, val name: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<EltebexFile> {
        override fun createFromParcel(source: Parcel) =
            EltebexFile(source.readString()!!, source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<EltebexFile>(size)
    }
}
