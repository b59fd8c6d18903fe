/*
 * Receives each incoming message as one string, one call per message.
 */
package melo.com.androidsocket.listener;

public interface OnMessageReceiveListener {

    void onMessageReceived(String message);
}
