// Stand-in for the chat SDK's chat screen (the SDK is outside code with a chat server that can't be
// had here). It shows the configuration it was given.
package ru.eltebex.chat_gui.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import ru.eltebex.chat_gui.R
import ru.eltebex.chat_sdk.entity.EltebexChatConfiguration
import ru.eltebex.common_gui.EltebexFragment
import ru.eltebex.common_gui.EltebexResourceManager

class EltebexChatScreen : EltebexFragment() {
    companion object {
        fun newInstance(configuration: EltebexChatConfiguration) =
            EltebexChatScreen().apply { arguments = bundleOf("configuration" to configuration) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View =
        TextView(requireContext(), null, 0,
            EltebexResourceManager.getResourceId(R.style.Eltebex_Chat_Screen)).apply {
            text = requireArguments().getParcelable<EltebexChatConfiguration>("configuration").toString()
        }
}
