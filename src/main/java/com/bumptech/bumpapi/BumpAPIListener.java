package com.bumptech.bumpapi;

/**
 * Callbacks from BumpConnection. Some arrive through the listener's Handler, others on the calling
 * thread.
 */
public interface BumpAPIListener
{
    /**
     * Other end of the bump connection has sent some chunk of byte data.
     * @param data - the bytes received.
     */
    public void bumpDataReceived(byte[] data);
    
    /**
     * Bump connection has been disconnected for some reason
     * @param disconnectReason reason the connection was disconnected.
     */
    public void bumpDisconnect(BumpDisconnectReason disconnectReason);
}
