/*
 * Holds one station's title, stream link and image reference, fixed at construction; being
 * Serializable, it can be put into an Intent extra or a Bundle.
 */
package com.zalnorix;

import java.io.Serializable;

/**
 * One station of a list handed to PlayerActivity.
 */
public class CurrentPlayListBean implements Serializable {
    private final String title;
    private final String link;
    private final String image;

    /**
     * No argument is checked, so a null given here is later returned by its getter.
     */
    public CurrentPlayListBean(String title, String link, String image) {
        this.title = title;
        this.link = link;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }
}
