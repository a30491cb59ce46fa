// Stand-in for the chat SDK's show-file screen (the SDK is outside code with a chat server that
// can't be had here). It shows the file's name and a button that asks the host activity to
// download the file.
package ru.eltebex.chat_gui.showfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import ru.eltebex.chat_gui.IEltebexOnDownloadListener
import ru.eltebex.chat_sdk.entity.EltebexFile
import ru.eltebex.common_gui.EltebexFragment

class EltebexShowFileScreen : EltebexFragment() {
    companion object {
        fun newInstance(eltebexFile: EltebexFile) =
            EltebexShowFileScreen().apply { arguments = bundleOf("file" to eltebexFile) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val file = requireArguments().getParcelable<EltebexFile>("file")!!
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = file.name })
            addView(Button(context).apply {
                text = "Download"
                setOnClickListener {
                    (requireActivity() as IEltebexOnDownloadListener).onDownload(file.url, file.name)
                }
            })
        }
    }
}
