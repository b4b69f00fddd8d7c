package com.ralmevex.selfservice.ds;

/**
 * One announcement from the "announcements" list of the alert-info response: an image and an
 * optional link. Callers read the fields directly.
 */
public class DsAnnouncement {
    public String imgUrl;
    /**
     * Null when the announcement has no link.
     */
    public String hyperlink;
}
