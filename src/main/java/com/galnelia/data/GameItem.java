package com.galnelia.data;

import android.graphics.Bitmap;

public class GameItem {
    private String name;
    private String category;
    private String description;
    private String packageName;
    private String iconUrl;
    private Bitmap icon;
    private String screenshotPath;
    private int rating;
    private int downloads;

    // Constructor
    public GameItem(String name, String category, String description, String packageName, String iconUrl, int rating, int downloads, String screenshotPath) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.packageName = packageName;
        this.iconUrl = iconUrl;
        this.rating = rating;
        this.downloads = downloads;
        this.setScreenshotPath(screenshotPath.replaceAll("\\\\",""));
    }

    public GameItem(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public int getRating() { return rating; }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setScreenshotPath(String screenshotPath) {
        this.screenshotPath = screenshotPath;
    }

    public int getDownloads() {
        return downloads;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getScreenshotPath() {
        return screenshotPath;
    }
}
