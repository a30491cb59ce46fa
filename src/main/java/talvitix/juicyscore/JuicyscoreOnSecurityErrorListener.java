/*
 * Lets the caller hear of two security events: a blocked page request, and domains found
 * unreachable or local.
 */
package talvitix.juicyscore;

import java.util.List;

public interface JuicyscoreOnSecurityErrorListener {
    /** A request of the page to a host outside DeviceUtils.allowedHosts; it was blocked. */
    void disallowedDomainRequest(String url);

    /** DeviceUtils.domains that don't resolve or answer, and those resolving to a local address. */
    void domainErrors(List<String> unreachableDomains, List<String> localDomains);
}
