/*
 * An immutable record of one chat thread, built by a positional seven-string constructor and read
 * by ChatListAdapter.
 */
package com.dorrolix.driver.Model;

/**
 * One chat thread: the partner and the last message.
 */
public class ChatList {

    private String receiverId;
    /**
     * ChatListAdapter treats "1" as online and any other value, null included, as offline;
     * getOnlineStstus returns it unchanged.
     */
    private String onlineStatus;
    /**
     * A null or empty picture address makes ChatListAdapter show its default picture.
     */
    private String image;
    private String name;
    private String time;
    private String message;
    private String senderId;

    public ChatList(String receiverId, String onlineStatus, String image, String name, String time, String message, String senderId) {
        this.receiverId = receiverId;
        this.onlineStatus = onlineStatus;
        this.image = image;
        this.name = name;
        this.time = time;
        this.message = message;
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public String getOnlineStstus() {
        return onlineStatus;
    }
}
