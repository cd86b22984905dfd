/*
 * Notification data built from a JSON object, with an integer id and a tag both derived from the
 * string message id.
 */
package ru.ixrevia.ecgdongle.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationMessage implements Serializable {
    public String messageId;
    public String title;
    public String body;
    public String link;
    public int priority;

    public NotificationMessage() {
    }

    /**
     * id, title, body and priority must be present or JSONException is thrown; link becomes null
     * when it is missing or JSON null.
     */
    public NotificationMessage(JSONObject json) throws JSONException {
        this.messageId = json.getString("id");

        this.title = json.getString("title");
        this.body = json.getString("body");

        this.priority = json.getInt("priority");
        if (json.isNull("link"))
            this.link = null;
        else
            this.link = json.getString("link");
    }

    /**
     * A numeric id parses directly ("42" gives 42); any other id falls back to the absolute value
     * of its hash code.
     */
    public int toIntId() {
        try {
            return Integer.parseInt(messageId);
        } catch (NumberFormatException e) {
            return Math.abs(messageId.hashCode());
        }
    }

    public String getTag() {
        return "msg" + messageId;
    }

}
