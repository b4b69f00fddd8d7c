/*
 * Holds one gateway payment in two halves. The app sets the request values: order, method,
 * description, amount, currency, customer and bill details. The result values read from the
 * gateway's response (transaction id, status, bank, auth code, hashes, tokens) have getters only.
 * Every field is a reference type, so anything absent stays null.
 */
package com.ralmevex.selfservice.ds;

import java.math.BigDecimal;

/**
 * One payment to the eGHL gateway. The fields carry the gateway's capitalised key names, so Gson
 * reads the gateway's raw response straight into them; setters assign them without "this".
 */
public class DsWaterPayment {
    private String PaymentID;
    private String OrderNumber;
    private String PymtMethod;
    /**
     * ServiceID has no setter, so only a reflective reader such as Gson can fill it.
     */
    private String ServiceID;
    private String PaymentDesc;
    /**
     * BigDecimal keeps the amount exact, e.g. 10.50 keeps both decimals instead of becoming a
     * nearby binary fraction.
     */
    private BigDecimal Amount;
    private String CurrencyCode;
    private String HashValue;
    private String HashValue2;
    private String TxnID;
    private String IssuingBank;
    private Integer TxnStatus;
    private String AuthCode;
    private String TxnMessage;
    /**
     * Param6 and Param7 are getter-only, so their values come only from the parsed response.
     */
    private String Param6;
    private String Param7;
    private String Token;
    private String TokenType;
    private String CustUsername;
    private String CustName;
    private String CustEmail;
    private String CustPhone;
    /**
     * The field is spelled CustIP while its accessors use CustIp, so a reader mapping by field
     * name expects the key CustIP.
     */
    private String CustIP;
    private String AccountNo;
    private String BillNo;
    private String Remarks;

    /**
     * Lets a reader build an empty instance, with every field null, before filling it.
     */
    public DsWaterPayment() {
    }

    public String getPaymentID() {
        return PaymentID;
    }

    public void setPaymentID(String paymentID) {
        PaymentID = paymentID;
    }

    public String getOrderNumber() {
        return OrderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        OrderNumber = orderNumber;
    }

    public String getPymtMethod() {
        return PymtMethod;
    }

    public void setPymtMethod(String pymtMethod) {
        PymtMethod = pymtMethod;
    }

    public String getServiceID() {
        return ServiceID;
    }

    public String getPaymentDesc() {
        return PaymentDesc;
    }

    public void setPaymentDesc(String paymentDesc) {
        PaymentDesc = paymentDesc;
    }

    public BigDecimal getAmount() {
        return Amount;
    }

    /**
     * The reference is stored as given; BigDecimal is immutable, so the stored amount cannot
     * change afterwards.
     */
    public void setAmount(BigDecimal amount) {
        Amount = amount;
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        CurrencyCode = currencyCode;
    }

    public String getHashValue() {
        return HashValue;
    }

    public String getHashValue2() {
        return HashValue2;
    }

    public String getTxnID() {
        return TxnID;
    }

    public String getIssuingBank() {
        return IssuingBank;
    }

    /**
     * Boxed, so it is null when the raw response has no TxnStatus.
     */
    public Integer getTxnStatus() {
        return TxnStatus;
    }

    public String getAuthCode() {
        return AuthCode;
    }

    public String getTxnMessage() {
        return TxnMessage;
    }

    public String getParam6() {
        return Param6;
    }

    public String getParam7() {
        return Param7;
    }

    public String getToken() {
        return Token;
    }

    public String getTokenType() {
        return TokenType;
    }

    public String getCustUsername() {
        return CustUsername;
    }

    public void setCustUsername(String custUsername) {
        CustUsername = custUsername;
    }

    public String getCustName() {
        return CustName;
    }

    public void setCustName(String custName) {
        CustName = custName;
    }

    public String getCustEmail() {
        return CustEmail;
    }

    public void setCustEmail(String custEmail) {
        CustEmail = custEmail;
    }

    public String getCustPhone() {
        return CustPhone;
    }

    public void setCustPhone(String custPhone) {
        CustPhone = custPhone;
    }

    /**
     * Named getCustIp, not getCustIP, although the field keeps the capitalised spelling.
     */
    public String getCustIp() {
        return CustIP;
    }

    public void setCustIp(String custIp) {
        CustIP = custIp;
    }

    public String getAccountNo() {
        return AccountNo;
    }

    public void setAccountNo(String accountNo) {
        AccountNo = accountNo;
    }

    public String getBillNo() {
        return BillNo;
    }

    public void setBillNo(String billNo) {
        BillNo = billNo;
    }

    public String getRemarks() {
        return Remarks;
    }

    public void setRemarks(String remarks) {
        Remarks = remarks;
    }
}
