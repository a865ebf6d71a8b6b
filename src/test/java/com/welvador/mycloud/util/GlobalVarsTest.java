/*
 * Plain JUnit checks of GlobalVars: which phone numbers count as MTN, which file names count as
 * image or audio, and the length and characters of random strings.
 */
package com.welvador.mycloud.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that registration, invites, SMS chat and file messages decide by. */
public class GlobalVarsTest {

    @Test
    public void mtnNumbersPassInAnyFormatAndOthersDoNot() {
        assertTrue(GlobalVars.isMTNNumber("0831234567"));
        // Spaces, dashes, brackets and a +27 prefix in place of the leading 0 are all accepted.
        assertTrue(GlobalVars.isMTNNumber("+27 83 123-4567"));
        assertTrue(GlobalVars.isMTNNumber("(071) 012 3456"));
        assertTrue(GlobalVars.isMTNNumber("0603001234"));
        assertFalse(GlobalVars.isMTNNumber("0821234567"));
        // 0603 passes but 0606 fails, so the rule looks past the first three digits.
        assertFalse(GlobalVars.isMTNNumber("0606001234"));
        // Eight digits with no leading 0 is too short to pass.
        assertFalse(GlobalVars.isMTNNumber("83123456"));
        assertFalse(GlobalVars.isMTNNumber(null));
    }

    @Test
    public void filesAreImagesOrSoundsByTheirExtensionOnly() {
        assertTrue(GlobalVars.isImage("/sdcard/MyZone/IMG_1.JPG"));
        // Only the .jpg extension counts, ignoring case as the .JPG above shows; .jpeg does not.
        assertFalse(GlobalVars.isImage("photo.jpeg"));
        assertFalse(GlobalVars.isImage("jpg"));
        // The extension must end the whole path, not just a folder name.
        assertFalse(GlobalVars.isImage("dir.jpg/file"));
        assertTrue(GlobalVars.isAudio("REC_20261214_101010.3gp"));
        // The last extension decides, so .3gp before .txt does not make it audio.
        assertFalse(GlobalVars.isAudio("REC.3gp.txt"));
        assertFalse(GlobalVars.isAudio(null));
    }

    @Test
    public void randomStringsHaveTheAskedLengthOfLettersAndDigits() {
        String xid = GlobalVars.generateRandomString(16);
        assertEquals(16, xid.length());
        // The pattern needs every character to be an ASCII letter or digit.
        assertTrue(xid.matches("[A-Za-z0-9]+"));
    }
}
