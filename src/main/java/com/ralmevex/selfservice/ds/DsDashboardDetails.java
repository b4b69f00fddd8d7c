/*
 * Gathers what a dashboard shows for one account. It holds user, account and ownership; flags for
 * viewing the current bill and paying; the bill and payment lists; amount due and address; details
 * of the last bill and the last payment; and the saved cards. Collections and flags start with
 * safe defaults, while the last-bill and last-payment fields start null. Callers fill it through
 * setters and read it back.
 */
package com.ralmevex.selfservice.ds;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DsDashboardDetails {
    private Integer userId;
    private String accNo;
    private String ownership;
    /**
     * Both flags start false rather than null. They are Boolean wrappers, though, so a setter can
     * still store null, and unboxing that in a condition throws.
     */
    private Boolean canViewCurrentBill = false;
    private Boolean canPay = false;
    /**
     * Starts as an empty list so callers can iterate without a null check. getBillDetails returns
     * this live list, so adding to the result changes this object.
     */
    private List<DsBillInfo> billDetails = new ArrayList<>();
    /**
     * Starts at BigDecimal.ZERO, so an account with no amount set reports zero due rather than
     * null.
     */
    private BigDecimal amountDue = BigDecimal.ZERO;
    /**
     * Defaults to an empty string rather than null, so showing it before it is set prints nothing
     * instead of failing.
     */
    private String address = "";
    /**
     * lastBill is a java.util.Date, while lastSuccessPayment further down is a java.sql.Timestamp,
     * a Date subclass that also keeps nanoseconds.
     */
    private Date lastBill;
    private List<DsPaymentInfo> paymentDetails = new ArrayList<>();
    /**
     * The last-charge, arrears and payable amounts have no default and stay null until set, unlike
     * amountDue.
     */
    private BigDecimal lastCurrentCharge;
    private BigDecimal lastArrears;
    private BigDecimal lastPayable;
    private String accCustomerName;
    private String lastPaymentMethod;
    private String lastTokenType;
    private String lastTokenUsed;
    private Timestamp lastSuccessPayment;
    /**
     * Starts empty like the other lists; getCardInfo hands out this same list instance.
     */
    private List<DsCardInfo> cardInfo = new ArrayList<>();

    public DsDashboardDetails() {
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getOwnership() {
        return ownership;
    }

    public void setOwnership(String ownership) {
        this.ownership = ownership;
    }

    public Boolean getCanViewCurrentBill() {
        return canViewCurrentBill;
    }

    public void setCanViewCurrentBill(Boolean canViewCurrentBill) {
        this.canViewCurrentBill = canViewCurrentBill;
    }

    public Boolean getCanPay() {
        return canPay;
    }

    public void setCanPay(Boolean canPay) {
        this.canPay = canPay;
    }

    public List<DsBillInfo> getBillDetails() {
        return billDetails;
    }

    /**
     * Replaces the list reference, so later edits to the caller's list show here too. A null
     * argument undoes the empty-list default, and iterating the getter's result would then throw.
     */
    public void setBillDetails(List<DsBillInfo> billDetails) {
        this.billDetails = billDetails;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(BigDecimal amountDue) {
        this.amountDue = amountDue;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getLastBill() {
        return lastBill;
    }

    public void setLastBill(Date lastBill) {
        this.lastBill = lastBill;
    }

    public List<DsPaymentInfo> getPaymentDetails() {
        return paymentDetails;
    }

    /**
     * Same as setBillDetails: the payment list is shared by reference, and null is accepted.
     */
    public void setPaymentDetails(List<DsPaymentInfo> paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public BigDecimal getLastCurrentCharge() {
        return lastCurrentCharge;
    }

    public void setLastCurrentCharge(BigDecimal lastCurrentCharge) {
        this.lastCurrentCharge = lastCurrentCharge;
    }

    public BigDecimal getLastArrears() {
        return lastArrears;
    }

    public void setLastArrears(BigDecimal lastArrears) {
        this.lastArrears = lastArrears;
    }

    public BigDecimal getLastPayable() {
        return lastPayable;
    }

    public void setLastPayable(BigDecimal lastPayable) {
        this.lastPayable = lastPayable;
    }

    public String getAccCustomerName() {
        return accCustomerName;
    }

    public void setAccCustomerName(String accCustomerName) {
        this.accCustomerName = accCustomerName;
    }

    public String getLastPaymentMethod() {
        return lastPaymentMethod;
    }

    public void setLastPaymentMethod(String lastPaymentMethod) {
        this.lastPaymentMethod = lastPaymentMethod;
    }

    public String getLastTokenType() {
        return lastTokenType;
    }

    public void setLastTokenType(String lastTokenType) {
        this.lastTokenType = lastTokenType;
    }

    public String getLastTokenUsed() {
        return lastTokenUsed;
    }

    public void setLastTokenUsed(String lastTokenUsed) {
        this.lastTokenUsed = lastTokenUsed;
    }

    /**
     * Returns the stored Timestamp itself, which is mutable, so editing the result changes this
     * object.
     */
    public Timestamp getLastSuccessPayment() {
        return lastSuccessPayment;
    }

    public void setLastSuccessPayment(Timestamp lastSuccessPayment) {
        this.lastSuccessPayment = lastSuccessPayment;
    }

    public List<DsCardInfo> getCardInfo() {
        return cardInfo;
    }

    /**
     * Stores the caller's list by reference, and null is accepted, which ends the empty-list
     * guarantee for getCardInfo.
     */
    public void setCardInfo(List<DsCardInfo> cardInfo) {
        this.cardInfo = cardInfo;
    }
}
