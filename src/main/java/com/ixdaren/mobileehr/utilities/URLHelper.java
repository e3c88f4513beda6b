package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;

import java.util.Locale;

/**
 * Builds every server URL from the host and port in settings.xml (R.string.server_host,
 * R.integer.server_port): the service base https://host:port/service/, uploaded and served files
 * https://host:port/files/filename, and the payers list https://host:port/files/payers.txt. Every
 * connection is cast to HttpsURLConnection, so all URLs are https.
 */
public final class URLHelper {
    private static final String SERVICE_PATH = "/service/";
    private static final String FILES_PATH = "/files/";
    private static final String PAYERS_FILENAME = "payers.txt";
    private static final String[] IMAGE_EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp"};

    /**
     * Ends with "/", because operation names are appended directly. The same service answers for
     * every server number.
     */
    public static String getMidwifeServiceURL() {
        return getServerRootURL() + SERVICE_PATH;
    }

    /**
     * The bare host name, without scheme, port or path.
     */
    public static String getURLOnlyMinusPort() {
        return App.AppContext.getString(R.string.server_host);
    }

    /**
     * The port of the server's HTTPS listener.
     */
    public static int getHttpPort() {
        return App.AppContext.getResources().getInteger(R.integer.server_port);
    }

    public static String getPayersFileURL() {
        return getServerRootURL() + FILES_PATH + PAYERS_FILENAME;
    }

    /**
     * The URL under which the server serves an uploaded image. It contains filename unchanged,
     * and with it the object's uniqueID that upload eligibility looks for.
     */
    public static String getImageURL(String filename) {
        return getServerRootURL() + FILES_PATH + filename;
    }

    public static String getPDFURL(String filename) {
        return getServerRootURL() + FILES_PATH + filename;
    }

    /**
     * Turns a stored image reference into a downloadable URL: an http URL becomes https, a bare
     * image filename or relative path becomes a file URL on this server, anything else gives "",
     * and null or "" is returned as it is. Idempotent on the URLs this class builds.
     */
    public static String fixImageURL(String imageURL) {
        if (TextUtils.isEmpty(imageURL))
            return imageURL;
        String trimmed = imageURL.trim();
        if (containsURL(trimmed))
            return toHttps(trimmed);
        String filename = containsWhitespace(trimmed) ? "" : getImageFilenameFromURL(trimmed);
        return TextUtils.isEmpty(filename) ? "" : getImageURL(filename);
    }

    /**
     * Like fixImageURL for a pdfData blob. A blob that is neither a URL nor a PDF filename (for
     * example inline data) gives "", so nothing is downloaded for it.
     */
    public static String fixPDFURLString(String pdfURLString) {
        if (TextUtils.isEmpty(pdfURLString))
            return pdfURLString;
        String trimmed = pdfURLString.trim();
        if (containsURL(trimmed))
            return toHttps(trimmed);
        if (trimmed.toLowerCase(Locale.US).endsWith(".pdf") && !containsWhitespace(trimmed))
            return getPDFURL(getFilenameFromURL(trimmed));
        return "";
    }

    /**
     * The last path segment without query or fragment; a plain filename is returned as it is.
     * null gives null.
     */
    public static String getFilenameFromURL(String url) {
        if (url == null)
            return null;
        String path = url.trim();
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        path = path.substring(0, end);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The local filename of an image URL, or "" when there is none (null, empty, or not an
     * image), which callers read as "no thumbnail".
     */
    public static String getImageFilenameFromURL(String url) {
        String filename = getFilenameFromURL(url);
        if (TextUtils.isEmpty(filename))
            return "";
        String lower = filename.toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (lower.endsWith(extension))
                return filename;
        }
        return "";
    }

    /**
     * True when the string is an http or https URL with something after the scheme.
     */
    public static boolean containsURL(String value) {
        if (TextUtils.isEmpty(value))
            return false;
        String lower = value.trim().toLowerCase(Locale.US);
        return (lower.startsWith("https://") && lower.length() > "https://".length())
                || (lower.startsWith("http://") && lower.length() > "http://".length());
    }

    // -- private helpers --

    private static String getServerRootURL() {
        return "https://" + getURLOnlyMinusPort() + ":" + getHttpPort();
    }

    private static String toHttps(String url) {
        if (url.toLowerCase(Locale.US).startsWith("http://"))
            return "https://" + url.substring("http://".length());
        return url;
    }

    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i)))
                return true;
        }
        return false;
    }
}
