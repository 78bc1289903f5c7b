package org.alfresco.module.aosmodule.auth.service;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and writes the cookies that keep the AOS authentication tokens.
 */
public class AosAuthenticationCookiesService {

    /**
     * Returns the value of the named cookie, or null when the request is null or has no such cookie.
     */
    public String getCookie(String name, HttpServletRequest request) {
        Cookie[] cookies = request != null ? request.getCookies() : null;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public void addCookie(String name, String value, HttpServletResponse response) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
