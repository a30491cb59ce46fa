/*
 * A single no-argument callback for the caller to implement.
 */
package talvitix.juicyscore;

/** Called once the page has given its session id, which getToken then returns. */
public interface JuicyscoreInitCompleteInterface {
    void onInitComplete();
}
