package com.vallevex.wifione.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public final class AccountInfo implements Serializable {
    private int accountType;
    private String accountName;
    private int remainingDays;
    private int usedTraffic;
    private String balanceText;
    private int totalTraffic;
    /**
     * Boxed Long, so getStartTime and getEndTime return null until set; unboxing that into a long
     * throws.
     */
    private Long startTime;
    private int status;
    private String expireDate;
    private Long endTime;
    private List<UsageStat> products;

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setRemainingDays(int remainingDays) {
        this.remainingDays = remainingDays;
    }

    public int getUsedTraffic() {
        return usedTraffic;
    }

    public void setUsedTraffic(int usedTraffic) {
        this.usedTraffic = usedTraffic;
    }

    public int getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(int totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    /**
     * Truncates balanceText toward zero at 3 decimals before narrowing to float. For example,
     * "12.3456" gives 12.345 and "-1.2349" gives -1.234. Throws if balanceText is null or not a
     * decimal number.
     */
    public float getBalance() {
        final BigDecimal bigDecimal = new BigDecimal(balanceText);
        return bigDecimal.setScale(3, BigDecimal.ROUND_DOWN).floatValue();
    }

    public void setBalanceText(String balanceText) {
        this.balanceText = balanceText;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<UsageStat> getProducts() {
        return products;
    }

    public void setProducts(List<UsageStat> products) {
        this.products = products;
    }
}
