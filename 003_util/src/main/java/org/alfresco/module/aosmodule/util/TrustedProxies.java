package org.alfresco.module.aosmodule.util;

import com.google.common.net.InetAddresses;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Immutable allowlist of trusted proxy addresses, parsed from a comma separated list of IP literals (IPv4 or IPv6) and/or CIDR ranges. A blank
 * configuration parses into an empty allowlist, meaning no peer is trusted.
 */
public final class TrustedProxies
{
    // Number of bits per byte, used to derive the maximum CIDR prefix length from the address size
    private static final int BITS_PER_BYTE = 8;

    private final List<InetAddress> exactAddresses = new ArrayList<>();

    private final List<Cidr> cidrs = new ArrayList<>();

    private TrustedProxies()
    {
    }

    /**
     * Parses the allowlist from a comma separated configured value; each entry may be an IP literal or a CIDR range. Invalid entries are ignored.
     *
     * @param config the configured value; may be {@code null} or blank.
     * @return the allowlist.
     */
    public static TrustedProxies parse(String config)
    {
        TrustedProxies trusted = new TrustedProxies();
        if (StringUtils.isBlank(config))
        {
            return trusted;
        }

        for (String token : config.split(","))
        {
            String entry = token.trim();
            if (entry.isEmpty())
            {
                continue;
            }

            if (entry.indexOf('/') >= 0)
            {
                Cidr cidr = Cidr.parse(entry);
                if (cidr != null)
                {
                    trusted.cidrs.add(cidr);
                }
            }
            else
            {
                InetAddress address = parseLiteral(entry);
                if (address != null)
                {
                    trusted.exactAddresses.add(address);
                }
            }
        }

        return trusted;
    }

    /**
     * @return {@code true} if the allowlist contains no entries, i.e. no peer is trusted.
     */
    public boolean isEmpty()
    {
        return exactAddresses.isEmpty() && cidrs.isEmpty();
    }

    /**
     * @param remoteAddr the observed peer address; may be {@code null}.
     * @return {@code true} if {@code remoteAddr} matches an exact entry or falls within a configured CIDR range.
     */
    public boolean isTrusted(String remoteAddr)
    {
        if (StringUtils.isBlank(remoteAddr))
        {
            return false;
        }

        InetAddress address = parseLiteral(remoteAddr.trim());
        if (address == null)
        {
            return false;
        }

        for (InetAddress exact : exactAddresses)
        {
            if (exact.equals(address))
            {
                return true;
            }
        }

        for (Cidr cidr : cidrs)
        {
            if (cidr.matches(address))
            {
                return true;
            }
        }

        return false;
    }

    // Parses a literal IP so that IPv6 compressed forms match the resolved peer, stripping any zone identifier
    static InetAddress parseLiteral(String value)
    {
        if (StringUtils.isEmpty(value))
        {
            return null;
        }

        String literal = value;
        int zone = literal.indexOf('%');
        if (zone >= 0)
        {
            literal = literal.substring(0, zone);
        }

        try
        {
            return InetAddresses.forString(literal);
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
    }

    /** A CIDR range, matched by comparing the high network bits of the network and the peer using arbitrary precision arithmetic. */
    private record Cidr(InetAddress network, int prefixLength)
    {
        static Cidr parse(String token)
        {
            int slash = token.indexOf('/');
            InetAddress network = parseLiteral(token.substring(0, slash).trim());
            if (network == null)
            {
                return null;
            }

            int prefix = NumberUtils.toInt(token.substring(slash + 1).trim(), -1);
            if (prefix < 0 || prefix > network.getAddress().length * BITS_PER_BYTE)
            {
                return null;
            }

            return new Cidr(network, prefix);
        }

        // Compares only the prefix-significant bits using BigInteger, which avoids any sign issues on 16-byte IPv6 addresses
        boolean matches(InetAddress address)
        {
            byte[] candidate = address.getAddress();
            byte[] networkBytes = network.getAddress();
            if (candidate.length != networkBytes.length)
            {
                return false;
            }

            int hostBits = candidate.length * BITS_PER_BYTE - prefixLength;

            BigInteger candidateNetwork = new BigInteger(1, candidate).shiftRight(hostBits);
            BigInteger expectedNetwork = new BigInteger(1, networkBytes).shiftRight(hostBits);

            return candidateNetwork.equals(expectedNetwork);
        }
    }
}
