/*
 * Carries a result code and the token that arrives under the authentication_token key, which is
 * exposed as jwt.
 */
package com.milavio.model.responds;

import com.google.gson.annotations.SerializedName;

public class FccRespond {
    @SerializedName("result_code")
    int resultCode;
    @SerializedName("authentication_token")
    String jwt;

    public FccRespond(int resultCode, String jwt) {
        this.resultCode = resultCode;
        this.jwt = jwt;
    }

    public String getJwt() {
        return jwt;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        // The token is printed as is, next to the result code.
        return "FccRespond{" +
                "resultCode=" + resultCode +
                ", jwt='" + jwt + '\'' +
                '}';
    }
}
