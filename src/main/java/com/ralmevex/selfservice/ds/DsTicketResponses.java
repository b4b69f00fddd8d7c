/*
 * Holds one response entry as a mutable bean with a responseId, a ticketId and a ticketGroupId.
 * The class declares no constructor, so the default one leaves every field null. Each setter
 * stores its argument unchanged, with no checks.
 */
package com.ralmevex.selfservice.ds;

import java.sql.Timestamp;

public class DsTicketResponses {

	private Long responseId;
	private Long ticketId;
	/**
	 * response is public, so code can write the field directly and bypass setResponse. Both routes
	 * change the same value, and getResponse returns whichever write came last.
	 */
	public String response;
	private Integer responderId;
	/**
	 * responseDate and responseDateEnd are set independently; nothing here checks that the end
	 * comes after the start.
	 */
	private Timestamp responseDate;
	private Timestamp responseDateEnd;
	private Timestamp rTimestamp;
	private Timestamp cTimetamp;
	private Integer sortOrder;
	private Integer responseType;
	/**
	 * username is public like response, while usernamePublic below is private and can only be
	 * reached through its accessors.
	 */
	public String username;
	
	private String responseRemarks;
	private Integer responseSubType;
	private String usernamePublic;
	private Integer unitId;
	private Integer statusId;
	private String responseUserFullName;
	
	private Long ticketGroupId;
	
	public Long getTicketGroupId() {
		return ticketGroupId;
	}
	public void setTicketGroupId(Long ticketGroupId) {
		this.ticketGroupId = ticketGroupId;
	}
	public String getResponseUserFullName() {
		return responseUserFullName;
	}
	public void setResponseUserFullName(String responseUserFullName) {
		this.responseUserFullName = responseUserFullName;
	}
	public Integer getStatusId() {
		return statusId;
	}
	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}
	public Long getResponseId() {
		return responseId;
	}
	public void setResponseId(Long responseId) {
		this.responseId = responseId;
	}
	/**
	 * This is a Long, the same type as DsTicket's ticketId, so the two can be matched with equals;
	 * == compares object identity.
	 */
	public Long getTicketId() {
		return ticketId;
	}
	public void setTicketId(Long ticketId) {
		this.ticketId = ticketId;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public Integer getResponderId() {
		return responderId;
	}
	public void setResponderId(Integer responderId) {
		this.responderId = responderId;
	}
	public Timestamp getResponseDate() {
		return responseDate;
	}
	public void setResponseDate(Timestamp responseDate) {
		this.responseDate = responseDate;
	}
	public Timestamp getResponseDateEnd() {
		return responseDateEnd;
	}
	public void setResponseDateEnd(Timestamp responseDateEnd) {
		this.responseDateEnd = responseDateEnd;
	}
	/**
	 * Returns the stored Timestamp object itself, so a caller that calls setTime on it changes
	 * this response as well.
	 */
	public Timestamp getrTimestamp() {
		return rTimestamp;
	}
	public void setrTimestamp(Timestamp rTimestamp) {
		this.rTimestamp = rTimestamp;
	}
	public Timestamp getcTimetamp() {
		return cTimetamp;
	}
	public void setcTimetamp(Timestamp cTimetamp) {
		this.cTimetamp = cTimetamp;
	}
	public Integer getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}
	public Integer getResponseType() {
		return responseType;
	}
	public void setResponseType(Integer responseType) {
		this.responseType = responseType;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getResponseRemarks() {
		return responseRemarks;
	}
	public void setResponseRemarks(String responseRemarks) {
		this.responseRemarks = responseRemarks;
	}
	public Integer getResponseSubType() {
		return responseSubType;
	}
	public void setResponseSubType(Integer responseSubType) {
		this.responseSubType = responseSubType;
	}
	public Integer getUnitId() {
		return unitId;
	}
	public void setUnitId(Integer unitId) {
		this.unitId = unitId;
	}
	public String getUsernamePublic() {
		return usernamePublic;
	}
	public void setUsernamePublic(String usernamePublic) {
		this.usernamePublic = usernamePublic;
	}
	
}
