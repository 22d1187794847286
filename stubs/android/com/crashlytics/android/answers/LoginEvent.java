// Stand-in for Answers (not served here). See README, "Stand-ins".
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent {
    public LoginEvent() {
        super("Login");
    }

    public LoginEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
