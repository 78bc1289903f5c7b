/*
 * Checks that parse keeps only the first comma-separated element, lower-cases names and unquotes
 * values whose quotes hide ';' and ','; null or blank input gives an empty map.
 */
package org.alfresco.module.aosmodule.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ForwardedHeaderUtilsTest
{
    @Test
    void parsesOnlyTheFirstElementAndUnquotesValues()
    {
        assertEquals(Map.of("for", "[2001:db8::1]:4711", "proto", "https", "host", "a.example;b,c"),
                ForwardedHeaderUtils.parse("For=\"[2001:db8::1]:4711\";PROTO=https;host=\"a.example;b,c\", for=192.0.2.1;host=other.example"));
        assertTrue(ForwardedHeaderUtils.parse(null).isEmpty());
        assertTrue(ForwardedHeaderUtils.parse(" ").isEmpty());
    }
}
