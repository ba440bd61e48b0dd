/*
 * Sends one SMS at a time from a background thread that the constructor starts. The thread polls
 * every 100 ms. When sendPending is true it opens a message connection on port 7500, sends
 * messageText to phoneNumber and clears the flag, all while holding the object's monitor. Setting
 * running to false ends the loop after the current pause.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsMessage implements Runnable, MessageListener {
    public boolean sendPending = false;
    public MessageConnection connection;
    public String phoneNumber = "";
    public String messageText = "";
    public boolean running = true;
    public Thread worker = null;

    public SmsMessage() {
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        while (running) {
            synchronized (this) {
                if (sendPending) {
                    openConnection();
                    sendText(phoneNumber, messageText);
                    // The flag is cleared even when opening or sending failed, because both
                    // methods swallow their exceptions, so a failed send is not retried.
                    sendPending = false;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
                // ignore
            }
        }
    }

    private void openConnection() {
        try {
            connection = (MessageConnection) Connector.open("sms://:7500");
            connection.setMessageListener(this);
        } catch (Exception e) {
            // ignore
        }
    }

    private void sendText(String number, String text) {
        try {
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE, "sms://" + number + ":7500");
            sms.setPayloadText(text);
            connection.send(sms);
        } catch (Exception e) {
            // ignore
        }
    }

    public final void notifyIncomingMessage(MessageConnection connection) {
    }
}
