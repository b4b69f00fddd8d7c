/*
 * Holds one ticket's data as a mutable bean. The no-argument constructor leaves every field null,
 * and each value goes in and out through a matching setter and getter. These store and return the
 * value unchanged, with no validation, conversion or derivation between fields. Ids and flags use
 * wrapper types, so null means not set, and unboxing any of them into a primitive int or long
 * throws NullPointerException while it is null. Each id field and its name field (for example
 * assignedToId and assignedToName) are separate, so a caller that changes one must set the other
 * itself.
 */
package com.ralmevex.selfservice.ds;

import java.sql.Timestamp;

/**
 * Nothing here is synchronized, so an instance shared between threads needs outside locking while
 * setters run.
 */
public class DsTicket {
	
	/**
	 * ticketId is a Long while oldTicketId is an Integer, so a value above 2147483647 fits here
	 * but not in oldTicketId; moving an id from one to the other needs a range check.
	 */
	private Long ticketId;
	private Integer oldTicketId;
	private String legacyType;
	private String complainantName;
	private String address;
	private String address2;
	private Integer internalComplainantId;
	private String email;
	private String phone;
	private String phone2;
	private String phone3;
	private Integer unitId;
	private Integer categoryId;
	private String complainDetail;
	private Timestamp dateCreated;
	private Integer priorityId;
	private Integer statusId;
	private String statusDesc;
	private Integer registrarId;
	private Integer receptionId;
	private Integer assignedToId;
	/**
	 * followerId, areaId and zoneId are Strings, unlike the Integer ids around them, so they
	 * compare as text: "10" and "010" are different values here.
	 */
	private String followerId;
	private String areaId;
	private String zoneId;
	private Timestamp dateClosed;
	private Timestamp dateKived;
	private Integer sourceId;
	private String registarName;
	private String receptionName;
	private String assignedToName;
	private String followerName;
	private String areaName;
	private String zoneName;
	private String sourceName;
	/**
	 * duration is a String kept apart from durationUnit, and nothing converts or checks either
	 * one, so a value such as "3" only has meaning together with the unit string that was set
	 * alongside it.
	 */
	private String duration;
	private String durationUnit;
	private String registrarUnitId;
	private String registarUnitName;
	/**
	 * tempoh_aduan and kpi_minutes are Integer fields with their own accessors, separate from the
	 * Long fields tempohAduan and kpiMinutes declared below. Setting one pair leaves the other
	 * pair untouched, so readers must use the same pair that was written.
	 */
	private Integer tempoh_aduan;
	private Integer weekend_minutes;
	private Integer kpi_minutes;
	private Integer ticketGroup;
	private String description;
	private Integer groupTagParent;
	private String groupTagChild;
	private String b1_response;
	private String b2_response;
	private String b3_response;
	private String priorityName;
	private Integer helpdesk;
	private Timestamp dateFirstAssigned;
	private String categoryName;
	private String parentCategoryName;
	private String unitName;
	private String parentUnitName;
	private Integer requiredWo;
	private Integer bypassRequiredWo;
	private Timestamp dateFirstResponse;
	private Integer firstResponseMinutes;
	private Integer periodClosedFrFirstResponseMinutes;

	/**
	 * These Long fields can hold minute counts above 2147483647, which overflow the Integer fields
	 * tempoh_aduan and kpi_minutes.
	 */
	private Long tempohAduan;
	private Long kpiMinutes;
	/**
	 * isKpiAchieved, isReach80pc and isClosedAndKpiCalculated are Integer rather than Boolean, so
	 * they accept null or any integer; nothing here limits them to particular values.
	 */
	private Integer isKpiAchieved;
	private Integer kpiDetailId;
	private Integer kpiType;
	private Timestamp kpiCalcDate;
	private Integer isReach80pc;
	private Integer isClosedAndKpiCalculated;
	
	/**
	 * Leaves every field null, including isValid further down. This is the only constructor and
	 * all fields are private, so a ticket is filled through its setters.
	 */
	public DsTicket() {
		
	}
	public Integer getKpiType() {
		return kpiType;
	}
	public void setKpiType(Integer kpiType) {
		this.kpiType = kpiType;
	}
	public Integer getKpiDetailId() {
		return kpiDetailId;
	}
	public void setKpiDetailId(Integer kpiDetailId) {
		this.kpiDetailId = kpiDetailId;
	}
	/**
	 * Returns null until the setter is called, so an expression such as getIsKpiAchieved() == 1
	 * unboxes the value and throws NullPointerException for a ticket whose flag was never set.
	 */
	public Integer getIsKpiAchieved() {
		return isKpiAchieved;
	}
	public void setIsKpiAchieved(Integer isKpiAchieved) {
		this.isKpiAchieved = isKpiAchieved;
	}
	public Long getKpiMinutes() {
		return kpiMinutes;
	}
	public void setKpiMinutes(Long kpiMinutes) {
		this.kpiMinutes = kpiMinutes;
	}
	public Long getTempohAduan() {
		return tempohAduan;
	}
	public void setTempohAduan(Long tempohAduan) {
		this.tempohAduan = tempohAduan;
	}
	public Timestamp getKpiCalcDate() {
		return kpiCalcDate;
	}
	public void setKpiCalcDate(Timestamp kpiCalcDate) {
		this.kpiCalcDate = kpiCalcDate;
	}
	public Integer getIsReach80pc() {
		return isReach80pc;
	}
	public void setIsReach80pc(Integer isReach80pc) {
		this.isReach80pc = isReach80pc;
	}
	public String getStatusDesc() {
		return statusDesc;
	}
	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}
	/**
	 * Returns the Long object itself. Compare two ticket ids with equals, because == on Long tests
	 * identity and only agrees reliably for cached values from -128 to 127; for example, 1000 and
	 * 1000 boxed separately compare false with ==.
	 */
	public Long getTicketId() {
		return ticketId;
	}
	public void setTicketId(Long ticketId) {
		this.ticketId = ticketId;
	}
	public String getLegacyType() {
		return legacyType;
	}
	public void setLegacyType(String legacyType) {
		this.legacyType = legacyType;
	}
	public String getComplainantName() {
		return complainantName;
	}
	public void setComplainantName(String complainantName) {
		this.complainantName = complainantName;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public Integer getInternalComplainantId() {
		return internalComplainantId;
	}
	public void setInternalComplainantId(Integer internalComplainantId) {
		this.internalComplainantId = internalComplainantId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public Integer getUnitId() {
		return unitId;
	}
	public void setUnitId(Integer unitId) {
		this.unitId = unitId;
	}
	public Integer getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}
	public String getComplainDetail() {
		return complainDetail;
	}
	public void setComplainDetail(String complainDetail) {
		this.complainDetail = complainDetail;
	}
	/**
	 * Timestamp is mutable, and this getter hands out the same object the ticket holds, so calling
	 * setTime on the returned value also changes dateCreated. The same holds for every Timestamp
	 * accessor in this class.
	 */
	public Timestamp getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Timestamp dateCreated) {
		this.dateCreated = dateCreated;
	}
	public Integer getPriorityId() {
		return priorityId;
	}
	public void setPriorityId(Integer priorityId) {
		this.priorityId = priorityId;
	}
	public Integer getStatusId() {
		return statusId;
	}
	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}
	public Integer getRegistrarId() {
		return registrarId;
	}
	public void setRegistrarId(Integer registrarId) {
		this.registrarId = registrarId;
	}
	public Integer getReceptionId() {
		return receptionId;
	}
	public void setReceptionId(Integer receptionId) {
		this.receptionId = receptionId;
	}
	public Integer getAssignedToId() {
		return assignedToId;
	}
	public void setAssignedToId(Integer assignedToId) {
		this.assignedToId = assignedToId;
	}
	/**
	 * dateClosed is set independently of dateCreated; nothing here checks that it is later, or
	 * that it is non-null before it is read.
	 */
	public Timestamp getDateClosed() {
		return dateClosed;
	}
	public void setDateClosed(Timestamp dateClosed) {
		this.dateClosed = dateClosed;
	}
	public Timestamp getDateKived() {
		return dateKived;
	}
	public void setDateKived(Timestamp dateKived) {
		this.dateKived = dateKived;
	}
	public String getAreaId() {
		return areaId;
	}
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	public String getZoneId() {
		return zoneId;
	}
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
	public Integer getSourceId() {
		return sourceId;
	}
	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}
	public String getFollowerId() {
		return followerId;
	}
	public void setFollowerId(String followerId) {
		this.followerId = followerId;
	}
	public String getFollowerName() {
		return followerName;
	}
	public void setFollowerName(String followerName) {
		this.followerName = followerName;
	}
	public String getRegistarName() {
		return registarName;
	}
	public void setRegistarName(String registarName) {
		this.registarName = registarName;
	}
	public String getReceptionName() {
		return receptionName;
	}
	public void setReceptionName(String receptionName) {
		this.receptionName = receptionName;
	}
	public String getAssignedToName() {
		return assignedToName;
	}
	public void setAssignedToName(String assignedToName) {
		this.assignedToName = assignedToName;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getDurationUnit() {
		return durationUnit;
	}
	public void setDurationUnit(String durationUnit) {
		this.durationUnit = durationUnit;
	}
	public String getAreaName() {
		return areaName;
	}
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public String getZoneName() {
		return zoneName;
	}
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	/**
	 * Reads only the Integer field, so a value stored with setTempohAduan is not visible here, and
	 * the reverse also holds.
	 */
	public Integer getTempoh_aduan() {
		return tempoh_aduan;
	}
	public void setTempoh_aduan(Integer tempoh_aduan) {
		this.tempoh_aduan = tempoh_aduan;
	}
	public Integer getWeekend_minutes() {
		return weekend_minutes;
	}
	public void setWeekend_minutes(Integer weekend_minutes) {
		this.weekend_minutes = weekend_minutes;
	}
	/**
	 * Reads only the Integer kpi_minutes; setKpiMinutes writes the separate Long field and does
	 * not affect this result.
	 */
	public Integer getKpi_minutes() {
		return kpi_minutes;
	}
	public void setKpi_minutes(Integer kpi_minutes) {
		this.kpi_minutes = kpi_minutes;
	}
	public Integer getOldTicketId() {
		return oldTicketId;
	}
	public void setOldTicketId(Integer oldTicketId) {
		this.oldTicketId = oldTicketId;
	}
	public Integer getTicketGroup() {
		return ticketGroup;
	}
	public void setTicketGroup(Integer ticketGroup) {
		this.ticketGroup = ticketGroup;
	}
	
	/**
	 * isValid is declared between the methods but is an ordinary private instance field, null
	 * after construction like the others.
	 */
	private Integer isValid;
	public Integer getIsValid() {
		return isValid;
	}
	public void setIsValid(Integer isValid) {
		this.isValid = isValid;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getGroupTagParent() {
		return groupTagParent;
	}
	public void setGroupTagParent(Integer groupTagParent) {
		this.groupTagParent = groupTagParent;
	}
	public String getGroupTagChild() {
		return groupTagChild;
	}
	public void setGroupTagChild(String groupTagChild) {
		this.groupTagChild = groupTagChild;
	}
	/**
	 * The three b*_response Strings are stored independently; no ordering or link between them is
	 * enforced.
	 */
	public String getB1_response() {
		return b1_response;
	}
	public void setB1_response(String b1_response) {
		this.b1_response = b1_response;
	}
	public String getB2_response() {
		return b2_response;
	}
	public void setB2_response(String b2_response) {
		this.b2_response = b2_response;
	}
	public String getB3_response() {
		return b3_response;
	}
	public void setB3_response(String b3_response) {
		this.b3_response = b3_response;
	}
	public String getPriorityName() {
		return priorityName;
	}
	public void setPriorityName(String priorityName) {
		this.priorityName = priorityName;
	}
	public String getPhone2() {
		return phone2;
	}
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	public String getPhone3() {
		return phone3;
	}
	public void setPhone3(String phone3) {
		this.phone3 = phone3;
	}
	public String getRegistrarUnitId() {
		return registrarUnitId;
	}
	public void setRegistrarUnitId(String registrarUnitId) {
		this.registrarUnitId = registrarUnitId;
	}
	public String getRegistarUnitName() {
		return registarUnitName;
	}
	public void setRegistarUnitName(String registarUnitName) {
		this.registarUnitName = registarUnitName;
	}
	public Integer getHelpdesk() {
		return helpdesk;
	}
	public void setHelpdesk(Integer helpdesk) {
		this.helpdesk = helpdesk;
	}
	public Timestamp getDateFirstAssigned() {
		return dateFirstAssigned;
	}
	public void setDateFirstAssigned(Timestamp dateFirstAssigned) {
		this.dateFirstAssigned = dateFirstAssigned;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String getParentCategoryName() {
		return parentCategoryName;
	}
	public void setParentCategoryName(String parentCategoryName) {
		this.parentCategoryName = parentCategoryName;
	}
	public String getUnitName() {
		return unitName;
	}
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}
	public String getParentUnitName() {
		return parentUnitName;
	}
	public void setParentUnitName(String parentUnitName) {
		this.parentUnitName = parentUnitName;
	}
	/**
	 * requiredWo and bypassRequiredWo are two separate Integers; no getter here combines them, and
	 * each returns only its own field.
	 */
	public Integer getRequiredWo() {
		return requiredWo;
	}
	public void setRequiredWo(Integer requiredWo) {
		this.requiredWo = requiredWo;
	}
	public Integer getBypassRequiredWo() {
		return bypassRequiredWo;
	}
	public void setBypassRequiredWo(Integer bypassRequiredWo) {
		this.bypassRequiredWo = bypassRequiredWo;
	}
	public String getAddress2() {
		return address2;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	public Timestamp getDateFirstResponse() {
		return dateFirstResponse;
	}
	public void setDateFirstResponse(Timestamp dateFirstResponse) {
		this.dateFirstResponse = dateFirstResponse;
	}
	/**
	 * This value is only what was stored. It is not computed from dateCreated and
	 * dateFirstResponse, so changing either timestamp leaves it as it was.
	 */
	public Integer getFirstResponseMinutes() {
		return firstResponseMinutes;
	}
	public void setFirstResponseMinutes(Integer firstResponseMinutes) {
		this.firstResponseMinutes = firstResponseMinutes;
	}
	/**
	 * This value is also stored, not derived, so it stays the same when dateClosed or
	 * dateFirstResponse changes.
	 */
	public Integer getPeriodClosedFrFirstResponseMinutes() {
		return periodClosedFrFirstResponseMinutes;
	}
	public void setPeriodClosedFrFirstResponseMinutes(
			Integer periodClosedFrFirstResponseMinutes) {
		this.periodClosedFrFirstResponseMinutes = periodClosedFrFirstResponseMinutes;
	}
	/**
	 * This flag changes only through setIsClosedAndKpiCalculated; setting kpiCalcDate or
	 * isKpiAchieved does not update it.
	 */
	public Integer getIsClosedAndKpiCalculated() {
		return isClosedAndKpiCalculated;
	}
	public void setIsClosedAndKpiCalculated(Integer isClosedAndKpiCalculated) {
		this.isClosedAndKpiCalculated = isClosedAndKpiCalculated;
	}

}
