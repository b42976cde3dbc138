// Stand-in for the Facebook Audience Network SDK: why an ad failed.
package com.facebook.ads;

public final class AdError {
    private final int errorCode;
    private final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Has no getErrorCode or getErrorMessage, unlike the SDK.
     */
    @Override
    public String toString() {
        return errorCode + " " + errorMessage;
    }
}
