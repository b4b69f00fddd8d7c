package com.ralmevex.selfservice.ds;

import java.util.Date;

/**
 * One alert from the "alertMessages" list of the alert-info response. Field names are the JSON
 * keys.
 */
public class DsAlertMessage {
    /**
     * Boxed, so callers compare it with equals.
     */
    private Integer id;
    private String districtName;
    private Date updateDate;
    private String eventDesc;

    public Integer getId() {
        return id;
    }

    public String getDistrictName() {
        return districtName;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public String getEventDesc() {
        return eventDesc;
    }
}
