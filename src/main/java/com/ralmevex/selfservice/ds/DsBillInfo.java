/*
 * Holds one bill's figures for an account: identifiers, bill date, consumption, the charge,
 * payable, arrears, rounding and adjustment amounts, plus type, meter, tariff and related codes.
 * Every amount is stored independently. The class does not add the parts up or check that the
 * payable amount matches them, so any such rule lives with whoever fills it.
 */
package com.ralmevex.selfservice.ds;

import java.math.BigDecimal;
import java.util.Date;

public class DsBillInfo {
    private String accNo;
    private String billNo;
    /**
     * Mutable Date returned by reference from getBillDate, so editing the returned object alters
     * this bill's date.
     */
    private Date billDate;
    /**
     * Integer wrapper, so consumption can be null when absent; unboxing it into an int arithmetic
     * expression without a check throws NullPointerException.
     */
    private Integer consumption;
    /**
     * Amounts are BigDecimal so decimal values stay exact. Compare them with compareTo, because
     * equals also compares scale and treats 1.0 and 1.00 as different.
     */
    private BigDecimal currentCharge;
    private BigDecimal payableAmount;
    private BigDecimal arrearsAmount;
    /**
     * Rounding and adjustment are kept as separate amounts, not folded into payableAmount; each
     * one is null until its setter is called.
     */
    private BigDecimal roundingAmount;
    private BigDecimal adjustmentAmount;
    private String billType;
    private String meterNo;
    private String pestCode;
    /**
     * Tariff and mrId are opaque strings here; the class neither parses them nor checks their
     * format.
     */
    private String tariff;
    private String mrId;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public Integer getConsumption() {
        return consumption;
    }

    public void setConsumption(Integer consumption) {
        this.consumption = consumption;
    }

    public BigDecimal getCurrentCharge() {
        return currentCharge;
    }

    public void setCurrentCharge(BigDecimal currentCharge) {
        this.currentCharge = currentCharge;
    }

    public BigDecimal getPayableAmount() {
        return payableAmount;
    }

    public void setPayableAmount(BigDecimal payableAmount) {
        this.payableAmount = payableAmount;
    }

    public BigDecimal getArrearsAmount() {
        return arrearsAmount;
    }

    public void setArrearsAmount(BigDecimal arrearsAmount) {
        this.arrearsAmount = arrearsAmount;
    }

    public BigDecimal getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(BigDecimal roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public BigDecimal getAdjustmentAmount() {
        return adjustmentAmount;
    }

    public void setAdjustmentAmount(BigDecimal adjustmentAmount) {
        this.adjustmentAmount = adjustmentAmount;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getMeterNo() {
        return meterNo;
    }

    public void setMeterNo(String meterNo) {
        this.meterNo = meterNo;
    }

    public String getPestCode() {
        return pestCode;
    }

    public void setPestCode(String pestCode) {
        this.pestCode = pestCode;
    }

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getMrId() {
        return mrId;
    }

    public void setMrId(String mrId) {
        this.mrId = mrId;
    }
}
