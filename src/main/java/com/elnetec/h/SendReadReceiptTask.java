/*
 * Runs on the AsyncTask background thread over the caller's message list and skips messages that
 * have no id or are already read. For each other message it sends a room message with a "read"
 * extension naming that message's id. The status changes are made on the shared ChatMessage
 * objects, so the caller sees them.
 */
package com.elnetec.h;

import android.content.Context;
import android.os.AsyncTask;

import com.elnetec.db.dao.GroupChatDao;
import com.elnetec.model.ChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.List;

/**
 * Sends a read receipt to the room for each given message that is not yet marked read (status 3),
 * then marks it read in memory and in the group chat store. A message whose receipt cannot be
 * sent keeps its status and is retried by a later batch.
 */
public class SendReadReceiptTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final MultiUserChat multiUserChat;
    private final String roomId;
    private final List<ChatMessage> messages;

    public SendReadReceiptTask(Context context, MultiUserChat multiUserChat, String roomId, List<ChatMessage> messages) {
        // Keeping the application context means the task holds no activity.
        this.context = context.getApplicationContext();
        this.multiUserChat = multiUserChat;
        this.roomId = roomId;
        this.messages = messages;
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (ChatMessage msg : messages) {
            // Cancellation is checked once per message, so a cancelled task stops before its next
            // send.
            if (isCancelled()) {
                break;
            }
            if (msg.getId() == null || msg.getStatus() == ChatMessage.STATUS_READ) {
                continue;
            }
            try {
                Message message = new Message();
                message.setTo(multiUserChat.getRoom());
                message.addExtension(StandardExtensionElement
                        .builder("read", "urn:xmpp:delivery")
                        .addAttribute("message-id", msg.getId())
                        .build());
                multiUserChat.sendMessage(message);
                // The status is set only after sendMessage returns. The catch lets one failed
                // message leave the rest of the batch running.
                msg.setStatus(ChatMessage.STATUS_READ);
                GroupChatDao.getInstance(context).updateStatus(roomId, msg.getId(), ChatMessage.STATUS_READ);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
