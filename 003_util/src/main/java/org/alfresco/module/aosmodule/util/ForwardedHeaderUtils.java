package org.alfresco.module.aosmodule.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to read the RFC 7239 {@code Forwarded} header.
 */
public final class ForwardedHeaderUtils
{
    private ForwardedHeaderUtils()
    {
    }

    /**
     * Parses the first (client-most) element of a {@code Forwarded} header value, e.g. {@code for=192.0.2.1;proto=https;host="[::1]:4200"}.
     *
     * @param headerValue the header value; may be {@code null}.
     * @return the parameters of the first element, names in lower case and quoted values unquoted; empty if the value is blank.
     */
    public static Map<String, String> parse(String headerValue)
    {
        Map<String, String> parameters = new HashMap<>();
        if (StringUtils.isBlank(headerValue))
        {
            return parameters;
        }

        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= headerValue.length(); i++)
        {
            char c = i < headerValue.length() ? headerValue.charAt(i) : ',';
            if (quoted && c == '\\')
            {
                i++;
            }
            else if (c == '"')
            {
                quoted = !quoted;
            }
            else if (!quoted && (c == ';' || c == ','))
            {
                addPair(parameters, headerValue.substring(start, i));
                if (c == ',')
                {
                    break;
                }
                start = i + 1;
            }
        }
        return parameters;
    }

    private static void addPair(Map<String, String> parameters, String pair)
    {
        int equals = pair.indexOf('=');
        if (equals <= 0)
        {
            return;
        }
        String name = pair.substring(0, equals).trim().toLowerCase(Locale.ROOT);
        String value = pair.substring(equals + 1).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
            value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        parameters.putIfAbsent(name, value);
    }
}
