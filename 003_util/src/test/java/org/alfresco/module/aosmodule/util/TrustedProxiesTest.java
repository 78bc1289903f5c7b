/*
 * Checks TrustedProxies: entries are comma-separated and trimmed, empty, non-IP and out-of-range
 * prefix entries are dropped, IPv6 literals match regardless of zone ID, and CIDR ranges match
 * only addresses of their own family.
 */
package org.alfresco.module.aosmodule.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrustedProxiesTest
{
    @Test
    void trustsListedLiteralsAndIgnoresInvalidEntries()
    {
        TrustedProxies proxies = TrustedProxies.parse(" 192.0.2.10 ,, 2001:db8::1, not-an-ip, 10.0.0.0/33");
        assertFalse(proxies.isEmpty());
        assertTrue(proxies.isTrusted("192.0.2.10"));
        // Written out in full with a %eth0 zone, this address still equals 2001:db8::1.
        assertTrue(proxies.isTrusted("2001:db8:0:0:0:0:0:1%eth0"));
        assertFalse(proxies.isTrusted("192.0.2.11"));
        assertFalse(proxies.isTrusted("10.0.0.1"));
        assertFalse(proxies.isTrusted(null));
        // A list whose entries are all invalid counts as empty, like a null list.
        assertTrue(TrustedProxies.parse("not-an-ip, 10.0.0.0/33").isEmpty());
        assertTrue(TrustedProxies.parse(null).isEmpty());
    }

    @Test
    void matchesCidrRangesOfTheirOwnAddressFamily()
    {
        TrustedProxies proxies = TrustedProxies.parse("10.0.0.0/8, fd00::/8");
        assertTrue(proxies.isTrusted("10.255.255.255"));
        assertFalse(proxies.isTrusted("11.0.0.0"));
        assertTrue(proxies.isTrusted("fdff::1"));
        assertFalse(proxies.isTrusted("fe00::1"));
        assertFalse(proxies.isTrusted("::ffff:11.0.0.1"));
    }
}
