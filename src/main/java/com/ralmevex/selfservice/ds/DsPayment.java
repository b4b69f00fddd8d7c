package com.ralmevex.selfservice.ds;

import java.sql.Timestamp;

/**
 * Mutable holder for one payment record. Every field starts null and no setter checks or converts
 * its input, so every getter may return null.
 */
public class DsPayment {
	
	private String refNo = null;
	/**
	 * The amount is kept as text, so no rounding or numeric parsing happens here; any comparison
	 * or arithmetic is the caller's job.
	 */
	private String amount = null;
	private String currency = null;
	private String paymentId = null;
	private String prodDesc = null;
	private String userName = null;
	private String userEmail = null;
	private String userContact = null;
	private String remarks = null;
	private String status = null;
	private String transId = null;
	private String authCode = null;
	private String errDesc = null;
	private String dtsStatus = null;
	/**
	 * The response and dtDts times are Timestamp objects, while the request time below is plain
	 * text; nothing here converts one kind into the other.
	 */
	private Timestamp dtRes = null;
	private Timestamp dtDts = null;
	private String dtReq = null;
	private String userId = null;
	
	/**
	 * Leaves every field null.
	 */
	public DsPayment () {
	}
	
	/**
	 * Sets only the reference number and the request time; every other field stays null until its
	 * setter is called.
	 */
	public DsPayment (String refNoIn, String dReqIn) {
		refNo = refNoIn;
		dtReq = dReqIn;
	}

	/**
	 * @return Returns the refNo.
	 */
	public String getRefNo() {
		return refNo;
	}
	/**
	 * @param refNoIn The refNo to set.
	 */
	public void setRefNo(String refNoIn) {
		this.refNo = refNoIn;
	}
	/**
	 * @return Returns the amount.
	 */
	public String getAmount() {
		return amount;
	}
	/**
	 * @param amountIn The amount to set.
	 */
	public void setAmount(String amountIn) {
		this.amount = amountIn;
	}
	/**
	 * @return Returns the currency.
	 */
	public String getCurrency() {
		return currency;
	}
	/**
	 * @param currencyIn The currency to set.
	 */
	public void setCurrency(String currencyIn) {
		this.currency = currencyIn;
	}
	/**
	 * @return Returns the paymentId.
	 */
	public String getPaymentId() {
		return paymentId;
	}
	/**
	 * @param paymentIdIn The paymentId to set.
	 */
	public void setPaymentId(String paymentIdIn) {
		this.paymentId = paymentIdIn;
	}
	/**
	 * @return Returns the prodDesc.
	 */
	public String getProdDesc() {
		return prodDesc;
	}
	/**
	 * @param prodDescIn The prodDesc to set.
	 */
	public void setProdDesc(String prodDescIn) {
		this.prodDesc = prodDescIn;
	}
	/**
	 * @return Returns the userName.
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param userNameIn The userName to set.
	 */
	public void setUserName(String userNameIn) {
		this.userName = userNameIn;
	}
	/**
	 * @return Returns the userEmail.
	 */
	public String getUserEmail() {
		return userEmail;
	}
	/**
	 * @param userEmailIn The userEmail to set.
	 */
	public void setUserEmail(String userEmailIn) {
		this.userEmail = userEmailIn;
	}
	/**
	 * @return Returns the userContact.
	 */
	public String getUserContact() {
		return userContact;
	}
	/**
	 * @param userContactIn The userContact to set.
	 */
	public void setUserContact(String userContactIn) {
		this.userContact = userContactIn;
	}
	/**
	 * @return Returns the remarks.
	 */
	public String getRemarks() {
		return remarks;
	}
	/**
	 * @param remarksIn The remarks to set.
	 */
	public void setRemarks(String remarksIn) {
		this.remarks = remarksIn;
	}
	/**
	 * @return Returns the status.
	 */
	public String getStatus() {
		return status;
	}
	/**
	 * @param statusIn The status to set.
	 */
	public void setStatus(String statusIn) {
		this.status = statusIn;
	}
	/**
	 * @return Returns the transId.
	 */
	public String getTransId() {
		return transId;
	}
	/**
	 * @param transIdIn The transId to set.
	 */
	public void setTransId(String transIdIn) {
		this.transId = transIdIn;
	}
	/**
	 * @return Returns the authCode.
	 */
	public String getAuthCode() {
		return authCode;
	}
	/**
	 * @param authCodeIn The authCode to set.
	 */
	public void setAuthCode(String authCodeIn) {
		this.authCode = authCodeIn;
	}
	/**
	 * @return Returns the errDesc.
	 */
	public String getErrDesc() {
		return errDesc;
	}
	/**
	 * @param errDescIn The errDesc to set.
	 */
	public void setErrDesc(String errDescIn) {
		this.errDesc = errDescIn;
	}
	/**
	 * @return Returns the dtsStatus.
	 */
	public String getDtsStatus() {
		return dtsStatus;
	}
	/**
	 * @param dtsStatusIn The dtsStatus to set.
	 */
	public void setDtsStatus(String dtsStatusIn) {
		this.dtsStatus = dtsStatusIn;
	}
	/**
	 * @return Returns the dtRes.
	 */
	public Timestamp getDtRes() {
		return dtRes;
	}
	/**
	 * @param dResIn The dtRes to set.
	 */
	public void setDtRes(Timestamp dResIn) {
		// Stores the given Timestamp object itself, not a copy, so later changes the caller makes
		// to that object show up here.
		this.dtRes = dResIn;
	}
	/**
	 * @return Returns the dtDts.
	 */
	public Timestamp getDtDts() {
		return dtDts;
	}
	/**
	 * @param dDtsIn The dtDts to set.
	 */
	public void setDtDts(Timestamp dDtsIn) {
		this.dtDts = dDtsIn;
	}
	/**
	 * @return Returns the dtReq.
	 */
	public String getDtReq() {
		return dtReq;
	}
	/**
	 * @param dReq The dtReq to set.
	 */
	public void setDtReq(String dReq) {
		this.dtReq = dReq;
	}
	/**
	 * @return Returns the userId.
	 */
	public String getUserId() {
		return userId;
	}
	/**
	 * @param userId The userId to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
