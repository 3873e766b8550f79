package alneria.autoownersmobile.util.object;

/**
 * A notice with a title and a body.
 */
public class NotificationObject {

    private String title;
    private String body;

    public NotificationObject(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() { return this.title; }

    public String getBody() { return this.body; }
}
