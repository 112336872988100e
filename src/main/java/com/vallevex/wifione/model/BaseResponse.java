/*
 * Base reply holding a status code; isSuccess is true only when the code equals 200, so the
 * default 0 counts as failure.
 */
package com.vallevex.wifione.model;

public class BaseResponse {
    private int statusCode;

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final boolean isSuccess() {
        return statusCode == 200;
    }
}
