package com.ralmevex.selfservice.ds;

/**
 * One row of the feedback menu: a drawable resource id for the icon, a title and a subtitle.
 */
public class DsMainFeedback {
    private int resourceId;
    private String title;
    private String subTitle;

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
