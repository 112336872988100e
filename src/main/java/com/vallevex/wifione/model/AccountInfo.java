/*
 * Serializable holder for an account reply: a result and description, point counts, a kpoints
 * value kept as text, sign-in and current dates, and a list of UsageStat entries. Every field is
 * stored and returned unchanged through its setter and getter, except kpoints, which getKpoints
 * parses on each call.
 */
package com.vallevex.wifione.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public final class AccountInfo implements Serializable {
    private int result;
    private String description;
    private int errorCode;
    private int points;
    /**
     * Stored as text and parsed only in getKpoints, so a malformed value is accepted by the setter
     * and fails only when read.
     */
    private String kpointsText;
    private int sumPoints;
    /**
     * Boxed Long, so getSigninDate and getCurrentDate return null until set; unboxing that into a long
     * throws.
     */
    private Long signinDate;
    private int currentSignbeanId;
    private String levelName;
    private Long currentDate;
    /**
     * Keeps the caller's list reference and stays null until setSignBeans; serializing this object
     * needs that list itself to be Serializable, as UsageStat is.
     */
    private List<UsageStat> signBeans;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getSumPoints() {
        return sumPoints;
    }

    public void setSumPoints(int sumPoints) {
        this.sumPoints = sumPoints;
    }

    /**
     * Truncates kpointsText toward zero at 3 decimals before narrowing to float. For example,
     * "12.3456" gives 12.345 and "-1.2349" gives -1.234. Throws if kpointsText is null or not a
     * decimal number.
     */
    public float getKpoints() {
        final BigDecimal bigDecimal = new BigDecimal(kpointsText);
        return bigDecimal.setScale(3, BigDecimal.ROUND_DOWN).floatValue();
    }

    public void setKpointsText(String kpointsText) {
        this.kpointsText = kpointsText;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public Long getSigninDate() {
        return signinDate;
    }

    public void setSigninDate(Long signinDate) {
        this.signinDate = signinDate;
    }

    public Long getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Long currentDate) {
        this.currentDate = currentDate;
    }

    public int getCurrentSignbeanId() {
        return currentSignbeanId;
    }

    public void setCurrentSignbeanId(int currentSignbeanId) {
        this.currentSignbeanId = currentSignbeanId;
    }

    public List<UsageStat> getSignBeans() {
        return signBeans;
    }

    public void setSignBeans(List<UsageStat> signBeans) {
        this.signBeans = signBeans;
    }
}
