/*
 * Holds constants and static helpers used across the app: file-type tests by extension, a test for
 * MTN South Africa phone numbers, random id generation and the path of the user's profile picture.
 * isImage and isAudio share extensionOf, which looks only at the last path segment.
 */
package com.welvador.mycloud.util;

import android.graphics.Bitmap;

import java.security.SecureRandom;

/**
 * App-wide values and small helpers, all static.
 */
public class GlobalVars {

    /** The user's own Facebook picture; null until FacebookManager has fetched it. */
    public static volatile Bitmap mMyFBProfilePic = null;

    /** URI scheme prefix for local files; callers append an absolute path. */
    public static final String FILE_ROOT = "file://";

    /** Text of the share SMS; kept short enough for a single SMS. */
    public static final String SMSMsg = "I've sent you a link to download this chat app: http://bit.ly/1cZ90fq";

    /** Extension (without the dot) of the voice clips RecordAudioDialog records; isAudio accepts it. */
    public static final String AUDIO_EXTENSION = "3gp";

    /**
     * National prefixes of MTN South Africa. A phone number passes isMTNNumber when its national
     * part, i.e. the last 9 of its digits (after dropping "+27", "27" or the trunk "0"), starts
     * with one of these, e.g. "083 123 4567", "+27 71 012 3456" or "0603001234".
     */
    private static final String[] MTN_PREFIXES = {
        "603", "604", "605",
        "630", "631", "632", "633", "634", "635",
        "710", "711", "712", "713", "714", "715", "716", "717", "718", "719",
        "73", "78", "83"
    };

    /**
     * Sixty-two letters and digits; generateRandomString picks each output character uniformly
     * from them, so 16 characters give 62^16 possible ids.
     */
    private static final String RANDOM_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * No instances: everything is static.
     */
    private GlobalVars() {
    }

    /**
     * True when the name or path ends with ".jpg" in any case. Null, empty or dot-less names give
     * false.
     */
    public static boolean isImage(String fileName) {
        // Examples: "a/b/photo.JPG" gives true, "photo.jpeg" gives false, and "jpg" gives false
        // because it has no dot.
        return "jpg".equals(extensionOf(fileName));
    }

    /**
     * True when the name or path has the extension of recorded voice clips (".3gp", any case).
     */
    public static boolean isAudio(String fileName) {
        // E.g. "/sdcard/x/REC_1.3GP" gives true.
        return AUDIO_EXTENSION.equals(extensionOf(fileName));
    }

    /**
     * True when the number, in any format ("+27 83 123-4567", "0831234567", ...), belongs to MTN
     * South Africa; see MTN_PREFIXES. Never throws; null and numbers of fewer than 9 digits give
     * false.
     */
    public static boolean isMTNNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        // Keeps only ASCII digits, so spaces, dashes, brackets and a leading '+' disappear: "+27
        // 83 123-4567" becomes "27831234567".
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < phoneNumber.length(); i++) {
            char c = phoneNumber.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() < 9) {
            return false;
        }
        // The last nine digits are the national part in every accepted format: "27831234567" and
        // "0831234567" both give "831234567", which matches the prefix "83".
        String national = digits.substring(digits.length() - 9);
        // Prefixes have two or three digits and none is the start of another, so the order of the
        // checks does not matter.
        for (String prefix : MTN_PREFIXES) {
            if (national.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns length random letters and digits, safe to put in a URL unescaped.
     */
    public static String generateRandomString(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) gives 0 to 61, an index into RANDOM_CHARS; length 0 gives an empty
            // string, and a negative length makes the StringBuilder constructor throw.
            result.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return result.toString();
    }

    /**
     * Absolute path of the user's own profile picture (a JPEG in the app folder, which this
     * creates if missing). The same file as profilePicPath128x128.
     */
    public static String profilePicPath() {
        return AppGeneral.appFolderPath() + "myprofilepic.jpg";
    }

    /**
     * Absolute path of the user's own 128x128 profile picture; the same file as profilePicPath,
     * so what NTServices saves here is what the chat screen shows.
     */
    public static String profilePicPath128x128() {
        return profilePicPath();
    }

    /**
     * The lower-case text after the last dot of the name (the part after the last '/'), or null
     * when there is no dot.
     */
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return null;
        }
        // lastIndexOf gives -1 for a name without '/', so the whole name is kept; a dot in a
        // folder name is ignored, e.g. "my.dir/file" gives null.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Lower-cased with Locale.US so a different default locale cannot change how letters map;
        // "3GP" and "JPG" still match.
        return name.substring(dot + 1).toLowerCase(java.util.Locale.US);
    }
}
