package com.welvador.mycloud.chat;

/**
 * 
 * This has all the constants for the chat window
 * 
 *
 */
public class ChatConstants {
	
	/**
	 * Unique string ensuring the fact that the popup menu item on the chat window expects dummy as input 
	 * for the spinner
	 */
	public static final String DUMMY="DUMMY";
	public static final String RECV_MSG="RECV_MSG";
	
	/**
	 * 30*60 = 1800 seconds; compare with second-based times, not milliseconds.
	 */
	public static final long CHATSESSION_DURATION = 30*60; //30 min in secs
	
}
