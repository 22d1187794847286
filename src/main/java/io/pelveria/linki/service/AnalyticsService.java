/*
 * Sends app usage events to Crashlytics Answers through its shared instance, with one static
 * method per user action. Sign-up, login and invite use the library's predefined event types.
 * Meeting events are custom events named by fixed strings, and the four meeting state changes
 * share one helper that also records whether the current user owns the meeting.
 */
package io.pelveria.linki.service;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.InviteEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;

import io.pelveria.linki.model.Meeting;

public final class AnalyticsService {
    /**
     * Records a sign-up made with the "Cell" method with the success flag fixed to true, so call
     * it only after sign-up has actually succeeded.
     */
    public static void logSignup() {
        Answers.getInstance()
                .logSignUp(new SignUpEvent()
                        .putMethod("Cell").putSuccess(true));
    }

    public static void logLogin () {
        Answers.getInstance()
                .logLogin(new LoginEvent()
                        .putMethod("Cell").putSuccess(true));
    }

    public static void logInvite() {
        Answers.getInstance()
                .logInvite(new InviteEvent()
                        .putMethod("Linki"));
    }

    /**
     * Adds a "By" attribute that is "Owner" when meeting.iAmOwner(context) is true and "Invitee"
     * otherwise, so each state change can be split by role.
     */
    private static void logMeetingStateChanged(Context context, Meeting meeting, String eventName) {
        Answers.getInstance()
                .logCustom(new CustomEvent(eventName)
                    .putCustomAttribute("By", (meeting.iAmOwner(context) ? "Owner" : "Invitee")));
    }

    public static void logMeetingCanceled(Context context, Meeting meeting) {
        logMeetingStateChanged(context, meeting, "Meeting Canceled");
    }

    public static void logMeetingAccepted(Context context, Meeting meeting) {
        logMeetingStateChanged(context, meeting, "Meeting Accepted");
    }

    public static void logMeetingDeleted(Context context, Meeting meeting) {
        logMeetingStateChanged(context, meeting, "Meeting Deleted");
    }

    public static void logMeetingRejected(Context context, Meeting meeting) {
        logMeetingStateChanged(context, meeting, "Meeting Rejected");
    }

    public static void logMeetingTracking(Context context, Meeting meeting){
        Answers.getInstance()
                .logCustom(new CustomEvent("Started Tracking"));
    }

    public static void logMeetingArrived(Meeting meeting) {
        Answers.getInstance()
                .logCustom(new CustomEvent("Arrived"));
    }

    public static void logMeetingCreated() {
        Answers.getInstance()
                .logCustom(new CustomEvent("Meeting Created"));
    }

}
