/*
 * Holds an immutable pair of a drawable resource id and the text that replaces the picture in a
 * message, for one cell of the smiley grid.
 */
package com.welvador.mycloud.ui.util;

/**
 * A smiley of the "Insert Smiley" grid: its drawable and the text typed into the message for it.
 */
public class Smiley {
    private final int mImage;
    private final String mText;

    public Smiley(int image, String text) {
        mImage = image;
        mText = text;
    }

    /** The drawable resource id. */
    public int getImage() {
        return mImage;
    }

    /** The text that stands for this smiley in a message, e.g. ":-D". */
    public String getText() {
        return mText;
    }
}
