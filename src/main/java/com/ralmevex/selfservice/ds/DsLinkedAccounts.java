/*
 * Groups a user id with that user's account list and an existence flag. The class is
 * package-private, so only ds classes can use it, and all three fields stay null until set.
 */
package com.ralmevex.selfservice.ds;

import java.util.List;

class DsLinkedAccounts {
    private Integer userId;
    private List<DsAccountInfo> accountList;
    private Boolean isExist;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public List<DsAccountInfo> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<DsAccountInfo> accountList) {
        this.accountList = accountList;
    }

    public Boolean getIsExist() {
        return isExist;
    }

    public void setIsExist(Boolean isExist) {
        this.isExist = isExist;
    }
}
