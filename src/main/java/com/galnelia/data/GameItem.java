/*
 * Holds one game's listing data for display and download: name, logo URL, id, setup size, type,
 * two download counters and a download path, plus an icon bitmap that is attached later through
 * setIcon. The full constructor fills every field except the icon; the short one sets only name
 * and id, leaving the other strings and the icon null and both counters zero.
 */
package com.galnelia.data;

import android.graphics.Bitmap;

public class GameItem {
    private String name;
    private String logoUrl;
    private String gameId;
    private String setupSize;
    private String gameType;
    private Bitmap icon;
    private String downloadPath;
    private int downloadBaseCount;
    private int downloadCount;

    // Constructor
    public GameItem(String name, String logoUrl, String gameId, String setupSize, String gameType, int downloadBaseCount, int downloadCount, String downloadPath) {
        this.name = name;
        this.logoUrl = logoUrl;
        this.gameId = gameId;
        this.setupSize = setupSize;
        this.gameType = gameType;
        this.downloadBaseCount = downloadBaseCount;
        this.downloadCount = downloadCount;
        this.setDownloadPath(downloadPath.replaceAll("\\\\",""));
    }

    public GameItem(String name, String gameId) {
        this.name = name;
        this.gameId = gameId;
    }

    public int getDownloadBaseCount() { return downloadBaseCount; }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public String getGameId() {
        return gameId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getName() {
        return name;
    }

    public String getSetupSize() {
        return setupSize;
    }

    public String getGameType() {
        return gameType;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
