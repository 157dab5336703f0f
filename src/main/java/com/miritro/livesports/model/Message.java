package com.miritro.livesports.model;

/**
 * A message from the server, shown as a dialog to the installs that its app id and version name.
 */
public class Message {

    private String title;
    private String message;
    private String positiveBtn;
    private String positiveBtnLink;
    private String negativeBtn;
    private String imgUrl;
    private String bgColor;
    private String appId;
    private String appVersion;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveBtn() {
        return positiveBtn;
    }

    public String getPositiveBtnLink() {
        return positiveBtnLink;
    }

    public String getNegativeBtn() {
        return negativeBtn;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
