/*
 * Status reply that adds five counters to BaseResponse: heartbeat minutes, points count, beans per
 * minute, bean limit and points balance. All are ints that stay 0 until set. The status code and
 * isSuccess come from BaseResponse, so a caller can check success before reading the counters.
 */
package com.vallevex.wifione.model;

public final class DeviceStatus extends BaseResponse {
    private int heartMinutes;
    private int pointsCount;
    private int beansPerMinute;
    private int beanLimit;
    private int pointsBalance;

    public int getPointsCount() {
        return pointsCount;
    }

    public void setPointsCount(int pointsCount) {
        this.pointsCount = pointsCount;
    }

    public void setPointsBalance(int pointsBalance) {
        this.pointsBalance = pointsBalance;
    }

    public int getHeartMinutes() {
        return heartMinutes;
    }

    public void setHeartMinutes(int heartMinutes) {
        this.heartMinutes = heartMinutes;
    }

    public int getBeansPerMinute() {
        return beansPerMinute;
    }

    public void setBeansPerMinute(int beansPerMinute) {
        this.beansPerMinute = beansPerMinute;
    }

    public int getBeanLimit() {
        return beanLimit;
    }

    public void setBeanLimit(int beanLimit) {
        this.beanLimit = beanLimit;
    }
}
