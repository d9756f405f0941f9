/*
 * Click handler that passes its JSON item to activity.showNews, so each list entry opens its own
 * news content.
 */
package com.galnelia.custom;

import android.view.View;

import com.galnelia.gamesapp.MainActivity;

import org.json.JSONObject;

public class ItemClickListener implements View.OnClickListener {
    private MainActivity activity;
    private JSONObject itemData;

    public ItemClickListener(MainActivity activity, JSONObject itemData) {
        this.activity = activity;
        this.itemData = itemData;
    }

    @Override
    public void onClick(View view) {
        activity.showNews(itemData);
    }
}
