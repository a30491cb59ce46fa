/*
 * Bridges the page's messages to the app. The WebView calls callback with a JSON string, which is
 * parsed and routed by type to the listener, to preferences or to the error field. callback runs
 * on the WebView's bridge thread, not the main thread, so the listener calls do too.
 */
package talvitix.juicyscore;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's "android" object. The page reports through callback a JSON object whose "type" is
 * init (with "error" when the page can't work), log ("message"), savedDataId or sid ("value").
 */
public class JavaScriptInterface {

    public interface Listener {
        void log(String message);

        void onJavaScriptCallback();

        void onSidSet(String sid);
    }

    private static final String savedDataIdKey = "savedDataId";

    private final SharedPreferences preferences;
    private final Listener listener;
    private String error;

    public JavaScriptInterface(Context context, Listener listener) {
        // A private preferences file named juicyscore keeps savedDataId across runs.
        this.preferences = context.getSharedPreferences("juicyscore", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    @JavascriptInterface
    public void callback(String json) {
        try {
            JSONObject message = new JSONObject(json);
            // Unknown types are ignored. A missing type or malformed JSON ends in the catch.
            switch (message.getString("type")) {
                case "init":
                    // isNull is true for both a JSON null and a missing key: {"type":"init"}
                    // leaves error null, while an "error" of x stores x. The error is set before
                    // the listener is told, so getError inside onJavaScriptCallback sees it.
                    error = message.isNull("error") ? null : message.getString("error");
                    listener.onJavaScriptCallback();
                    break;
                case "log":
                    listener.log(message.getString("message"));
                    break;
                case "savedDataId":
                    // apply writes to disk in the background, and reads in this process see the
                    // value at once.
                    preferences.edit().putString(savedDataIdKey, message.getString("value")).apply();
                    break;
                case "sid":
                    listener.onSidSet(message.getString("value"));
                    break;
            }
        } catch (JSONException e) {
            listener.log("Bad message " + json);
        }
    }

    @Nullable
    public String getError() {
        return error;
    }

    /** The id the page last reported, kept between runs. */
    @Nullable
    public String getSavedDataId() {
        return preferences.getString(savedDataIdKey, null);
    }
}
