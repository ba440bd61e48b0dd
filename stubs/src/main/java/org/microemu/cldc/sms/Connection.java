/*
 * Stand-in for the phone's SMS service: the "sms" protocol of MicroEmulator's Connector, which
 * looks up org.microemu.cldc.<protocol>.Connection. No message leaves this machine: each sent
 * text goes to the outbox below, as "number text", and is printed, so a run can read it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	public static final Vector outbox = new Vector();

	public javax.microedition.io.Connection open(String name) throws IOException {
		return this;
	}

	public Message newMessage(String type, String address) {
		return new Text(address);
	}

	public void send(Message message) throws IOException {
		Text text = (Text) message;
		// "sms://<number>:<port>" gives the number.
		String number = text.address.substring("sms://".length());
		if (number.indexOf(':') != -1) {
			number = number.substring(0, number.indexOf(':'));
		}
		String sent = number + " " + text.payload;
		outbox.addElement(sent);
		System.out.println("SMS sent: " + sent);
	}

	public void setMessageListener(MessageListener listener) throws IOException {
	}

	public void close() throws IOException {
	}

	private static final class Text implements TextMessage {
		final String address;
		String payload;

		Text(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
