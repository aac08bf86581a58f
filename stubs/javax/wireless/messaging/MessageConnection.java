// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the connection
// that Connector.open("sms://...") gives on a phone with WMA, with only the members
// RandomUtil.sendSms calls. A phone without an SMS gateway, such as the emulator here, opens no
// such connection, so every send fails.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
