/*
 * Holds one saved payment card for a user: its masked number, token value and type, card type,
 * expiry and a selected flag. The selected flag has two pairs of accessors,
 * getIsSelected/setIsSelected and isSelected/setSelected. Both pairs read and write the same
 * field, so either pair sees a change made through the other.
 */
package com.ralmevex.selfservice.ds;

public class DsCardInfo {
    private Integer UserId;
    private String CardNoMask;
    private String TokenValue;
    private String TokenType;
    /**
     * Primitive boolean, so a new card starts unselected.
     */
    private boolean isSelected;
    private String  CardType;
    private String  CardExp;

    public Integer getUserId() {
        return UserId;
    }

    public void setUserId(Integer userId) {
        UserId = userId;
    }

    public String getCardNoMask() {
        return CardNoMask;
    }

    public void setCardNoMask(String cardNoMask) {
        CardNoMask = cardNoMask;
    }

    public String getTokenValue() {
        return TokenValue;
    }

    public void setTokenValue(String tokenValue) {
        TokenValue = tokenValue;
    }

    public String getTokenType() {
        return TokenType;
    }

    public void setTokenType(String tokenType) {
        TokenType = tokenType;
    }

    /**
     * Same field as isSelected(); kept as a second getter name.
     */
    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean selected) {
        this.isSelected = selected;
    }

    public String getCardType() {
        return CardType;
    }

    public void setCardType(String cardType) {
        CardType = cardType;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getCardExp() {
        return CardExp;
    }

    public void setCardExp(String cardExp) {
        CardExp = cardExp;
    }
}
