/*
 * Lists the directory names at the root of external storage and returns them as one escaped
 * string.
 */
package talvitix;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The folders at the top of the shared storage, sorted, joined with '|' and escaped for a '...' JS string. */
public class FolderListCollector {

    public String collect() {
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        List<String> names = new ArrayList<>();
        // listFiles gives null when the folder can't be read, and the result is then an empty
        // string.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) names.add(file.getName());
            }
        }
        // Uses natural String order, so upper case sorts first: Zeta comes before alpha.
        Collections.sort(names);
        StringBuilder escaped = new StringBuilder();
        for (char c : TextUtils.join("|", names).toCharArray()) {
            if (c == '\'' || c == '\\' || c < ' ' || c == '\u2028' || c == '\u2029') {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
