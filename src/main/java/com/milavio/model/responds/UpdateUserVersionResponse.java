/*
 * Wraps the single success flag that a server reply carries under the success key; toString prints
 * only that flag.
 */
package com.milavio.model.responds;

import com.google.gson.annotations.SerializedName;

public class UpdateUserVersionResponse {
    @SerializedName("success")
    boolean success;

    public UpdateUserVersionResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "UpdateUserVersionResponse{" +
                "success=" + success +
                '}';
    }
}
