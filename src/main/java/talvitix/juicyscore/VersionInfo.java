/*
 * Holds the build's version code as one compile-time constant.
 */
package talvitix.juicyscore;

public final class VersionInfo {
    public static final int versionCode = 156;
}
