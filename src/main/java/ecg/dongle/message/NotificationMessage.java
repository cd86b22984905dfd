/*
 * Carries a free-form notification matched on type "Message", holding a url, a title and message
 * text. StringEscapeUtils undoes Java escape sequences in the title and message, turning the two
 * characters \n into a newline. The dispatcher shows it through RecommendationNotification.
 */
package ecg.dongle.message;

import java.util.Map;

public class NotificationMessage extends EcgMessage {
    private final String message;
    private final String title;
    private final String url;

    public NotificationMessage(String payload, Map map) {
        super(payload, map);
        this.url = (String) map.get("url");
        this.title = org.apache.commons.lang3.StringEscapeUtils.unescapeJava((String) map.get("title"));
        this.message = org.apache.commons.lang3.StringEscapeUtils.unescapeJava((String) map.get("message"));
    }

    public static boolean isMessage(Map map) {
        return map.containsKey("type") && "Message".equals(map.get("type"));
    }

    @Override
    public String getRequestId() {
        String url = this.url;
        // The url serves as the id, and the title is used when no url was sent.
        return url == null ? this.title : url;
    }

    @Override
    public EcgMessageType getType() {
        return EcgMessageType.Message;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }
}
