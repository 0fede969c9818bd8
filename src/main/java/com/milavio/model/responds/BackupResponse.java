/*
 * Holds the server's reply to a backup request: a result code, an error message and an exception
 * message read from their JSON keys. It also holds a transaction id that the constructor never
 * sets; setTransactionId fills it in afterwards.
 */
package com.milavio.model.responds;

import com.google.gson.annotations.SerializedName;
import com.milavio.utils.StringsUtils;

public class BackupResponse {
    // transaction id
    String transactionId = null;

    // result code returned by the server
    @SerializedName("result_code")
    int resultCode;

    // error message returned by the server
    @SerializedName("error_message")
    String errorMessage;

    // exception message, if occurred
    @SerializedName("exception_message")
    String exceptionMessage;

    public BackupResponse(int resultCode, String errorMessage, String exceptionMassage) {
        this.resultCode = resultCode;
        this.errorMessage = errorMessage;
        this.exceptionMessage = exceptionMassage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getExceptionMassage() {
        return exceptionMessage;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        // Null or empty messages print as empty quotes rather than "null"; the transaction id is
        // left out of the text.
        return "BackupResponse{" +
                "resultCode=" + resultCode +
                ", errorMessage='" + (StringsUtils.isNullOrEmpty(errorMessage) ? "" : errorMessage) + '\'' +
                ", exceptionMassage='" + (StringsUtils.isNullOrEmpty(exceptionMessage) ? "" : exceptionMessage) + '\'' +
                '}';
    }
}
