// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a text message,
// with only the member RandomUtil.sendSms calls. A phone with WMA supplies the real type.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
