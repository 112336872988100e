/*
 * Mutable data holder extending BaseResponse: card number, password and description, plus int
 * fields for balance, allowTimeLength, pointsCount and pointsBalance, each with a plain setter.
 * Getters return fields exactly as stored, with no validation or conversion.
 */
package com.vallevex.wifione.model;

/**
 * Card fields plus the inherited statusCode. Strings stay null and ints stay 0 until set, so an
 * unset value cannot be told from a real zero.
 */
public final class CardInfo extends BaseResponse {
    private String description;
    private String cardNo;
    private String cardPassword;
    private int balance;
    private int allowTimeLength;
    private int pointsCount;
    private int pointsBalance;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardPassword() {
        return cardPassword;
    }

    public void setCardPassword(String cardPassword) {
        this.cardPassword = cardPassword;
    }

    public int getAllowTimeLength() {
        return allowTimeLength;
    }

    public void setAllowTimeLength(int allowTimeLength) {
        this.allowTimeLength = allowTimeLength;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setPointsCount(int pointsCount) {
        this.pointsCount = pointsCount;
    }

    public int getPointsCount() {
        return pointsCount;
    }

    public void setPointsBalance(int pointsBalance) {
        this.pointsBalance = pointsBalance;
    }

    public int getPointsBalance() {
        return pointsBalance;
    }
}
