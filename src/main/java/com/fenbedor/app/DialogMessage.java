package com.fenbedor.app;

/**
 * The title and text of a dialog, handed to MobileActivity's handler.
 */
public class DialogMessage {

    public String title;
    public String message;

    public DialogMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
