/*
 * Holds two notification preferences, bill and alert, as Integer values that stay null until set;
 * the class gives them no range or meaning.
 */
package com.ralmevex.selfservice.ds;

public class DsNotificationSetting {
    private Integer NotifyBill;
    private Integer NotifyAlert;

    public Integer getNotifyAlert() {
        return NotifyAlert;
    }

    public void setNotifyAlert(Integer notifyAlert) {
        NotifyAlert = notifyAlert;
    }

    public Integer getNotifyBill() {
        return NotifyBill;
    }

    public void setNotifyBill(Integer notifyBill) {
        NotifyBill = notifyBill;
    }
}
