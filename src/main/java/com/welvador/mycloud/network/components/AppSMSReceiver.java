/*
 * Checks incoming SMS for a registration code and publishes the outcome through static fields. For
 * each PDU in the broadcast it rebuilds the message text. When that text starts with the key
 * prefix, it compares the trailing number with phoneNoVerfCode, sets phoneNoVerfCodeDone to
 * success or failure, and on success records the sender's address. The expected code must already
 * be in phoneNoVerfCode, since onReceive only reads it.
 */
package com.welvador.mycloud.network.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class AppSMSReceiver extends BroadcastReceiver
{    
    public static final int SMS_PORT = 50759;
    
    /**
     * Zero until set elsewhere, so a message carrying code 0 would match it.
     */
    public static int phoneNoVerfCode = 0;
    /**
     * Written here only as VERF_SUCCESS or VERF_FAILED, and stays 0 until a keyed message arrives.
     */
    public static int phoneNoVerfCodeDone = 0;
    public static String phoneNoFromConfirm = null;
    
    public static final String REG_SMS_KEY = "RegVerfCode=";
    
    public static final int VERF_SUCCESS = 1;
    public static final int VERF_FAILED = 2;
    public static final int VERF_TIMEOUT = 3;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Object messages[];
        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            messages =(Object[]) bundle.get("pdus");
            SmsMessage smsMessages[] = new SmsMessage[messages.length];

            for(int i = 0; i < smsMessages.length; i++)
            {
                smsMessages[i] =
                        SmsMessage.createFromPdu((byte[])messages[i]);
                
                String __text;
                if(smsMessages[i].getMessageBody() != null)
                    __text = smsMessages[i].getMessageBody();
                else
                {
                    byte[] data = smsMessages[i].getUserData();
                    StringBuffer buf = new StringBuffer();
                    for(int index=0;index < data.length;index++) 
                        buf.append(Character.toString((char)data[index]));
                    __text = buf.toString();
                }
                
                if(__text.startsWith(REG_SMS_KEY))
                {
                    // For "RegVerfCode=4821" this leaves "4821", which parses to 4821.
                    String _verfCode = __text.substring(REG_SMS_KEY.length(), __text.length());
                    
                    int __verfCode_i = 0;
                    try
                    {
                        // Any non-digit, including a trailing space, or an empty remainder throws,
                        // and that message counts as a failed check.
                        __verfCode_i = Integer.valueOf(_verfCode);
                    }
                    catch (NumberFormatException e)
                    {
                        phoneNoVerfCodeDone = VERF_FAILED;
                        continue;
                    }
                    
                    // Every keyed message overwrites the result, so the last one in a broadcast
                    // wins.
                    if(__verfCode_i == phoneNoVerfCode)
                    {
                        // get the sending phone number
                        String __fromAddr = smsMessages[i].getOriginatingAddress();
                        phoneNoFromConfirm = __fromAddr;
                        phoneNoVerfCodeDone = VERF_SUCCESS;
                    }
                    else
                        phoneNoVerfCodeDone = VERF_FAILED;
                }
            }
        }
    }
}
