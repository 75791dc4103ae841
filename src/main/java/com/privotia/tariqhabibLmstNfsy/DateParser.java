package com.privotia.tariqhabibLmstNfsy;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates podcast feeds carry: RFC 822 (RSS pubDate, with or without the weekday, seconds
 * or zone, two- or four-digit year), ISO 8601 / W3C (with or without time, fraction and offset),
 * and a bare year.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "d MMM yy HH:mm:ss Z",
            "d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm Z",
            "d MMM yy HH:mm z",
            "d MMM yy HH:mm:ss",
            "d MMM yy HH:mm",
            "d MMM yy",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd",
            "yyyy-MM",
            "yyyy",
    };

    private DateParser() {
    }

    /**
     * null when the text is null, empty or in none of the known forms.
     */
    public static Date parseDate(String text) {
        if (text == null) return null;
        String s = text.trim().replaceAll("\\s+", " ");
        if (s.matches("\\d+") && s.length() != 4) return null;
        s = s.replaceFirst("^[A-Za-z]{3,9}, ?", "")
                .replaceFirst("(\\d{2}:\\d{2}:\\d{2})[.,]\\d+", "$1")
                .replaceFirst(" UT$", " GMT");
        if (s.isEmpty()) return null;
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length()) return date;
        }
        return null;
    }
}
