/*
 * Serializable value object for a chat message, with plain getters and setters and a parser for
 * the backend's JSON. Identity rests on the id alone. Copies of one message with a different
 * status or body therefore compare equal and hash alike, so collections can find a message again
 * after its delivery state changes.
 */
package com.elnetec.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One chat message, one-to-one or in a group. Sender and recipient are user ids (XMPP local
 * parts); a group message also carries its room id.
 */
public class ChatMessage implements Serializable {

    /**
     * Fixed so that serialized messages still read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /** Delivery states: 0 sending, 1 sent, 2 delivered, 3 read. */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_DELIVERED = 2;
    public static final int STATUS_READ = 3;

    private String id;
    private String roomId;
    private String sender;
    private String recipient;
    private String body;
    private String translatedBody;
    private String metadata;
    private String sourceLanguage;
    private String targetLanguage;
    /**
     * Starts at 1, the same default fromJson uses when the JSON has no type.
     */
    private int type = 1;
    private int mediaType;
    /**
     * A new object starts at STATUS_SENDING, but a parsed one gets STATUS_SENT when the JSON omits
     * status.
     */
    private int status;
    private long timestamp;

    public ChatMessage() {
    }

    /** A message as the backend's history endpoints send it. */
    public static ChatMessage fromJson(JSONObject json) {
        // Every field has a fallback, so a record with missing keys still parses. Id, sender,
        // recipient and body default to an empty string. Room id, translation, metadata and both
        // languages default to null, so a message without room_id keeps a null roomId. Media type
        // and timestamp default to 0. JSON keys differ from field names; for example, src_lang
        // fills sourceLanguage.
        ChatMessage message = new ChatMessage();
        message.id = json.optString("id", "");
        message.roomId = json.optString("room_id", null);
        message.sender = json.optString("sender", "");
        message.recipient = json.optString("recipient", "");
        message.body = json.optString("body", "");
        message.translatedBody = json.optString("translated_body", null);
        message.metadata = json.optString("metadata", null);
        message.sourceLanguage = json.optString("src_lang", null);
        message.targetLanguage = json.optString("target_lang", null);
        message.type = json.optInt("type", 1);
        message.mediaType = json.optInt("media_type", 0);
        message.status = json.optInt("status", STATUS_SENT);
        message.timestamp = json.optLong("timestamp", 0);
        return message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTranslatedBody() {
        return translatedBody;
    }

    public void setTranslatedBody(String translatedBody) {
        this.translatedBody = translatedBody;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public void setSourceLanguage(String sourceLanguage) {
        this.sourceLanguage = sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    /** Message kind: 1 text, 5 member removed, 6 member left, 7 delete request. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both ids are the same non-null string, so a message with no id equals no
        // other message.
        return o instanceof ChatMessage && id != null && id.equals(((ChatMessage) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals; every id-less message hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
