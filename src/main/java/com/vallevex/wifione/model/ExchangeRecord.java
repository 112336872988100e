package com.vallevex.wifione.model;

import java.util.List;

/**
 * A page of Discovery entries with a total. entries is null until setEntries, which keeps the
 * caller's list reference rather than a copy.
 */
public final class ExchangeRecord {
    private int result;
    private String description;
    private int total;
    private List<Discovery> entries;
    private String phone;
    private int points;

    public void setResult(int result) {
        this.result = result;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Discovery> getEntries() {
        return entries;
    }

    public void setEntries(List<Discovery> entries) {
        this.entries = entries;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
