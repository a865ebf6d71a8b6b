/*
 * Callback pair that N_StreamConnection calls on each connect and disconnect.
 */
package com.welvador.mycloud.network.components;

public interface N_StreamConnectionObserve
{    
    public void onDisconnect();
    public void onConnect();
}
