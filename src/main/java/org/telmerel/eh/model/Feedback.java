/*
 * Message payload holding the sender's address, full name and text. It has setters only, and
 * nothing in this class reads the fields back.
 */
package org.telmerel.eh.model;

/**
 * Feedback message sent to the server.
 */
public class Feedback {
    private String emailFrom;
    private String fullName;
    private String message;

    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
