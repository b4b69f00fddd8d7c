package com.ralmevex.selfservice.ds;

import java.util.Date;

/**
 * One news item from the "news" list of the alert-info response. Field names are the JSON keys.
 */
public class DsNews {
    private Integer id;
    private String title;
    private String alias;
    private Date publishUp;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAlias() {
        return alias;
    }

    public Date getPublishUp() {
        return publishUp;
    }
}
