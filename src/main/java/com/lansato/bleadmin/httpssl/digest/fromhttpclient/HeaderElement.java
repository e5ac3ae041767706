package com.lansato.bleadmin.httpssl.digest.fromhttpclient;

/**
 * Header element with a name, a value and name-value parameters.
 */
public interface HeaderElement {
    /**
     * Returns header elements name.
     *
     * @return a header element name.
     */
    String getName();

    /**
     * Returns header elements value. Let us not inmdulge into a nicely
     * semantics debate over the actual definition of a 'value', suffice
     * to say that it is just a piece of text that comes before the first semi-colon
     *
     * @return the header element value.
     */
    String getValue();

    /**
     * Returns an array of name-value pairs.
     *
     * @return an array of name-value pairs.
     */
    NameValuePair[] getParameters();

    /**
     * Returns a name-value pair with a given name.
     *
     * @param name the name.
     * @return name-value pair.
     */
    NameValuePair getParameterByName(String name);

    /**
     * For index-based access to the same parameters, pair this count with getParameter(int) when
     * walking them one by one.
     */
    int getParameterCount();

    /**
     * Returns the parameter at the given position among this element's parameters.
     */
    NameValuePair getParameter(int index);
}
