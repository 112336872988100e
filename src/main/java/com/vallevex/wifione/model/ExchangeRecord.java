package com.vallevex.wifione.model;

import java.util.List;

/**
 * A page of Activity2 entries with a total. entries is null until setEntries, which keeps the
 * caller's list reference rather than a copy.
 */
public final class ExchangeRecord {
    private int type;
    private String title;
    private int total;
    private List<Activity2> entries;
    private String content;
    private int page;

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Activity2> getEntries() {
        return entries;
    }

    public void setEntries(List<Activity2> entries) {
        this.entries = entries;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
