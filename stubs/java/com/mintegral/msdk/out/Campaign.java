package com.mintegral.msdk.out;

/**
 * Stand-in for an ad network's native ad campaign: the texts and image URLs shown in a page of
 * ADViewPager.
 */
public class Campaign {

    private String imageUrl;
    private String iconUrl;
    private String appName;
    private String appDesc;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }
}
