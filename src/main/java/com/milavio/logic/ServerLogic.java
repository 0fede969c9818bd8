/*
 * Turns a server JSON error response into a SimplerError. A known error code maps to a string
 * resource; otherwise the server's own message text is used, and if there is neither, a generic
 * connection-failure resource is used. The class is a lazily created singleton that killLogic
 * clears.
 */
package com.milavio.logic;

import com.milavio.R;
import com.milavio.data.SimplerError;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerLogic extends BaseLogic {

    private static ServerLogic instance;

    private ServerLogic() {}

    /**
     * Returns -1 for any code not listed, including 1007, 1008 and the -1 default from
     * createSimplerError.
     */
    private int getErrorMessageResId(int errorCode) {
        switch (errorCode) {
            case 1001:
                return R.string.Email_address_already_exist;
            case 1002:
                return R.string.No_matching_user_found;
            case 1003:
                return R.string.The_email_or_password_is_incorrect;
            case 1004:
                return R.string.No_email_address_found;
            case 1005:
                return R.string.No_valid_authentication_token;
            case 1006:
                return R.string.No_such_group;
            case 1009:
                return R.string.Group_is_not_updated_Please_return_to_your_groups_screen_to_update_your_group;
            default:
                return -1;
        }
    }

    public static ServerLogic getInstance() {
        // Singleton Style
        if (instance == null) {
            instance = new ServerLogic();
        }

        return instance;
    }

    public SimplerError createSimplerError(JSONObject responseObject) {
        SimplerError simplerError;

        try {
            int mErrorCode = -1;
            // isNull is true both for a missing key and for a JSON null, so either case leaves the
            // code at -1.
            if (!responseObject.isNull("error_code")) {
                mErrorCode = responseObject.getInt("error_code");
            }

            String errorMessage = null;
            if (!responseObject.isNull("error")) {
                errorMessage = responseObject.getString("error");
            }

            int mErrorStringRes = getErrorMessageResId(mErrorCode);
            // Example: {"error_code":1003} gives its resource; {"error_code":2000,"error":"x"}
            // gives the text x; an empty or missing message gives the generic resource.
            if (mErrorStringRes > -1) {
                simplerError = new SimplerError(mErrorCode, mErrorStringRes);
            } else if (errorMessage != null && !errorMessage.isEmpty()) {
                simplerError = new SimplerError(errorMessage);
            } else {
                simplerError = new SimplerError(-1, R.string.Failed_to_connect_to_server);
            }
        } catch (JSONException e) {
            // Reached when getInt cannot convert the value, for example an error_code of "abc";
            // this also falls back to the generic resource.
            e.printStackTrace();
            simplerError = new SimplerError(-1, R.string.Failed_to_connect_to_server);
        }

        return simplerError;
    }

    @Override
    public void killLogic() {
        instance = null;
    }
}
