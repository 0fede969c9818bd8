/*
 * Holds one language's set of missed-call strings as public fields filled by the constructor.
 * These are the code and language values, the single and plural missed-call texts, the
 * missed-calls message, and the call-back, message and save texts.
 */
package com.milavio.data;

public class MissedCallLocalization {

    public String code;
    public String language;
    public String missedCall;
    public String missedCalls;
    public String missedCallsMessage;
    public String callBack;
    public String message;
    public String save;

    public MissedCallLocalization(String code, String language, String missedCall, String missedCalls, String missedCallsMessage,
                                  String callBack, String message, String save) {

        this.code = code;
        this.language = language;
        this.missedCall = missedCall;
        this.missedCalls = missedCalls;
        this.missedCallsMessage = missedCallsMessage;
        this.callBack = callBack;
        this.message = message;
        this.save = save;
    }
}
