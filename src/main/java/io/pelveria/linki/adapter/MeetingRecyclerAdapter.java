/*
 * Feeds a RecyclerView with one card per meeting, followed by a single blank spacer row after the
 * last card. onCreateViewHolder picks the card or spacer layout from the view type.
 * onBindViewHolder then fills a card in order: the date label, a static map image loaded with
 * Picasso, the other participant's name, the message and the address. Last it sets the button
 * visibility, the state text and icon, and any highlighting, chosen by the meeting's state and by
 * whether the current user owns the meeting. Button clicks and popup menu choices go to the
 * MeetingActivity passed to the constructor. State kept across binds includes the captured
 * original button titles and card elevation, which are used to reset recycled cards, and the
 * meetingsLatestLocations array that tracking cards read for distances.
 */
package io.pelveria.linki.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.activity.MeetingActivity;
import io.pelveria.linki.model.Location;
import io.pelveria.linki.model.Meeting;

import java.util.List;

public final class MeetingRecyclerAdapter extends RecyclerView.Adapter<MeetingRecyclerAdapter.MeetingCardViewHolder> {

    // region Private Members

    public List<Meeting> meetings;
    /**
     * Read only by getStatusForTracking to find the latest position for a meeting. It starts as an
     * empty array, so tracking cards show the default text until the field is assigned, and a null
     * value is tolerated there too.
     */
    public Location[] meetingsLatestLocations = new Location[0];
    /**
     * Captured from the first card bound while null, then written back onto every card before the
     * state logic runs, because a recycled holder may still show "Cancel" from an earlier meeting.
     */
    private String btnAcceptOriginalTitle;
    private String btnRejectOriginalTitle;
    /**
     * -1 means not yet captured. It is only set and only used behind canUseElevation, so on older
     * platforms it stays -1 unread.
     */
    private float cardElevationOriginal = -1;
    private Context context;
    private MeetingActivity meetingActivity;

    // endregion

    // region Constants

    private static final String tag = "MeetingTableAdapter";
    /**
     * Serves both as the card's maximum elevation and as the raised elevation applied by
     * callToAction, so a raised card never exceeds its maximum.
     */
    private static final float CARD_ATTENTION_ELEVATION = 22;
    /**
     * The spacer type exists only for the final row, given by getItemViewType.
     */
    private static final int VIEW_TYPE_CARD = 0;
    private static final int VIEW_TYPE_BLANK = 1;

    // endregion

    // region Constructor

    public MeetingRecyclerAdapter(Context context, List<Meeting> meetings, MeetingActivity meetingActivity) {
        this.context = context;
        this.meetings = meetings;
        this.meetingActivity = meetingActivity;
    }

    // endregion

    // region Misc

    @Override
    public int getItemCount() {
        // Example: 3 meetings give 4 rows, with positions 0 to 2 as cards and position 3 as the
        // spacer. An empty list gives 0 rows, so no lone spacer is shown.
        return meetings.size() > 0
                ? meetings.size() + 1 // +1 for the bottom button space
                : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position one past the last meeting is the spacer, which relies on getItemCount
        // adding exactly one row.
        return position == meetings.size()
                ? VIEW_TYPE_BLANK
                : VIEW_TYPE_CARD;
    }

    @Override
    public MeetingRecyclerAdapter.MeetingCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        MeetingCardViewHolder meetingViewHolder;
        // The spacer holder is built with isSpacer true, so none of its view fields are looked up
        // and they all stay null.
        if (viewType == VIEW_TYPE_BLANK) {
            View meetingCardView = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.fab_spacer, viewGroup, false);
            meetingViewHolder = new MeetingCardViewHolder(meetingCardView, true);
        } else {
            View meetingCardView = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.meeting_card, viewGroup, false);
            meetingViewHolder = new MeetingCardViewHolder(meetingCardView, false);
        }
        return meetingViewHolder;
    }

    @Override
    public void onBindViewHolder(final MeetingCardViewHolder holder, final int position) {

        // The position check guards against calling meetings.get with an index equal to the size,
        // which would throw for the spacer row.
        if (holder.isSpacer || position == meetings.size()) {
            return; // nothing to do for a spacer
        }

        final Meeting meeting = meetings.get(position);

        // region Init Default Values

        holder.cardView.setMaxCardElevation(CARD_ATTENTION_ELEVATION);

        // get the original button title
        // used to reset the title after temporarily changing them
        if (btnAcceptOriginalTitle == null || btnRejectOriginalTitle == null) {
            // Read from whichever card is bound first, before any state-specific text has been
            // applied to it during this bind.
            btnAcceptOriginalTitle = holder.btnAccept.getText().toString();
            btnRejectOriginalTitle = holder.btnReject.getText().toString();
        }

        // get the original elevation
        // used to reset the elevation after temporarily changing it
        if (cardElevationOriginal == -1 && canUseElevation()) {
            // Elevation is read before callToAction can raise it in this bind, so the value is the
            // layout's default.
            cardElevationOriginal = holder.cardView.getElevation();
        }

        // endregion

        // region Init Labels and static Images

        holder.lblDateTime.setText(String.format("%s at %s",
                Helpers.dateHumanReadable(meeting.getDateTime()),
                Helpers.timeHumanReadable(meeting.getDateTime())));

        // The map URL needs the image's pixel size. If the view is already laid out, the load
        // starts now; otherwise it is posted to run after layout, when getWidth and getHeight
        // return real values. Both paths request zoom 17 and show ic_error if loading fails.
        if (holder.ivMap.getWidth() > 0 && holder.ivMap.getHeight() > 0) {
            Picasso.with(context).load(Helpers.googleMapsStaticImageUrl(meeting.getLatitude(),
                    meeting.getLongitude(),
                    holder.ivMap.getWidth(),
                    holder.ivMap.getHeight(),
                    17,
                    context.getResources().getString(R.string.google_api_key)))
                    .error(R.drawable.ic_error)
                    .into(holder.ivMap);
        } else {
            holder.ivMap.post(new Runnable() {
                public void run() {
                    Picasso.with(context).load(Helpers.googleMapsStaticImageUrl(meeting.getLatitude(),
                            meeting.getLongitude(),
                            holder.ivMap.getWidth(),
                            holder.ivMap.getHeight(),
                            17,
                            context.getResources().getString(R.string.google_api_key)))
                            .error(R.drawable.ic_error)
                            .into(holder.ivMap);
                }
            });
        }

        // The card shows the other participant: an owner sees the invitee's name, and an invitee
        // sees the owner's name.
        if (meeting.iAmOwner(context)) {
            holder.lblUserName.setText(meeting.getInvitee().fullName());
            holder.lblOwnerOrInvitee.setText(R.string.meeting_lbl_owner_or_invitee_owner);
        } else {
            holder.lblUserName.setText(meeting.getOwner().fullName());
            holder.lblOwnerOrInvitee.setText(R.string.meeting_lbl_owner_or_invitee_invitee);
        }

        holder.lblMessage.setText(meeting.getMessage());

        holder.lblAddress.setText(meeting.getAddress());
        holder.lblState.setText(meeting.getState());

        // endregion

        // region Button Listeners

        holder.btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bind replaces the listeners, so a recycled card always forwards the meeting
                // it currently displays.
                meetingActivity.btnAcceptClick(meeting);
            }
        });
        holder.btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meetingActivity.btnRejectClick(meeting);
            }
        });
        holder.btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meetingActivity.btnMapClick(meeting);
            }
        });
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bind-time position is passed instead of the meeting, and the menu listener
                // looks the meeting up in the list only when an item is chosen.
                showMoreMenu(holder.btnMore, position);
            }
        });
        holder.ivMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meetingActivity.btnMapClick(meeting);
            }
        });

        // endregion

        // region Button/State/Text/CallToAction Management

        holder.btnAccept.setVisibility(View.VISIBLE);
        // Everything a previous bind may have hidden or changed is made visible and reset here, so
        // each state branch below only needs to state its differences.
        holder.btnReject.setVisibility(View.VISIBLE);
        holder.lblState.setVisibility(View.VISIBLE);
        holder.ivState.setVisibility(View.VISIBLE);
        holder.btnAccept.setText(btnAcceptOriginalTitle); // resetting the original button title before processing any states
        holder.btnReject.setText(btnRejectOriginalTitle);
        resetCallToAction(holder);
        holder.ivState.clearAnimation();

        // depending on the logged-in user
        // labels and button texts are toggled
        // this is because the state of the meeting means different things
        // depending on who the logged-in user is and what role within the meeting (owner or invitee) the logged-in user has
        if (meeting.iAmOwner(context)) {

            // Owner states: Invited, Accepted and Tracking keep a single reject button relabelled
            // "Cancel". Ignored, Rejected, Canceled, Missed and Arrived hide both buttons. The
            // string comparison is exact and case-sensitive.
            if (meeting.getState().equals("Invited")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setText("Cancel");
                holder.lblState.setText("Invited...");
                holder.ivState.setImageResource(R.drawable.ic_wait);
            } else if (meeting.getState().equals("Ignored")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.lblState.setText("Expired");
                holder.ivState.setImageResource(R.drawable.ic_expired);
            } else if (meeting.getState().equals("Rejected")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.ivState.setImageResource(R.drawable.ic_cancel);
                holder.lblState.setText("Rejected");
            } else if (meeting.getState().equals("Accepted")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setText("Cancel");
                holder.ivState.setImageResource(R.drawable.ic_accept);
                holder.lblState.setText("Accepted");
            } else if (meeting.getState().equals("Tracking")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setText("Cancel");
                holder.ivState.setImageResource(R.drawable.ic_tracking);
                // Shows the distance from the latest shared position to the meeting place, and
                // callToAction then highlights the card.
                holder.lblState.setText(getStatusForTracking(meeting));
                callToAction(holder);
            } else if (meeting.getState().equals("Canceled")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.ivState.setImageResource(R.drawable.ic_cancel);
                holder.lblState.setText("Canceled");
            } else if (meeting.getState().equals("Missed")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.ivState.setImageResource(R.drawable.ic_expired);
                holder.lblState.setText("Missed");
            } else if (meeting.getState().equals("Arrived")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.ivState.setImageResource(R.drawable.ic_user_map_marker);
                holder.lblState.setText("Arrived");
            } else {
                // For an unrecognised state, both buttons stay visible with their original titles,
                // and the state is logged as an error.
                holder.lblState.setText("Invalid state");
                holder.ivState.setImageResource(R.drawable.ic_cancel);
                Helpers.log(Log.ERROR, tag, "Meeting " + meeting.getId() + " has invalid state " + meeting.getState());
            }

        } else { // I am invitee

            // For an invitee, Invited is the only state that keeps both buttons with their
            // original titles. The state label and icon are hidden and the card is highlighted to
            // prompt a response.
            if (meeting.getState().equals("Invited")) {
                holder.lblState.setVisibility(View.GONE);
                holder.ivState.setVisibility(View.GONE);
                callToAction(holder); // this is the state the user must take some action
            } else if (meeting.getState().equals("Ignored")) {
                holder.lblState.setText("Expired");
                holder.ivState.setImageResource(R.drawable.ic_expired);
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
            } else if (meeting.getState().equals("Tracking")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setText("Cancel");
                callToAction(holder);
                holder.ivState.setImageResource(R.drawable.ic_tracking);
                holder.lblState.setText("Location Shared.");
                animateBlink(holder.ivState);
            } else if (meeting.getState().equals("Canceled")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.ivState.setImageResource(R.drawable.ic_cancel);
                holder.lblState.setText("Canceled");
            } else if (meeting.getState().equals("Accepted")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setText("Cancel");
                holder.lblState.setText("Reminder Set");
                holder.ivState.setImageResource(R.drawable.ic_notification);
            } else if (meeting.getState().equals("Missed")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.lblState.setText("Missed");
                holder.ivState.setImageResource(R.drawable.ic_expired);
            } else if (meeting.getState().equals("Arrived")) {
                holder.btnAccept.setVisibility(View.GONE);
                holder.btnReject.setVisibility(View.GONE);
                holder.lblState.setText("Arrived");
                holder.ivState.setImageResource(R.drawable.ic_user_map_marker);
            } else {
                holder.lblState.setText("Invalid state");
                holder.ivState.setImageResource(R.drawable.ic_cancel);
                Helpers.log(Log.ERROR, tag, "Meeting " + meeting.getId() + " has invalid state " + meeting.getState());
            }
        }

        // endregion
    }

    // region UX Handlers

    private void callToAction(MeetingCardViewHolder holder) {
        // setElevation is only available from Lollipop on. On older versions, the border
        // background alone marks the card.
        if (canUseElevation()) {
            holder.cardView.setElevation(CARD_ATTENTION_ELEVATION);
        }
        holder.llContainer.setBackgroundResource(R.drawable.shape_cardview_border);
    }

    private void resetCallToAction(MeetingCardViewHolder holder) {
        if (canUseElevation()) {
            holder.cardView.setElevation(cardElevationOriginal);
        }
        // Resource id 0 removes the background, undoing the border set by callToAction.
        holder.llContainer.setBackgroundResource(0);
    }

    /**
     * Shows the popup menu in response to the "more" button on a card being clicked
     */
    private void showMoreMenu(View view, final int position) {
        // The menu is anchored to the tapped "more" button and built from the
        // meeting_card_menu_more resource each time it is shown.
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.meeting_card_menu_more, popup.getMenu());
        popup.setOnMenuItemClickListener(new MoreMenuItemClickListener(position));
        popup.show();
    }

    /**
     * Handles clicks on the items in the popup menu shown in response to clicking the "more" button in a cell
     */
    class MoreMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * The position the card had when it was bound. The meeting is looked up from it only when
         * an item is clicked.
         */
        private int cardPosition;

        public MoreMenuItemClickListener(int cardPosition) {
            this.cardPosition = cardPosition;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // A recognised item returns true to mark the click as handled. Any other id reports an
            // error, shows a generic alert and returns false.
            switch (item.getItemId()) {
                case R.id.meetingCard_menuMore_sms:
                    meetingActivity.btnSmsClick(meetings.get(cardPosition));
                    return true;
                case R.id.meetingCard_menuMore_call:
                    meetingActivity.btnCallClick(meetings.get(cardPosition));
                    return true;
            }

            Helpers.reportErrorShowGenericErrorAlert(context, new Exception("Meeting card menu item click unhandled"));
            return false;

        }
    }

    /**
     * The check is against the device's runtime platform level, not the compile target.
     */
    private Boolean canUseElevation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // endregion

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Scans the array linearly and stops at the first location whose meeting id matches. It falls
     * back to "No updates yet..." when the array is null, empty or has no match.
     */
    private String getStatusForTracking(Meeting meeting) {

        String txt = "No updates yet...";

        if (meetingsLatestLocations != null) {
            for (Location loc : meetingsLatestLocations) {
                if (loc.getMeeting().getId() == meeting.getId()) {
                    // The distance in meters from the reported position to the meeting's location
                    // is formatted by Helpers, and " away" is appended.
                    float distanceMeters = loc.getLocation().distanceTo(meeting.getLocation());
                    txt = Helpers.distanceHumanReadable(distanceMeters) + " away";
                    break;
                }
            }
        }

        return txt;
    }

    private void animateBlink(final View view) {

        // Fades the view from full to half opacity over 650 ms and back again without end, so one
        // full blink cycle lasts 1.3 s. It stops only when clearAnimation is called on a later
        // bind.
        Animation anim = new AlphaAnimation(1.0f, 0.5f);
        anim.setDuration(650); //You can manage the blinking time with this parameter
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }

    // endregion

    // region Holder Class

    static class MeetingCardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        /**
         * True for the trailing spacer row, whose view fields are all left null.
         */
        Boolean isSpacer;
        LinearLayout llContainer;
        ImageView ivMap;
        TextView lblOwnerOrInvitee;
        TextView lblDateTime;
        TextView lblUserName;
        TextView lblMessage;
        TextView lblAddress;
        TextView lblState;
        ImageView ivState;
        ImageButton btnMap;
        ImageButton btnMore;
        Button btnAccept;
        Button btnReject;

        MeetingCardViewHolder(View itemView, Boolean isSpacer) {
            super(itemView);
            this.isSpacer = isSpacer;
            // All of these ids belong to the meeting_card layout, so they are looked up only for
            // card holders.
            if (!this.isSpacer) {
                llContainer = (LinearLayout) itemView.findViewById(R.id.meetingCard_llContainer);
                cardView = (CardView) itemView.findViewById(R.id.meetingCardView);
                ivMap = (ImageView) itemView.findViewById(R.id.meetingCard_ivMap);
                lblOwnerOrInvitee = (TextView) itemView.findViewById(R.id.meetingCell_lblOwnerOrInvitee);
                lblDateTime = (TextView) itemView.findViewById(R.id.meetingCard_txtDateTime);
                lblUserName = (TextView) itemView.findViewById(R.id.meetingCard_userName);
                lblMessage = (TextView) itemView.findViewById(R.id.meetingCard_message);
                lblAddress = (TextView) itemView.findViewById(R.id.meetingCard_txtAddress);
                lblState = (TextView) itemView.findViewById(R.id.meetingCard_state);
                ivState = (ImageView) itemView.findViewById(R.id.meetingCard_ivState);
                btnMap = (ImageButton) itemView.findViewById(R.id.meetingCard_btnMap);
                btnMore = (ImageButton) itemView.findViewById(R.id.meetingCard_btnMore);
                btnAccept = (Button) itemView.findViewById(R.id.meetingCard_btnAccept);
                btnReject = (Button) itemView.findViewById(R.id.meetingCard_btnReject);
            }
        }
    }

    // endregion
}
