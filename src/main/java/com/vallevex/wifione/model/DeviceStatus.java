package com.vallevex.wifione.model;

/**
 * isSuccess() from BaseResponse holds only for statusCode 200. Any field never set reads as 0.
 */
public final class DeviceStatus extends BaseResponse {
    private int frequency;
    private int channel;
    private int speed;
    private int quality;
    private int signal;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }
}
