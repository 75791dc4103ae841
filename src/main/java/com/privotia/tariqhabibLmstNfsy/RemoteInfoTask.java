/*
 * The work runs on AsyncTask's background thread. The /7.html URL is built from the stream
 * address, then the page is fetched with a size cap, decoded with the declared or guessed charset,
 * and split into its comma fields. Any exception is stored in failure and the result left null.
 * onPostExecute then chooses the failed or completed callback on the main thread and passes null
 * as the first argument to either one.
 */
package com.privotia.tariqhabibLmstNfsy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTCAST v1 status page (/7.html) of a live stream's host and reads its body,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, into
 * ListenerStats. Any failure, including a page in another format, is reported through
 * onGetRemoteTrackInfoFailed.
 */
public class RemoteInfoTask extends InfoTask<String, ListenerStats> {
    /**
     * Applied separately to the connect and to each read, so a slow page can take longer in total.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The loop checks the size before each 1024-byte read, so a page can reach 9215 bytes, for
     * example 8191 held plus one full buffer.
     */
    private static final int MAX_PAGE_BYTES = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * The value may be quoted and ends at a quote, semicolon or whitespace, so "text/html;
     * charset=\"ISO-8859-1\"" yields ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is "x" for hex and empty for decimal. Digits a to f are also accepted in decimal
     * form, and such an entity then fails to parse and is kept as written.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible there.
     */
    private Throwable failure;

    public RemoteInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        try {
            // Only the first argument is used; an empty argument list throws here and becomes the
            // reported failure.
            return parseStatusPage(fetch(statusPageUrl(uris[0])));
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (failure != null) {
            callback.onGetRemoteTrackInfoFailed(null, failure);
        } else {
            callback.onGetRemoteTrackInfoCompleted(null, stats);
        }
    }

    static URL statusPageUrl(String streamUri) throws MalformedURLException {
        URL stream = new URL(streamUri);
        String protocol = stream.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new MalformedURLException("Not an HTTP stream: " + streamUri);
        }
        return new URL(protocol, stream.getHost(), stream.getPort(), "/7.html");
    }

    private String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTCAST v1 server answers clients without a browser agent with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                // A cancelled task stops reading early; its partial result is never delivered,
                // since AsyncTask then calls onCancelled instead of onPostExecute.
                while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return decode(page.toByteArray(), connection.getContentType());
        } finally {
            connection.disconnect();
        }
    }

    private static String decode(byte[] bytes, String contentType) {
        if (contentType != null) {
            Matcher matcher = CHARSET.matcher(contentType);
            if (matcher.find()) {
                try {
                    // Unknown or malformed names throw subclasses of IllegalArgumentException,
                    // which sends decoding on to the guess below.
                    return new String(bytes, Charset.forName(matcher.group(1)));
                } catch (IllegalArgumentException ignored) {
                    // Unknown charset: fall through to the guess below.
                }
            }
        }
        // Without a declared charset, titles are UTF-8 on newer servers and Latin-1 on older ones.
        try {
            // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8
            // throws and reaches the Latin-1 branch, which accepts every byte.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    static ListenerStats parseStatusPage(String page) throws IOException {
        Matcher body = BODY.matcher(page);
        String text = body.find() ? body.group(1) : page;
        // Tags are stripped before entities are decoded, so an encoded "&lt;b&gt;" in a title
        // survives as text.
        text = decodeEntities(TAG.matcher(text).replaceAll("")).trim();
        // A limit of 7 keeps commas inside the song title: "5,1,10,100,3,128,A, B" gives the title
        // "A, B".
        String[] fields = text.split(",", 7);
        // Exactly six fields are accepted and give an empty title.
        if (fields.length < 6) {
            throw new IOException("Not a SHOUTCAST status page");
        }
        try {
            return new ListenerStats(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            throw new IOException("Not a SHOUTCAST status page", e);
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    private static String decodeEntities(String text) {
        Matcher matcher = NUMERIC_ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            try {
                // Too-large numbers and invalid code points both throw IllegalArgumentException
                // subtypes. "&#233;" becomes é and "&#x41;" becomes A.
                int codePoint = Integer.parseInt(matcher.group(2), matcher.group(1).isEmpty() ? 10 : 16);
                replacement = new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                replacement = matcher.group();
            }
            // Quoting stops a decoded "$" or "\" from being read as a group reference.
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(decoded);
        // &amp; is replaced last, so "&amp;lt;" ends as the text "&lt;" rather than "<".
        return decoded.toString().replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
