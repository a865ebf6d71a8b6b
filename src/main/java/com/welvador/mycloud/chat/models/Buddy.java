/*
 * Pairs a stored buddy record with an optional profile bitmap, which stays null until something
 * assigns it.
 */
package com.welvador.mycloud.chat.models;

import android.graphics.Bitmap;

import com.welvador.mycloud.persist.models.BuddyDM;

public class Buddy {
    public BuddyDM mBuddyDM = null;
    public Bitmap profilePic = null;

    public Buddy(BuddyDM _buddyDM) {
        mBuddyDM = _buddyDM;
    }
}
