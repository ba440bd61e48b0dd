/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only what the game calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	public static final String TEXT_MESSAGE = "text";

	public Message newMessage(String type, String address);

	public void send(Message message) throws IOException;

	public void setMessageListener(MessageListener listener) throws IOException;
}
