/*
 * A chat message record. Its sender flag, text and type can be changed after creation through
 * setters, while id, timestamp and sender id stay as built.
 */
package com.dorrolix.driver.Model;

/**
 * One chat message; msgType "0" is text and "1" a photo whose address is the message.
 */
public class ChatMessage {
    /**
     * isMe is a plain flag set by the caller; nothing here compares senderId with the signed-in
     * user.
     */
    private boolean isMe;
    private String id;
    private String message;
    private String msgType;
    private String timeStamp;
    private String senderId;

    public ChatMessage(boolean isMe, String id, String message, String msgType, String timeStamp, String senderId) {
        this.isMe = isMe;
        this.id = id;
        this.message = message;
        this.msgType = msgType;
        this.timeStamp = timeStamp;
        this.senderId = senderId;
    }

    public boolean getIsMe() {
        return isMe;
    }

    public void setIsMe(boolean isMe) {
        this.isMe = isMe;
    }

    public String getMessage() {
        return message;
    }

    /**
     * When msgType is "1" the message must hold a photo address, so the two setters belong
     * together.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getSenderId() {
        return senderId;
    }
}
