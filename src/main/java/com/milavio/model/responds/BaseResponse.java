package com.milavio.model.responds;

import com.google.gson.annotations.SerializedName;

/**
 * Base JSON response from the server
 * result_code: any result code from the server
 * error_message: error message returned from the server in case of an error
 */
public class BaseResponse {
    @SerializedName("result_code")
    int resultCode;
    @SerializedName("error_message")
    String errorMessage;

    /**
     * Gson fills these fields from JSON; this constructor serves responses built in code.
     */
    public BaseResponse(int resultCode, String errorMessage) {
        this.resultCode = resultCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Returns error_message as received, possibly null.
     */
    public String getMessage() {
        return errorMessage;
    }

    public int getResultCode() {
       return resultCode;
    }
}
