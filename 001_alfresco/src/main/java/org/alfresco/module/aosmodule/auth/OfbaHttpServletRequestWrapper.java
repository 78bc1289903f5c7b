/*
 * Wraps a servlet request so that a map of extra headers, copied once at construction, is answered
 * ahead of the wrapped request's own headers, with header names matched regardless of case.
 */
package org.alfresco.module.aosmodule.auth;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that answers the given headers on top of (and in place of) those of the wrapped request.
 */
public class OfbaHttpServletRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Case-insensitive ordering makes "authorization" and "Authorization" find the same entry, as
     * HTTP header names ignore case.
     */
    private final Map<String, String> additionalHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public OfbaHttpServletRequestWrapper(Map<String, String> additionalHeaders, HttpServletRequest request) {
        super(request);
        this.additionalHeaders.putAll(additionalHeaders);
    }

    @Override
    public String getHeader(String name) {
        String value = additionalHeaders.get(name);
        return value != null ? value : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = additionalHeaders.get(name);
        // An added header hides every value the wrapped request has under that name, leaving
        // exactly one value.
        return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        Set<String> names = new LinkedHashSet<>(additionalHeaders.keySet());
        // Added names come first; the set drops duplicates only on exact string equality, so a
        // wrapped name differing only in case is listed too.
        names.addAll(Collections.list(super.getHeaderNames()));
        return Collections.enumeration(names);
    }
}
