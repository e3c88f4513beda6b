/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is logged in shortened form
 * and sent to the server through WebServiceUtil. An incoming message is logged. If it carries a
 * notification payload while the user is not logged in, the service builds and posts a chat
 * notification itself. A chat sync is then flagged. Exceptions in either callback are logged and
 * not rethrown.
 */
package com.ixdaren.mobileehr.communications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MWFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = LogUtil.makeTag(getClass());

    @Override
    public void onNewToken(String registrationToken) {
        super.onNewToken(registrationToken);

        try {
            String shortenedToken = registrationToken;
            // Only the log text is shortened; "abcdefgh" logs as "abcde..", and tokens of five
            // characters or fewer log unchanged.
            if (registrationToken != null && registrationToken.length() > 5)
                shortenedToken = registrationToken.substring(0, 5) + "..";
            LogUtil.logInformation(MWLogSubType.Background, TAG,
                    "onNewToken(): token=" + shortenedToken);

            // The full, unshortened token is what gets saved.
            WebServiceUtil.callSaveFirebaseInstanceToken(registrationToken);
        }
        catch (Exception ex) {
            LogUtil.logException(TAG, "onNewToken(): Error handling new token from FCM - " +
                    ex.getMessage(), ex);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {
            // getData is checked for null before isEmpty, so a missing map counts as no data
            // payload.
            boolean hasDataPayload = remoteMessage.getData() != null && !remoteMessage.getData().isEmpty();
            boolean hasNotificationPayload = remoteMessage.getNotification() != null;
            LogUtil.logInformation(MWLogSubType.Background, TAG,
                    "onMessageReceived(): From=" + remoteMessage.getFrom() +
                            ", To=" + remoteMessage.getTo() +
                            ", MessageId=" + remoteMessage.getMessageId() +
                            ", MessageType=" + remoteMessage.getMessageType() +
                            ", CollapseKey=" + remoteMessage.getCollapseKey() +
                            ", hasDataPayload=" + hasDataPayload +
                            ", hasNotificationPayload=" + hasNotificationPayload);
            if (hasNotificationPayload) {
                // Message Notification body are available in remoteMessage.getNotification().getBody().
                if (App.LogToConsole)
                    Log.d(TAG, "onMessageReceived(): Notification Body=" + remoteMessage.getNotification().getBody());
            }

            // A notice is posted here only when not logged in; otherwise the message just triggers
            // the chat sync below.
            if (remoteMessage.getNotification() != null && App.isNotLoggedIn()) {

                RemoteMessage.Notification messageNotice = remoteMessage.getNotification();
                if (App.LogToConsole) {
                    Log.d(TAG, "onMessageReceived(): Message Notification Title=" + messageNotice.getTitle() +
                            ", Body=" + messageNotice.getBody() +
                            ", Sound=" + messageNotice.getSound() +
                            ", Tag=" + messageNotice.getTag() +
                            ", ClickAction=" + messageNotice.getClickAction());
                }
                // A null manager is logged as an error. On API 24+ with notifications disabled,
                // the notice is skipped with only a debug log.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                //send the default chat notification to the user
                if (notificationManager == null) {
                    LogUtil.logError(TAG, "onMessageReceived(): Error getting NotificationManager instance from system - unable to send notification to user");
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.areNotificationsEnabled()) {
                    if (App.LogToConsole)
                        Log.d(TAG, "onMessageReceived(): Notifications are not enabled, so user at Login screen is NOT being sent a notice about the new chat message.");
                }
                else {
                    LogUtil.logInformation(TAG, "onMessageReceived(): Sending chat notification to user: " + messageNotice.getBody());

                    // Falls back to the app's display name when the payload has no title.
                    String noticeTitle = TextUtils.isEmpty(messageNotice.getTitle()) ? App.AppContext.getString(R.string.displayed_app_name) : messageNotice.getTitle();
                    Uri chatNotificationSoundUrl = SoundUtil.getChatNotificationSoundUri();
                    if (App.LogToConsole)
                        Log.d(TAG, "onMessageReceived(): chatNotificationSoundUrl=" + chatNotificationSoundUrl);

                    // The payload's click action becomes the Intent action;
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing activity instance rather than
                    // stacking a new one.
                    Intent notificationIntent = new Intent(messageNotice.getClickAction());
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent pendingNotificationIntent;
                    // API 31+ requires a mutability flag on PendingIntents; FLAG_ONE_SHOT lets the
                    // intent be sent only once.
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    }
                    else {
                        pendingNotificationIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                                PendingIntent.FLAG_ONE_SHOT);
                    }

                    // The channel ID given here is replaced on API 26+ by App.ChatNoticeChannelID.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MobileEHR");
                    builder.setContentTitle(noticeTitle);
                    builder.setContentText(messageNotice.getBody());
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setSound(chatNotificationSoundUrl);
                    builder.setAutoCancel(true);
                    builder.setContentIntent(pendingNotificationIntent);
                    // Priority and sound apply before API 26; from then on the channel's settings
                    // govern them.
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // create the chat notification channel if it does not exist yet
                        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(App.ChatNoticeChannelID);
                        // The channel is created through SoundUtil only when missing, since on API
                        // 26+ a notice on a nonexistent channel is not shown.
                        if (notificationChannel == null) {
                            SoundUtil.configureChatNotificationChannel();
                        }
                        builder.setChannelId(App.ChatNoticeChannelID);
                        builder.setCategory(Notification.CATEGORY_MESSAGE);
                    }
                    // A fixed ID of 0 means each new chat notice replaces the previous one rather
                    // than adding another.
                    notificationManager.notify(0, builder.build());
                }
            }
            // Runs for every message that reaches this point, with or without a posted notice.
            ChatUtil.chatSyncNeeded();
        }
        catch (Exception e) {
            LogUtil.logException(TAG, "onMessageReceived(): Error handling message from FCM - " +
                    e.getMessage(), e);
        }
    }

}
