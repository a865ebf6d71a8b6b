/*
 * Wraps a stored chat message with file-transfer counters, and orders messages by their creation
 * timestamp.
 */
package com.welvador.mycloud.chat.models;

import com.welvador.mycloud.persist.models.ChatMsgDM;

public class ChatMsg implements Comparable<ChatMsg> {
    public ChatMsgDM mChatMsgDM = null;
    public int fileTransmMax = 0;
    public int fileTransmCount = 0;

    @Override
    public int compareTo(ChatMsg another) {
        // Newest sorts first: with this at 100 and another at 200 the result is 100, so this sorts
        // after another.
        return (int) (another.mChatMsgDM.CreatedDateTimeStamp - mChatMsgDM.CreatedDateTimeStamp);
    }
}
