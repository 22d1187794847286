// Stand-in for Answers (not served here). See README, "Stand-ins".
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent {
    public SignUpEvent() {
        super("SignUp");
    }

    public SignUpEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
