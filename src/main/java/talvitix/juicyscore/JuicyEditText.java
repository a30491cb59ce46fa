/*
 * Reports copy, cut and paste from the text menu to a listener before EditText performs them, so
 * the listener sees the text as it was before the action.
 */
package talvitix.juicyscore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import androidx.annotation.Nullable;

/** An EditText that tells its listener of copy, cut and paste from its text menu, with the text. */
public class JuicyEditText extends EditText {

    public interface CopyCutPasteListener {
        void onCopy(String text);

        void onCut(String text);

        void onPaste(String text);
    }

    @Nullable
    private CopyCutPasteListener listener;

    public JuicyEditText(Context context) {
        super(context);
    }

    public void setInternalOnCopyCutPasteListener(@Nullable CopyCutPasteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (listener != null) {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            // The start can lie after the end when a selection was made backwards; min and max put
            // them in order.
            String selected = getText().subSequence(Math.min(start, end), Math.max(start, end)).toString();
            if (id == android.R.id.copy) {
                listener.onCopy(selected);
            } else if (id == android.R.id.cut) {
                listener.onCut(selected);
            } else if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
                // For paste, the clipboard is read before super pastes. Only its first item is
                // reported, coerced to text, and an empty clipboard gives an empty string.
                ClipData clip = ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                listener.onPaste(clip == null || clip.getItemCount() == 0
                        ? "" : String.valueOf(clip.getItemAt(0).coerceToText(getContext())));
            }
        }
        // Always passing the call on to super keeps the menu working whether or not a listener is
        // set.
        return super.onTextContextMenuItem(id);
    }
}
