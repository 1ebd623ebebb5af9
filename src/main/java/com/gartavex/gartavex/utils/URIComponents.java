/*
 * Splits a URI string into scheme, user info, host, port, path segments, a decoded query list and
 * a fragment, and toString rebuilds a string from them. The constructor works left to right,
 * cutting each recognised piece off the front of the remaining text. Only query keys and values
 * are percent-decoded on parse and encoded again on output. The query methods edit the list in
 * place, so toString reflects later changes.
 */
package com.gartavex.gartavex.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class URIComponents {
    private String scheme;
    private String username;
    private String password;
    private String host;
    private String port;
    /**
     * After parsing a non-null string this always holds at least one element; an empty path is the
     * single segment "".
     */
    private List<String> path;
    private String fragment;
    /**
     * Holds decoded keys and values, with a null value for an item that had no '='.
     */
    private List<Pair<String, String>> query;

    public URIComponents(String uri) {
        // A null argument leaves every field null.
        if (uri == null) {
            return;
        }
        // snapshot and parse the scheme
        int schemeIndex = uri.indexOf(':');
        if (schemeIndex != -1) {
            scheme = uri.substring(0, schemeIndex);
            uri = uri.substring(schemeIndex + 1);
        } else {
            scheme = "";
        }
        // see if there's any host data
        if (uri.startsWith("//")) {
            uri = uri.substring(2);
            String hostport;
            String after;
            // parse the host and port
            int pathIndex = -1;
            for (int i = 0; i < uri.length(); ++i) {
                char ch = uri.charAt(i);
                if (ch == '?' || ch == '#') {
                    break;
                }
                if (ch == '/') {
                    pathIndex = i;
                    break;
                }
            }
            // With no slash before any ? or # the authority ends at the first ? or #; "//h?q"
            // gives host "h" and leaves "?q".
            if (pathIndex == -1) {
                int index = 0;
                int length = uri.length();
                while (index < length) {
                    char c = uri.charAt(index);
                    if (c == '?' || c == '#') {
                        break;
                    }
                    ++index;
                }
                if (index < length) {
                    hostport = uri.substring(0, index);
                    after = uri.substring(index);
                } else {
                    hostport = uri;
                    after = "";
                }
            } else {
                // The '/' between authority and path is dropped, so "//h/a/b" gives path
                // ["a","b"], while "/a" without an authority gives ["","a"].
                hostport = uri.substring(0, pathIndex);
                after = uri.substring(pathIndex + 1);
            }
            uri = hostport;
            // User info ends at the first '@' and splits at its first ':', so "u@h" gives username
            // "u" and a null password.
            int atIndex = uri.indexOf('@');
            if (atIndex != -1) {
                String userinfo = uri.substring(0, atIndex);
                uri = uri.substring(atIndex + 1);
                int colonIndex = userinfo.indexOf(':');
                if (colonIndex != -1) {
                    username = userinfo.substring(0, colonIndex);
                    password = userinfo.substring(colonIndex + 1);
                } else {
                    username = userinfo;
                    password = null;
                }
            } else {
                username = null;
                password = null;
            }
            // A bracketed host is stored without its brackets, and the port is read only from a
            // ':' right after ']'; an unclosed '[' keeps the whole text as the host.
            if (uri.startsWith("[")) {
                int closeIndex = uri.indexOf(']');
                if (closeIndex != -1) {
                    host = uri.substring(1, closeIndex);
                    String portstring = uri.substring(closeIndex + 1);
                    if (portstring.startsWith(":")) {
                        port = portstring.substring(1);
                    } else {
                        port = null;
                    }
                } else {
                    host = uri;
                    port = null;
                }
            } else {
                // Splits at the first ':', so "h:8080" gives port "8080" as text and "h:" gives an
                // empty port.
                int colonIndex = uri.indexOf(':');
                if (-1 != colonIndex) {
                    host = uri.substring(0, colonIndex);
                    port = uri.substring(colonIndex + 1);
                } else {
                    host = uri;
                    port = null;
                }
            }
            uri = after;
        } else {
            username = null;
            password = null;
            host = null;
            port = null;
        }
        // pull out the path, query, and fragment, in that order
        int queryIndex = uri.indexOf('?');
        int hashIndex = uri.indexOf('#');
        if (-1 != hashIndex && hashIndex < queryIndex) {
            queryIndex = -1;
        }
        String after;
        // A ? before any # marks the end of the path; a # after that ? is split off only later,
        // when the query is parsed.
        if (-1 != queryIndex) {
            after = uri.substring(0, queryIndex);
            uri = uri.substring(queryIndex);
        } else {
            int fragmentIndex = uri.indexOf('#');
            if (-1 != fragmentIndex) {
                after = uri.substring(0, fragmentIndex);
                uri = uri.substring(fragmentIndex);
            } else {
                after = uri;
                uri = "";
            }
        }

        // parse the path
        path = new ArrayList<>();
        // if there was a leading slash, we want to add an item to the array, even though the text
        // before it is empty
        int slashIndex;
        // Every '/' closes a segment, so empty segments survive: "a//b/" becomes ["a","","b",""].
        while (-1 != (slashIndex = after.indexOf('/'))) {
            String pathel = after.substring(0, slashIndex);
            path.add(pathel);
            after = after.substring(slashIndex + 1);
        }
        path.add(after);

        // parse the query, if there is one
        query = new ArrayList<>();
        if (uri.startsWith("?")) {
            String queryAndFragment = uri.substring(1);
            uri = "";
            int fragmentIndex = queryAndFragment.indexOf('#');
            if (-1 != fragmentIndex) {
                uri = queryAndFragment.substring(fragmentIndex);
                queryAndFragment = queryAndFragment.substring(0, fragmentIndex);
            }
            // split drops trailing empty items, so "a=1&" yields one pair, while a bare "?" yields
            // one pair with key "" and a null value.
            String[] items = queryAndFragment.split("&");
            for (String item: items) {
                String key = null;
                String value = null;
                // Only the first '=' splits, so "k=a=b" gives value "a=b", and "k=" gives value ""
                // where "k" gives null.
                int equalsIndex = item.indexOf('=');
                if (equalsIndex != -1) {
                    key = URLParser.urlDecode(item.substring(0, equalsIndex));
                    value = URLParser.urlDecode(item.substring(equalsIndex + 1));
                } else {
                    key = URLParser.urlDecode(item);
                }
                query.add(new Pair<>(key, value));
            }
        }

        // anything after these parsing steps will be the fragment
        if (uri.startsWith("#")) {
            fragment = uri.substring(1);
        } else {
            fragment = null;
        }
    }

    public String getScheme() {
        return scheme;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public List<String> getPath() {
        return path;
    }

    public String getFragment() {
        return fragment;
    }

    public List<Pair<String, String>> getQuery() {
        return query;
    }

    /**
     * Path and query lists are compared element by element in order, so the same pairs in a
     * different order are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        URIComponents that = (URIComponents) o;
        return Objects.equals(scheme, that.scheme) &&
                Objects.equals(username, that.username) &&
                Objects.equals(password, that.password) &&
                Objects.equals(host, that.host) &&
                Objects.equals(port, that.port) &&
                Objects.equals(path, that.path) &&
                Objects.equals(fragment, that.fragment) &&
                Objects.equals(query, that.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scheme, username, password, host, port, path, fragment, query);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (scheme != null && !scheme.isEmpty()) {
            builder.append(this.scheme);
            builder.append(':');
        }

        // The authority is written only when host is non-null, which after parsing means the input
        // had "//"; user info is written without encoding.
        if (host != null) {
            builder.append("//");

            boolean hasauth = false;
            if (username != null) {
                builder.append(username);
                hasauth = true;
            }
            if (password != null) {
                builder.append(':');
                builder.append(password);
                hasauth = true;
            }
            if (hasauth) {
                builder.append('@');
            }
            builder.append(host);
            if (port != null) {
                builder.append(':');
                builder.append(port);
            }

            // Restores the slash dropped while parsing whenever the path has content; a single
            // empty segment, as from "//h", adds none.
            if (path.size() > 1 || path.size() == 1 && !path.get(0).isEmpty()) {
                builder.append('/'); // path will start with this
            }
        }

        boolean first = true;
        for (String pathel: path) {
            if (first) {
                first = false;
            } else {
                builder.append('/');
            }
            builder.append(pathel);
        }

        if (query.size() > 0) {
            boolean firstEl = true;
            for (Pair<String, String> el: query) {
                // Re-encoding covers only a few reserved characters, so the output may differ from
                // the input: "%41" decodes to "A" and prints as "A".
                String key = URLParser.urlEncode(el.first);
                if (firstEl) {
                    builder.append('?');
                    firstEl = false;
                } else {
                    builder.append('&');
                }
                builder.append(key);

                if (el.second != null) {
                    String value = URLParser.urlEncode(el.second);
                    builder.append('=');
                    builder.append(value);
                }
            }
        }

        if (fragment != null) {
            builder.append('#');
            builder.append(fragment);
        }

        return builder.toString();
    }

    /**
     * Compares the stored key after urlEncode with the given key, so a stored "a b" is found with
     * "a+b". The first match wins; a null value returns "" and a missing key returns null.
     */
    public String getQueryValue(String key) {
        for (Pair<String, String> el: query) {
            String elkey = URLParser.urlEncode(el.first);
            if (elkey.contentEquals(key)) {
                return el.second == null ? "" : el.second;
            }
        }
        return null;
    }

    /**
     * Compares the raw stored key, replaces only the first match in place at the same position, or
     * else appends the pair at the end.
     */
    public void setQueryValue(String key, String value) {
        int len = query.size();
        for (int i = 0; i < len; ++i) {
            Pair<String, String> el = query.get(i);
            if (el.first.contentEquals(key)) {
                query.set(i, new Pair<>(key, value));
                return;
            }
        }
        query.add(new Pair<>(key, value));
    }

    /**
     * Removes every pair whose raw key matches, using the iterator so removal during the loop is
     * allowed.
     */
    public void deleteQueryValue(String key) {
        Iterator<Pair<String, String>> iter = query.iterator();
        while (iter.hasNext()) {
            Pair<String, String> el = iter.next();
            if (el.first.contentEquals(key)) {
                iter.remove();
            }
        }
    }
}
