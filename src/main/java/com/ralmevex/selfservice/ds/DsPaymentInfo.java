/*
 * Read-only record of one payment; with no setters or constructor arguments, its fields are filled
 * only by reflection, as when parsed from JSON.
 */
package com.ralmevex.selfservice.ds;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One payment made on an account, as listed in dashboardDetail.paymentDetails.
 */
public class DsPaymentInfo {
    private Date paidDate;
    private String receiptNo;
    private String paidCounter;
    /**
     * BigDecimal keeps the amount exact: 12.30 stays 12.30, with no binary rounding.
     */
    private BigDecimal amountPaid;

    public Date getPaidDate() {
        return paidDate;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public String getPaidCounter() {
        return paidCounter;
    }

    public BigDecimal getAmountPaid() {
        return amountPaid;
    }
}
