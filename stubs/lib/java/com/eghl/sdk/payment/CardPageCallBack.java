// Stand-in for the eGHL SDK's card page callback interface (com.eghl.sdk.payment.CardPageCallBack).
package com.eghl.sdk.payment;

public interface CardPageCallBack {

    void onFetchSOPTokenSuccess(String SOP_Token, String TokenType, String PaymentID);

    void onFetchSOPTokenError(String errMsg);

    void onFetchCardInfoSuccess();

    void onFetchCardInfoError(String errMsg);
}
