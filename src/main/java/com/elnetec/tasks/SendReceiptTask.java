package com.elnetec.tasks;

import android.content.Context;
import android.util.Log;

import com.elnetec.db.dao.ChatDao;
import com.elnetec.model.ChatMessage;
import com.elnetec.session.SessionManager;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;

import java.util.List;

/**
 * Sends read receipts (urn:xmpp:delivery "read") for a batch of messages from the other user
 * over the open chat, off the main thread, and records each as read (status 3). Messages sent by
 * the local user, and messages already read, are skipped. It stops at the first failed send.
 */
public class SendReceiptTask extends ApiTask<Void, Integer> {

    private static final String DOMAIN = "@messenger.example";

    private final Chat chat;
    private final String userId;
    private final List<ChatMessage> messages;

    public SendReceiptTask(Context context, Chat chat, String userId, List<ChatMessage> messages) {
        super(context, null);
        this.chat = chat;
        this.userId = userId;
        this.messages = messages;
    }

    @Override
    protected Integer call(Void... params) throws Exception {
        String localUser = SessionManager.getInstance(context).getUsername();
        int sent = 0;
        for (ChatMessage message : messages) {
            if (!userId.equals(message.getSender()) || message.getStatus() == ChatMessage.STATUS_READ) {
                continue;
            }
            try {
                Message receipt = new Message();
                receipt.setTo(userId + DOMAIN);
                receipt.setFrom(localUser + DOMAIN);
                receipt.setType(Message.Type.chat);
                receipt.addExtension(StandardExtensionElement.builder("read", "urn:xmpp:delivery")
                        .addAttribute("message-id", message.getId()).build());
                chat.sendMessage(receipt);
            } catch (Exception e) {
                Log.w("SendReceiptTask", "read receipt not sent for " + message.getId(), e);
                break;
            }
            message.setStatus(ChatMessage.STATUS_READ);
            ChatDao.getInstance(context).updateStatus(message.getId(), ChatMessage.STATUS_READ);
            sent++;
        }
        return sent;
    }
}
