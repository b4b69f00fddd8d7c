/*
 * Holds one district entry with a uuid, id, name and an Integer selected marker, all set through
 * plain accessors. The two constructors give different starting states for districtId.
 */
package com.ralmevex.selfservice.ds;

public class DsInfoDistrict {
    private String uuid;
    private String districtId;
    private String districtName;
    private Integer isSelected;

    /**
     * Sets districtId to an empty string while uuid, districtName and isSelected stay null.
     */
    public DsInfoDistrict() {
        this.districtId = "";
    }

    /**
     * Stores the id and selected marker as given, even when they are null; uuid and districtName
     * stay null.
     */
    public DsInfoDistrict(String districtId, Integer isSelected) {
        this.districtId = districtId;
        this.isSelected = isSelected;

    }

    public String getDistrictId() {
        return districtId;
    }

    public void setDistrictId(String districtId) {
        this.districtId = districtId;
    }

    public Integer getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Integer isSelected) {
        this.isSelected = isSelected;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDistrictName() {
        return districtName;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }
}
