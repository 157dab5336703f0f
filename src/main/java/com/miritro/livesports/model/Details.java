/*
 * Holds one row of the match list as Retrofit's Gson converter fills it from the server's JSON,
 * matching each field to the key of the same name; the getters only read, and a key the JSON omits
 * leaves the Java default.
 */
package com.miritro.livesports.model;

/**
 * One row of the match list, as the server sends it: a match, or a channel when layout is true.
 */
public class Details {

    private String league;
    private String teamOne;
    private String teamTwo;
    private String teamOneImage;
    private String teamTwoImage;
    private String leftTopInfo;
    private String rightTopInfo;
    private String centerInfo;
    private String bottomInfo;
    /**
     * Zero when the JSON omits it; in the tests a row without it shows 30sp and row 1 shows its
     * 20sp.
     */
    private int matchInfoFontSize;
    /**
     * May be empty: the tests expect a tapped row with an empty link to start nothing.
     */
    private String streamLink;
    private String agent;
    private String referer;
    private String origin;
    /**
     * True marks a channel row, whose names fill the channel fields; false when absent.
     */
    private boolean layout;

    public String getLeague() {
        return league;
    }

    public String getTeamOne() {
        return teamOne;
    }

    public String getTeamTwo() {
        return teamTwo;
    }

    public String getTeamOneImage() {
        return teamOneImage;
    }

    public String getTeamTwoImage() {
        return teamTwoImage;
    }

    public String getLeftTopInfo() {
        return leftTopInfo;
    }

    public String getRightTopInfo() {
        return rightTopInfo;
    }

    public String getCenterInfo() {
        return centerInfo;
    }

    public String getBottomInfo() {
        return bottomInfo;
    }

    public int getMatchInfoFontSize() {
        return matchInfoFontSize;
    }

    public String getStreamLink() {
        return streamLink;
    }

    public String getAgent() {
        return agent;
    }

    public String getReferer() {
        return referer;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean getLayout() {
        return layout;
    }
}
