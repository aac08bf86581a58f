// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the message type
// that MessageConnection.send takes. A phone with WMA supplies the real type.
package javax.wireless.messaging;

public interface Message {
}
