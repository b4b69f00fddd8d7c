/*
 * Holds one account's details as plain mutable fields with getters and setters. These are its
 * number, ownership, EB flag, status, nickname, address and applicant IC, plus two flags for
 * whether EB registration or cancellation is allowed. Nothing is validated or derived; each value
 * is stored and returned exactly as given.
 */
package com.ralmevex.selfservice.ds;

public class DsAccountInfo {
    private String  accountNo;
    private String  ownership;
    /**
     * Kept as a String rather than a boolean, so its values are whatever the caller stores; the
     * class does not interpret them.
     */
    private String  isEB;
    private String  accountStatus;
    private String  accNickname;
    private String  address;
    private String  ebApplicantIC;
    /**
     * Primitive booleans default to false, so an account built by either constructor allows
     * neither registration nor cancellation until a setter says otherwise.
     */
    private boolean  canRegisterEB;
    private boolean  canCancelEB;

    /**
     * Leaves every String field null and both flags false.
     */
    public DsAccountInfo() {
    }
    /**
     * Sets only these five fields; address and ebApplicantIC stay null, and both flags stay false.
     */
    public DsAccountInfo(String accountNo, String ownership, String isEB, String accountStatus, String accNickname) {
        this.accountNo = accountNo;
        this.ownership = ownership;
        this.isEB = isEB;
        this.accountStatus = accountStatus;
        this.accNickname = accNickname;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getOwnership() {
        return ownership;
    }

    public void setOwnership(String ownership) {
        this.ownership = ownership;
    }

    /**
     * Package-private, unlike its public setter, so only classes in the ds package can read the EB
     * flag back.
     */
    String getIsEB() {
        return isEB;
    }

    public void setIsEB(String isEB) {
        this.isEB = isEB;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getAccNickname() {
        return accNickname;
    }

    public void setAccNickname(String accNickname) {
        this.accNickname = accNickname;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEbApplicantIC() {
        return ebApplicantIC;
    }

    public void setEbApplicantIC(String ebApplicantIC) {
        this.ebApplicantIC = ebApplicantIC;
    }

    public boolean isCanRegisterEB() {
        return canRegisterEB;
    }

    public void setCanRegisterEB(boolean canRegisterEB) {
        this.canRegisterEB = canRegisterEB;
    }

    public boolean isCanCancelEB() {
        return canCancelEB;
    }

    public void setCanCancelEB(boolean canCancelEB) {
        this.canCancelEB = canCancelEB;
    }
}
