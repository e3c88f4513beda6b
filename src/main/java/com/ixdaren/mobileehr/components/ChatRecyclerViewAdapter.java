/*
 * Shows Realm ChatMessage records as chat rows in a RecyclerView. Each row has an optional
 * heading, a message bubble and an optional annotation. onBindViewHolder compares each message
 * with the one before it to decide on a heading, picks an annotation with getAnnotationForMessage,
 * aligns the row to the left or right with a ConstraintSet, colours the bubble, and marks unread
 * received messages as read in an asynchronous Realm transaction. Only the newest read sent
 * message keeps its Read annotation: the adapter remembers that message's ID and posts a Runnable
 * that hides the previous one. Binding and removal both use the RecyclerView reference, which is
 * stored on attach and cleared on detach.
 */
package com.ixdaren.mobileehr.components;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.ReverseIterable;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.util.Date;

/* Realm-specific RecyclerView.Adapter, used for displaying ChatMessages in a RecyclerView
 */
public class ChatRecyclerViewAdapter extends RealmRecyclerViewAdapter<ChatMessage, ChatRecyclerViewAdapter.ChatItemViewHolder> {

    private final String TAG = LogUtil.makeTag(getClass());

    /**
     * Ten minutes in milliseconds. A message the server has not acknowledged within this time
     * after send was pressed is shown as failed instead of still sending.
     */
    private static final long SEND_TIME_LIMIT = 600000L;
    /**
     * Supplies the Context, the post() queue and findViewHolderForItemId. It is null after detach,
     * so a bind at that point throws inside onBindViewHolder's try and is only logged.
     */
    private RecyclerView _recyclerView;
    /**
     * Holds 0 until a Read annotation is first shown. removePreviousReadAnnotationAsync ignores
     * IDs that are 0 or below, so the first Read annotation triggers no removal.
     */
    private long _previousReadAnnotationID;     // tracks most-recently displayed read message annotation, for subsequent removal

    public ChatRecyclerViewAdapter(OrderedRealmCollection<ChatMessage> data) {
        // Passing true enables Realm's auto-update, so changes to the collection are pushed to the
        // RecyclerView without manual notify calls.
        super(data, true);
        this._previousReadAnnotationID = 0;
        // Stable IDs are what let removePreviousReadAnnotation find a row by message ID through
        // findViewHolderForItemId.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        _recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        _recyclerView = null;
    }

    // implements Realm-specific method - necessary because setHasStableIds(true) was called
    @Override
    public long getItemId(int position){
        // The ChatMessage unique ID serves as the stable item ID, so a given message keeps the
        // same ID at any position.
        ChatMessage item = getItem(position);
        if(item != null) {
            return item.getUniqueID();
        }
        else{
            throw new MEHRException("ChatMessage could not be retrieved from position " + position + " - Realm closed?  Adapter data empty?");
        }
    }

    @Override
    public @NonNull
    ChatItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            if (App.LogToConsole)
                Log.d(TAG, "onCreateViewHolder(): viewType = " + viewType);

            // Every viewType gets the same row layout. attachToRoot is false because the
            // RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_history_row, parent, false);
            return new ChatItemViewHolder(view);
        }
        catch(Exception ex){
            LogUtil.logException(TAG, "Error in onCreateViewHolder()", ex);
            return null;        // the return value is annotated @NonNull, but this is better than throwing a NullPointerException
        }
    }

    /* Layouts are inflated only when needed, and are then re-used.  Therefore it's necessary to ensure
        that all elements of each layout are properly set/reset in this method, not in onCreateViewHolder(). */
    @Override
    public void onBindViewHolder(final ChatItemViewHolder viewHolder, int position) {
        try {
            if (App.UseVerboseChatLogging && App.LogToConsole)
                Log.d(TAG, "onBindViewHolder(): viewHolder class = " + viewHolder.getClass().getSimpleName() + ", position=" + position);

            // A null item throws before the reset lines run, so the reused row keeps its old
            // content and the exception is only logged.
            ChatMessage item = getItem(position);

            if(item == null)
                throw new MEHRException("no item at position " + position);

            boolean showHeading = isHeadingNeededForMessage(item, position);
            boolean receivedMessage = ChatUtil.isReceivedMessage(item);

            if (App.UseVerboseChatLogging && App.LogToConsole)
                Log.d(TAG, String.format("%s: messageID=%s, isReceivedMessage=%s, dateReadByRecipient=%s, showHeading=%s"
                        + ChatUtil.substringOfMessageIfInMMTEST(item), "onBindViewHolder()", item.getUniqueID(), receivedMessage,
                        item.getDateReadByRecipient(), showHeading));

            // The heading and annotation are cleared before anything is set, so a recycled row
            // never shows text left from another message.
            viewHolder.headingView.setVisibility(View.GONE);                  // reset
            viewHolder.headingView.setText(null);
            viewHolder.annotationView.setVisibility(View.GONE);               // reset
            viewHolder.annotationView.setText(null);
            if (showHeading) {
                // Received messages with a non-empty sender name get the name plus four spaces,
                // then the date. Sent messages, and received ones with no name, show only the
                // date. A message sent today shows the Today string followed by the short
                // date-or-time; an older one shows the short date-time.
                if (receivedMessage && item.getSenderName() != null && item.getSenderName().length() > 0) {
                    String senderName = item.getSenderName() + "    ";
                    Date sentDate = item.getDateSendWasPressed();
                    // getDateSendWasPressed must be non-null here, since getTime() on null would
                    // throw and leave the row partly bound.
                    if (DateUtils.isToday(sentDate.getTime()))
                        viewHolder.headingView.setText(String.format("%s%s %s", senderName, _recyclerView.getContext().getString(R.string.Today), DateTimeUtil.toShortDateOrTimeString(sentDate)));
                    else
                        viewHolder.headingView.setText(String.format("%s%s", senderName, DateTimeUtil.toShortDateTimeString(sentDate)));
                } else {
                    Date sentDate = item.getDateSendWasPressed();
                    if (DateUtils.isToday(sentDate.getTime()))
                        viewHolder.headingView.setText(String.format("%s %s", _recyclerView.getContext().getString(R.string.Today), DateTimeUtil.toShortDateOrTimeString(sentDate)));
                    else
                        viewHolder.headingView.setText(String.format("%s", DateTimeUtil.toShortDateTimeString(sentDate)));
                }
                viewHolder.headingView.setVisibility(View.VISIBLE);
            }

            viewHolder.messageView.setText(item.getMessageText());

            // Each annotation branch sets typeface, underline and colour explicitly. Otherwise a
            // recycled view could keep bold or underlined styling from a different annotation.
            MWChatAnnotationType annotationType = getAnnotationForMessage(item);
            if(annotationType != MWChatAnnotationType.None){
                if(annotationType == MWChatAnnotationType.AttemptingToSend){
                    viewHolder.annotationView.setText(R.string.chatAnnotation_AttemptingToSend);
                    // Passing the current typeface keeps the font family and only adds bold. The
                    // Read branch passes null instead, which resets to the default normal face.
                    viewHolder.annotationView.setTypeface(viewHolder.annotationView.getTypeface(), Typeface.BOLD);
                    viewHolder.annotationView.getPaint().setUnderlineText(false);
                    viewHolder.annotationView.setTextColor(ColorHelper.getChatAnnotationWarningTextColor());
                }
                else if(annotationType == MWChatAnnotationType.FailedToSend){
                    viewHolder.annotationView.setText(R.string.chatAnnotation_FailedToSend);
                    viewHolder.annotationView.setTypeface(viewHolder.annotationView.getTypeface(), Typeface.BOLD);
                    viewHolder.annotationView.getPaint().setUnderlineText(true);
                    viewHolder.annotationView.setTextColor(ColorHelper.getChatAnnotationWarningTextColor());
                }
                else if(annotationType == MWChatAnnotationType.Read){
                    viewHolder.annotationView.setText(formattedReadAnnotation(item));
                    viewHolder.annotationView.setTypeface(null, Typeface.NORMAL);
                    viewHolder.annotationView.getPaint().setUnderlineText(false);
                    viewHolder.annotationView.setTextColor(ColorHelper.getChatAnnotationTextColor());

                    // The check skips removal when the same message is bound again, for example
                    // after scrolling back. Example: message 5 shows Read, then message 9 is read
                    // and bound; a removal of 5 is posted and 9 is remembered.
                    if(_previousReadAnnotationID != item.getUniqueID()) {
                        removePreviousReadAnnotationAsync(_previousReadAnnotationID);    // remove (or clear) the previous Read annotation, for a neater display
                        _previousReadAnnotationID = item.getUniqueID();
                    }
                }
                else{
                    LogUtil.logWarning(TAG, "onBindViewHolder(): Warning - Unexpected MWChatAnnotationType: " + annotationType);
                }

                // The annotation becomes visible only if a branch set text. After the
                // unexpected-type warning the text stays null, so the annotation stays hidden.
                if (!TextUtils.isEmpty(viewHolder.annotationView.getText())) {
                    viewHolder.annotationView.setVisibility(View.VISIBLE);

                    if(App.UseVerboseChatLogging && App.LogToConsole)
                        Log.d(TAG, "onBindViewHolder(): adding annotation with text=" + viewHolder.annotationView.getText());
                }
            }

            // The factor 0.71 caps the bubble at 71% of the app screen width. On a 1080-pixel-wide
            // screen that is (int)(1080 * 0.71) = 766 pixels.
            int maxWidthInPixels = (int)(DeviceUtil.getAppScreenWidthInPixels(_recyclerView.getContext()) * 0.71);  // set width to 7/10 the width of screen after adjusting for the space taken-up by the hook
            viewHolder.messageView.setMaxWidth(maxWidthInPixels);

            // Received messages get a left hook, received colours and left alignment; sent
            // messages get the mirror image. Both hooks are set every time because the holder may
            // previously have shown the other kind.
            if (receivedMessage) {
                viewHolder.messageView.setDisplayLeftHook(true);       // default is "right" for sent messages.  The views are set to true to display the hook
                viewHolder.messageView.setDisplayRightHook(false);
                viewHolder.messageView.setTextColor(ColorHelper.getReceivedChatTextColor());
                viewHolder.messageView.setHighlightColor(viewHolder.messageView.getCurrentTextColor());
                leftJustifyChatItem(viewHolder);
            } else {
                viewHolder.messageView.setDisplayRightHook(true);
                viewHolder.messageView.setDisplayLeftHook(false);
                viewHolder.messageView.setTextColor(ColorHelper.getSentChatTextColor());
                viewHolder.messageView.setHighlightColor(viewHolder.messageView.getCurrentTextColor());
                rightJustifyChatItem(viewHolder);
            }

            // This runs after justification and sets the bubble colour and selection state, which
            // also need resetting on reuse.
            formatChatItemAsNormal(viewHolder, item);

            // Binding alone marks a received message as read, so the read time is the moment its
            // row is first bound.
            if(shouldMarkMessageAsRead(item, receivedMessage)) {
                updateMessageAsReadAsync(item);
            }

            if(App.UseVerboseChatLogging && App.LogToConsole)
                Log.d(TAG, "onBindViewHolder(): finished.");
        }
        catch(Exception ex){
            LogUtil.logException(TAG, "Error in onBindViewHolder()", ex);
        }
    }

    /**
     * The Read string resource is used as a format pattern that takes the short date-or-time of
     * getDateReadByRecipient. removePreviousReadAnnotation rebuilds this same text to recognise
     * the annotation, so both places must format it identically.
     */
    private String formattedReadAnnotation(ChatMessage chatMessage){
        return String.format(App.AppContext.getString(R.string.chatAnnotation_Read), DateTimeUtil.toShortDateOrTimeString(chatMessage.getDateReadByRecipient()));
    }

    /**
     * A heading is skipped only when all three hold: an earlier item exists, the time difference
     * to it is under one minute, and the sender IDs match. Two null sender IDs count as a match.
     * Example: the same sender at 10:00:00 and 10:00:40 gives no heading, but at 10:01:10 it gets
     * one. Position 0 always gets a heading.
     */
    private boolean isHeadingNeededForMessage(ChatMessage item, int position){
        ChatMessage earlierItem = null;
        if(position != 0)
            earlierItem = getItem(position - 1);

        Long sender = item.getSenderID();
        Long earlierSender = null;
        if (earlierItem != null)
            earlierSender = earlierItem.getSenderID();

        return !(  earlierItem != null
                && DateTimeUtil.timeDifference(earlierItem.getDateSendWasPressed(), item.getDateSendWasPressed()) < DateUtils.MINUTE_IN_MILLIS
                && ( (sender != null && sender.equals(earlierSender)) || (sender == null && earlierSender == null) ) );
    }

    /**
     * Without a server receipt date, a message is FailedToSend if a send failure was recorded or
     * if more than SEND_TIME_LIMIT has passed since send was pressed in either direction. Example:
     * pressed 11 minutes ago with no receipt means failed; 3 minutes ago means still attempting.
     * Messages with a receipt get Read only when they are the newest read sent message.
     */
    private MWChatAnnotationType getAnnotationForMessage(ChatMessage item){
        if(item.getDateReceivedByServer() == null) {
            if(item.getDateSendFailed() != null || Math.abs(DateTimeUtil.timeDifference(item.getDateSendWasPressed(), new Date())) > SEND_TIME_LIMIT)
                return MWChatAnnotationType.FailedToSend;
            else
                return MWChatAnnotationType.AttemptingToSend;
        }
        else if(isLastReadSentMessage(item))
            return MWChatAnnotationType.Read;
        else
            return MWChatAnnotationType.None;
    }

    // returns true iff newChatMessage is a sent message that has already been read by the recipient,
    // and newChatMessage is more recent than any sent message that has been read
    private boolean isLastReadSentMessage(ChatMessage newChatMessage){

        // Without data the newest read message cannot be determined, so this throws.
        // onBindViewHolder catches and logs the exception.
        if(getData() == null)
            throw new MEHRException("isLastReadSentMessage(): " + this.getClass().getSimpleName() + " lost its data - Was Realm closed too soon?");

        if(newChatMessage.getDateReadByRecipient() == null)
            return false;

        if(ChatUtil.isReceivedMessage(newChatMessage)) // does not apply to received messages
            return false;

        // Example: with data [A read, B read, C unread], asking about A finds B, a read sent
        // message, first and returns false. Asking about B passes C and matches B, so it returns
        // true.
        for (ChatMessage item : new ReverseIterable<>(getData())) {  // iterate backwards, from most recent to least recent ChatMessage
            if(item.getUniqueID() == newChatMessage.getUniqueID())
                return true;

            if (item.getDateReadByRecipient() != null && ChatUtil.isSentMessage(item))
                return false;       // more recent item found was read, so newChatMessage should not be annotated as the last Read sent message
        }

        // This is reached only when the message is not found in the adapter's data.
        LogUtil.logWarning(TAG, "isLastReadSentMessage(): logic error - unexpected exit from for loop");
        return false;
    }

    /**
     * Removal is posted instead of done inline, so it runs after the current bind pass, on the UI
     * thread.
     */
    private void removePreviousReadAnnotationAsync(final long previousReadAnnotationID){

        if(previousReadAnnotationID <= 0) {
            if(App.LogToConsole)
                Log.d(TAG, "removePreviousReadAnnotationAsync(): No previous Read annotation to remove.");
            return;
        }

        if(App.LogToConsole)
            Log.d(TAG, "removePreviousReadAnnotationAsync(): Posting a Runnable to remove previous Read annotation for messageUniqueID = " + previousReadAnnotationID);

        // Runnable executes on the UI thread's message queue
        _recyclerView.post(new Runnable(){

            @Override
            public void run(){
                removePreviousReadAnnotation(previousReadAnnotationID);
            }

            private void removePreviousReadAnnotation(long messageUniqueID){
                if(App.LogToConsole)
                    Log.d(TAG, "removePreviousReadAnnotation(): messageUniqueID = " + messageUniqueID);

                // The Runnable opens its own Realm instance and closes it in finally. It uses that
                // instance to confirm the message still exists and to rebuild its expected Read
                // text.
                Realm realm = Realm.getDefaultInstance();

                try{
                    ChatMessage item = ChatUtil.getMessageByID(messageUniqueID, realm);

                    if(item != null) {
                        // This is null when the old message's row is not bound. When that row is
                        // bound later, isLastReadSentMessage returns false for it, so it shows no
                        // Read annotation anyway.
                        ChatItemViewHolder viewHolder = (ChatItemViewHolder)_recyclerView.findViewHolderForItemId(messageUniqueID);
                        String expectedAnnotation = formattedReadAnnotation(item);
                        if(viewHolder == null){
                            if(App.LogToConsole)
                                Log.d(TAG, "removePreviousReadAnnotation(): viewHolder is null - presumably it was scrolled off screen and then recycled");
                        }
                        else if(viewHolder.annotationView.getText().toString().equals(expectedAnnotation)) {
                            viewHolder.annotationView.setVisibility(View.GONE);
                            viewHolder.annotationView.setText(null);
                        }
                        else if(App.LogToConsole)
                            Log.d(TAG, "removePreviousReadAnnotation(): Warning - no action taken - annotation='" + viewHolder.annotationView.getText().toString() + "', expectedAnnotation='" + expectedAnnotation + "'");
                    }
                    else
                        LogUtil.logWarning(TAG, "removePreviousReadAnnotation(): WARNING - ChatMessage " + messageUniqueID + " no longer exists in Realm");
                }
                catch(Exception ex){
                    LogUtil.logException(TAG, "Error in removePreviousReadAnnotation() - " + ex.getMessage(), ex);
                }
                finally {
                    // Any transaction still open is cancelled so that close() runs on an instance
                    // that is not in a transaction.
                    if(realm.isInTransaction())
                        realm.cancelTransaction();

                    realm.close();
                }
            }
        });
    }

    /**
     * Alignment works only when the row root is a ConstraintLayout; otherwise the error is logged
     * and the row keeps its current alignment.
     */
    private void leftJustifyChatItem(ChatItemViewHolder viewHolder){
        if(viewHolder.itemView instanceof ConstraintLayout){
            addSideConstraints(ConstraintSet.LEFT, viewHolder);
        }
        else{
            LogUtil.logError(TAG, "leftJustifyChatItem(): Error - viewHolder.itemView is not a ConstraintLayout - unable to set constraint to left justify the chat message");
        }
    }

    private void rightJustifyChatItem(ChatItemViewHolder viewHolder){
        if(viewHolder.itemView instanceof ConstraintLayout){
            addSideConstraints(ConstraintSet.RIGHT, viewHolder);
        }
        else{
            LogUtil.logError(TAG, "rightJustifyChatItem(): Error - viewHolder.itemView is not a ConstraintLayout - unable to set constraint to right justify the chat message");
        }
    }

    // add Left or Right constraints to the heading, message and annotation views in the supplied ViewHolder
    private void addSideConstraints(int side, ChatItemViewHolder viewHolder){
        // Only LEFT and RIGHT are accepted, since the opposite side is derived as the other one of
        // the pair.
        if(side != ConstraintSet.LEFT && side != ConstraintSet.RIGHT)
            throw new IllegalArgumentException("Invalid side value - expected ConstraintSet.LEFT or .RIGHT");

        int oppositeSide = ConstraintSet.LEFT;
        if(side == ConstraintSet.LEFT)
            oppositeSide = ConstraintSet.RIGHT;

        ConstraintLayout viewLayout = (ConstraintLayout)viewHolder.itemView;
        // The set is cloned from the live layout so that constraints this method does not touch
        // are kept when applyTo writes the set back.
        ConstraintSet set = new ConstraintSet();
        set.clone(viewLayout);

        // constrain heading, message and annotation views to the desired side...
        set.connect(viewHolder.headingView.getId(), side, ConstraintSet.PARENT_ID, side);
        set.connect(viewHolder.messageView.getId(), side, ConstraintSet.PARENT_ID, side);
        set.connect(viewHolder.annotationView.getId(), side, ConstraintSet.PARENT_ID, side);

        // ...and remove the constraints to the opposite side
        set.clear(viewHolder.headingView.getId(), oppositeSide);
        set.clear(viewHolder.messageView.getId(), oppositeSide);
        set.clear(viewHolder.annotationView.getId(), oppositeSide);

        set.applyTo(viewLayout);
    }

    /**
     * Colours are checked in order: received messages first, then undelivered sent messages, then
     * all other sent messages.
     */
    private void formatChatItemAsNormal(ChatItemViewHolder viewHolder, ChatMessage chatMessage){
        int backColor;
        if(ChatUtil.isReceivedMessage(chatMessage))
            backColor = ColorHelper.getReceivedChatBackgroundColor();
        else if(ChatUtil.isUndeliveredMessage(chatMessage))
            backColor = ColorHelper.getSentChatUndeliveredBackgroundColor();
        else
            backColor = ColorHelper.getSentChatBackgroundColor();

        viewHolder.messageView.setBubbleColor(backColor);
        // The selected state is reset because a recycled row could still be selected from its
        // previous use.
        viewHolder.itemView.setSelected(false);
    }

    /**
     * Only received messages without a read date qualify, so each message is written as read at
     * most once and sent messages are never touched here.
     */
    private boolean shouldMarkMessageAsRead(ChatMessage chatMessage, boolean isReceivedMessage){
        return (isReceivedMessage && chatMessage.getDateReadByRecipient() == null);
    }

    // executes an asynchronous Realm transaction to mark the message as read, without blocking the UI thread
    private void updateMessageAsReadAsync(ChatMessage chatMessage){
        // Only the ID and read date are passed into the transaction. The managed ChatMessage is
        // not used there; the background transaction re-fetches the message by ID in its own
        // Realm.
        final long messageUniqueID = chatMessage.getUniqueID();

        if(App.LogToConsole)
            Log.d(TAG, "updateMessageAsReadAsync(): messageUniqueID = " + messageUniqueID + ChatUtil.substringOfMessageIfInMMTEST(chatMessage));

        Realm realm = Realm.getDefaultInstance();
        try {
            // The read time is taken on the calling thread at bind time, not when the background
            // transaction eventually runs.
            final Date dateRead = new Date();
            realm.executeTransactionAsync(
                    new Realm.Transaction() {
                        @Override
                        public void execute(Realm transRealm) {
                            ChatMessage chatMessage = ChatUtil.getMessageByID(messageUniqueID, transRealm);
                            if (App.UseVerboseChatLogging && App.LogToConsole)
                                Log.d(TAG, "updateMessageAsReadAsync(): Updating DateReadByRecipient & SessionToken in messageUniqueID " + chatMessage.getUniqueID());

                            chatMessage.setDateReadByRecipient(dateRead);
                            // The session token is stored together with the read date, as part of
                            // the same update.
                            chatMessage.setSessionToken(App.getSessionToken());
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            // The chat sync is requested only after the transaction has committed
                            // successfully; a failed write requests no sync.
                            ChatUtil.chatSyncNeeded();      // request a chat sync for the update
                        }
                    }
            );
        }
        finally{
            realm.close();
        }
    }

    /**
     * Looks up the three child views once per inflated row. onBindViewHolder then reuses them for
     * every message bound to the row.
     */
    static class ChatItemViewHolder extends RecyclerView.ViewHolder {
        final TextView headingView;
        final ChatBubbleTextView messageView;
        final TextView annotationView;

        ChatItemViewHolder(View itemView) {
            super(itemView);
            headingView = itemView.findViewById(R.id.ChatHistoryRow_Heading);
            messageView = itemView.findViewById(R.id.ChatHistoryRow_Message);
            annotationView = itemView.findViewById(R.id.ChatHistoryRow_Annotation);
        }
    }

    /**
     * The four annotation states, each paired with a fixed integer ID from 0 to 3, exposed through
     * getId.
     */
    enum MWChatAnnotationType {
        None(0), AttemptingToSend(1), FailedToSend(2), Read(3);

        final int _id;

        MWChatAnnotationType(int id){
            _id = id;
        }

        public int getId(){
            return _id;
        }
    }
}
