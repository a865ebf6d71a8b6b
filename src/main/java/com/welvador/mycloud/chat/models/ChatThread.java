/*
 * Holds one chat thread's stored record together with its messages and the buddies taking part,
 * and finds a message by its creation timestamp.
 */
package com.welvador.mycloud.chat.models;

import com.welvador.mycloud.persist.models.ChatThreadDM;

import java.util.ArrayList;
import java.util.List;

public class ChatThread {
    public ChatThreadDM chatThreadDM = null;
    public List<ChatMsg> mChatMsgList = null;
    public List<Buddy> mBuddyList = null;

    /**
     * Starts with an empty message list and a new buddy list that holds only the given buddy.
     */
    public ChatThread(ChatThreadDM _chatThreadDM, Buddy _buddy) {
        chatThreadDM = _chatThreadDM;
        mChatMsgList = new ArrayList<ChatMsg>();
        mBuddyList = new ArrayList<Buddy>();
        mBuddyList.add(_buddy);
    }

    public ChatThread(ChatThreadDM _chatThreadDM, List<Buddy> __buddyList) {
        chatThreadDM = _chatThreadDM;
        mChatMsgList = new ArrayList<ChatMsg>();
        // The caller's list is kept as is, so later changes made through either reference are
        // shared.
        mBuddyList = __buddyList;
    }

    public ChatThread(ChatThreadDM _chatThreadDM, List<ChatMsg> __chatMsgList, List<Buddy> __buddyList) {
        chatThreadDM = _chatThreadDM;
        mBuddyList = __buddyList;
        // Both lists are stored exactly as passed, so a null message list here makes getChatMsg
        // throw.
        mChatMsgList = __chatMsgList;
    }

    /**
     * Scans the list in order and returns the first message whose creation timestamp equals the
     * argument, or null when none matches.
     */
    public ChatMsg getChatMsg(int _someID) {
        for (int i = 0; i < mChatMsgList.size(); i++)
            if (mChatMsgList.get(i).mChatMsgDM.CreatedDateTimeStamp == _someID)
                return mChatMsgList.get(i);
        return null;
    }
}
