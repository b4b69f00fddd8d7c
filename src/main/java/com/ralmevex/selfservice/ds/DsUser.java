/*
 * Plain bean of one user's ids, tokens, verification flag and contact details, with a getter and a
 * setter for each of its eleven fields.
 */
package com.ralmevex.selfservice.ds;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The signed-in (or public) user: the Room entity of table `User` and the Gson bean of the server's
 * "profile". A null userId marks a public (guest) user.
 */
@Entity(tableName = "User")
public class DsUser {
    /**
     * Initialised so a new object never holds null here, matching the TEXT NOT NULL key column.
     */
    @PrimaryKey
    @NonNull
    private String userUid = "";
    /**
     * Boxed so a missing id stays null; the INTEGER column allows NULL, and callers must
     * null-check before unboxing.
     */
    private Integer userId;
    private String userName;
    private String userToken;
    private String publicToken;
    private String verificationCode;
    /**
     * Stored in an INTEGER column as 0 or 1, or as NULL when unset, so getVerified can return
     * null.
     */
    private Boolean isVerified;
    private String name;
    private String phone;
    private String icno;
    private String email;

    public String getUserUid() {
        return userUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public void setPublicToken(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Returns the boxed flag as is; unboxing it into a boolean throws when it was never set.
     */
    public Boolean getVerified() {
        return isVerified;
    }

    public void setVerified(Boolean verified) {
        this.isVerified = verified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getIcno() {
        return icno;
    }

    public void setIcno(String icno) {
        this.icno = icno;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
