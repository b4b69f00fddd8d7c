package com.ralmevex.selfservice.ds;

/**
 * An account row that can be checked in a selection list. It copies every field of the account
 * it is made from, so it can stand in for that account once picked.
 */
public class SelectableAccount extends DsAccountInfo {
    private boolean isSelected;

    public SelectableAccount(DsAccountInfo acc, boolean isSelected) {
        super(acc.getAccountNo(), acc.getOwnership(), acc.getIsEB(), acc.getAccountStatus(), acc.getAccNickname());
        setAddress(acc.getAddress());
        setEbApplicantIC(acc.getEbApplicantIC());
        setCanRegisterEB(acc.isCanRegisterEB());
        setCanCancelEB(acc.isCanCancelEB());
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
