/*
 * String keys for message fields; the name field is separate from the enum's built-in name()
 * method.
 */
package common.mail;

public enum SenderKeys {
    TO("to"), CC("cc"), TEXT("text"), SUBJECT("subject"), MESSAGE("message"), ATTACHMENTS("attachments"), SETTINGS("settings");

    public final String name;

    SenderKeys(String name) {
        this.name = name;
    }
}
