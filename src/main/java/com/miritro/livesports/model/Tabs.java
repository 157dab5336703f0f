package com.miritro.livesports.model;

/**
 * A filter tab sent by the server.
 */
public class Tabs {

    private String text;

    public String getText() {
        return text;
    }
}
