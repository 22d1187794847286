package io.pelveria.linki.model;

import java.io.Serializable;

/**
 * Serializable user record, as the server sends it. The logged-in user is stored on the device
 * with its token; meetings hold their owner and invitee as users.
 */
public final class User implements Serializable {
    final static long serialVersionUID = 1L;

    //
    // Stored fields.
    //

    private int id;
    /**
     * International form without the leading "+", as the server keeps it.
     */
    private String cell;
    private String firstName;
    private String lastName;
    private String email;
    private Boolean confirmed;
    /**
     * Set on the device after the passcode swap; the server does not send it.
     */
    private String token;
    /**
     * The push token last accepted by the server, kept on the device.
     */
    private String androidNotificationToken;

    //
    // Computed properties.
    //

    /**
     * First and last name; a placeholder user created from a cell has neither, so its cell is
     * shown instead.
     */
    public String fullName() {
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return name.isEmpty() ? "+" + cell : name;
    }

    /**
     * The first name, or the fallback when there is none.
     */
    public String shortName(String fallback) {
        return firstName != null && !firstName.isEmpty() ? firstName : fallback;
    }

    //
    // Standard getters and setters.
    //

    public int getId() {
        return id;
    }

    public String getCell() {
        return cell;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAndroidNotificationToken() {
        return androidNotificationToken;
    }

    public void setAndroidNotificationToken(String androidNotificationToken) {
        this.androidNotificationToken = androidNotificationToken;
    }
}
