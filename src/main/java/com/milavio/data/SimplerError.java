/*
 * Carries an error for display. It holds either a numeric code with a string resource id, or a
 * ready user message, plus an optional developer message set later.
 */
package com.milavio.data;

import android.content.Context;

import com.milavio.R;

public class SimplerError {

    private int errorCode;
    private String developerErrorMessage;
    private int userMessageId;
    private String userMessage;

    public SimplerError(int errorCode, int userMessageId) {
        this.errorCode = errorCode;
        this.userMessageId = userMessageId;
        this.userMessage = null;
    }

    public SimplerError(String userMessage) {
        this.userMessage = userMessage;
        this.errorCode = -1;
        this.userMessageId = -1;
    }

    public String getDeveloperErrorMessage() {
        return developerErrorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Picks the message in order: the resource id when it is 0 or more, else a non-empty stored
     * message, else the failed-to-connect string. The message-only constructor sets the id to -1,
     * so its text wins there.
     */
    public String getUserMessage(Context context) {

        if(userMessageId > -1) {
            return context.getString(userMessageId);
        }
        else if(userMessage != null && !userMessage.isEmpty()) {
            return userMessage;
        }
        else {
            return context.getString(R.string.Failed_to_connect_to_server);
        }
    }

    /**
     * The message-only constructor's code of -1 never matches.
     */
    public boolean isUserNotExists() {
        return errorCode == 1002;
    }

    public void setDeveloperErrorMessage(String developerErrorMessage) {
        this.developerErrorMessage = developerErrorMessage;
    }
}
