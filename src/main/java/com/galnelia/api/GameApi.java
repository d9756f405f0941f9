/*
 * Sends every call of the game's web service as a UTF-8 form POST and hands back the raw reply
 * text, leaving JSON decoding to parseResponse. Each public wrapper flattens its arguments into
 * alternating name and value strings for post. post builds the body, targets serviceUrl() plus the
 * method name, and returns null on any non-200 status or exception. The calls block on the
 * network, so the fragments run them on their own HandlerThread and pass the text to
 * parseResponse, whose Message they send to a main-thread Handler. isNetworkConnected is the check
 * they make before posting such a task.
 */
package com.galnelia.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the game's web service. Every call is a form POST of its parameters to
 * serviceUrl + methodName and returns the reply body, or null on any failure.
 */
public class GameApi {

    /**
     * Read on every call, so setting the gameapi.url system property redirects all later requests.
     * The value is joined to the method name with no separator, so it must end with a slash.
     */
    private static String serviceUrl() {
        return System.getProperty("gameapi.url", "https://app.gamesite.example/WebService/");
    }

    /**
     * namesAndValues alternates name, value, name, value. An odd count reaches past the end at
     * namesAndValues[i + 1], and that exception, like any other here, is caught below and turns
     * into null.
     */
    private static String post(String methodName, String... namesAndValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // The ampersand goes only between pairs, so a call with no pairs, such as
                // getTopNews, posts an empty body.
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as an empty field rather than dropped, so the server still
                // sees the name; for example a null loginName gives loginName=.
                String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
                // Both name and value are form-encoded, so a keyword of a b&c becomes
                // keyword=a+b%26c and cannot break the pair boundaries.
                body.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            // URLEncoder output is plain ASCII, so these bytes are exactly the characters of the
            // encoded body.
            byte[] bytes = body.toString().getBytes("UTF-8");

            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl() + methodName).openConnection();
            // Connecting may take up to 5 seconds and each read up to 10. A timeout throws, and
            // the catch turns it into null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // The body must be written and closed before getResponseCode, which completes the
            // request and reads the status line.
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            // Only 200 counts as a reply. Any other status, including other 2xx codes, gives null,
            // which parseResponse reports as the failure text.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return null;
            }
            InputStream in = connection.getInputStream();
            // The whole body is collected as bytes in 1024-byte chunks and decoded once at the
            // end, so a multi-byte UTF-8 character split across two reads still decodes correctly.
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                reply.write(buffer, 0, length);
            }
            in.close();
            connection.disconnect();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            // Every failure path returns null, so callers cannot tell a timeout from a bad URL;
            // only the printed stack trace shows which.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports whether the active network is up at the moment of the call. With no active network,
     * NetworkInfo is null and the result is false. A true result does not mean the service
     * answers, so post can still return null.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A null reply gives what 0 with the failure text; Success gives code with DataInfo as text;
     * otherwise what 0 with the Message; a reply that is no JSON gives what 0 with the raw text.
     */
    public static Message parseResponse(String response, int code) {
        // Starts as what 0, the failure marker, so every path except an explicit Success true
        // leaves it there.
        Message message = new Message();
        message.what = 0;
        if (response == null) {
            message.obj = "服务器请求失败！";
            return message;
        }
        try {
            // Any parse or lookup failure jumps to the catch, such as a missing Success key or a
            // reply that is not JSON at all.
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("Success")) {
                // getString coerces non-string values to their JSON text, so a DataInfo that is an
                // array arrives as that text. The gift and income lists parse it again as a
                // JSONArray.
                message.obj = json.getString("DataInfo");
                // Callers choose code, and it must differ from 0 or a success would look like a
                // failure to their handlers; every caller shown passes 1.
                message.what = code;
            } else {
                message.obj = json.getString("Message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            message.obj = response;
        }
        return message;
    }

    /**
     * Numeric arguments are turned into decimal text here; for example, count 5 is posted as
     * count=5.
     */
    public static String getAdInfoList(int count) {
        return post("getAdInfoList", "count", String.valueOf(count));
    }

    public static String getTopNews() {
        return post("getTopNews");
    }

    public static String getGamesHotList(String count) {
        return post("getGamesHotList", "count", count);
    }

    public static String getGamesTypeList() {
        return post("getGamesTypeList");
    }

    public static String getGamesList(String typeId, String pageSize, String pageIndex) {
        return post("getGamesList", "typeId", typeId, "pageSize", pageSize, "pageIndex", pageIndex);
    }

    public static String searchGames(String keyword) {
        return post("searchGames", "keyword", keyword);
    }

    public static String getGameGifts() {
        return post("getGameGifts");
    }

    public static String getAppVersion(int type) {
        return post("getAppVersion", "type", String.valueOf(type));
    }

    public static String loginPlayer(String loginName, String password) {
        return post("loginPlayer", "loginName", loginName, "password", password);
    }

    /**
     * fallbackId and deviceId are posted like any other field, so passing null sends them empty
     * rather than leaving them out.
     */
    public static String registerPlayerByPhone(String phoneNumber, String verifyCode, String password,
            String fallbackId, String deviceId) {
        return post("registerPlayerByPhone", "phoneNumber", phoneNumber, "verifyCode", verifyCode,
                "password", password, "fallbackId", fallbackId, "deviceId", deviceId);
    }

    public static String registerPlayerByLoginName(String loginName, String password, String fallbackId,
            String deviceId) {
        return post("registerPlayerByLoginName", "loginName", loginName, "password", password,
                "fallbackId", fallbackId, "deviceId", deviceId);
    }

    public static String createPhoneCaptcha(String phoneNumber) {
        return post("createPhoneCaptcha", "phoneNumber", phoneNumber);
    }

    public static String resetPlayerPasswordByVerifyCode(String phoneNumber, String verifyCode, String password) {
        return post("resetPlayerPasswordByVerifyCode", "phoneNumber", phoneNumber, "verifyCode", verifyCode,
                "password", password);
    }

    /**
     * BindAccountFragment's loginName may be null when the login reply lacked Loginname; post then
     * sends it as an empty field.
     */
    public static String bindPlayerPhone(String loginName, String phoneNumber, String verifyCode) {
        return post("bindPlayerPhone", "loginName", loginName, "phoneNumber", phoneNumber, "verifyCode", verifyCode);
    }

    public static String getPlayerInfoById(String playerId) {
        return post("getPlayerInfoById", "playerId", playerId);
    }

    public static String getSignInQueryInfo(String playerId) {
        return post("getSignInQueryInfo", "playerId", playerId);
    }

    public static String playerSignIn(String playerId) {
        return post("playerSignIn", "playerId", playerId);
    }

    /**
     * All five fields, payPassword included, go in the POST body, not in the URL.
     */
    public static String requestPlatformPayment(String playerId, String loginName, String channel, String amount,
            String payPassword) {
        return post("requestPlatformPayment", "playerId", playerId, "loginName", loginName, "channel", channel,
                "amount", amount, "payPassword", payPassword);
    }

    /**
     * serviceType is converted from an int, while amount is passed through as the caller's string,
     * so its format is whatever the caller supplies.
     */
    public static String requestAlipayOrder(String playerId, int serviceType, String amount) {
        return post("requestAlipayOrder", "playerId", playerId, "serviceType", String.valueOf(serviceType),
                "amount", amount);
    }

    public static String requestUnionPayOrder(String playerId, int serviceType, String amount) {
        return post("requestUnionPayOrder", "playerId", playerId, "serviceType", String.valueOf(serviceType),
                "amount", amount);
    }

    public static String getPlayerIncomeStatistics(String playerId) {
        return post("getPlayerIncomeStatistics", "playerId", playerId);
    }

    /**
     * pageIndex is 1-based as IncomeListFragment uses it: once 10 records are shown, it asks for
     * page 2.
     */
    public static String getPlayerIncomes(String playerId, String pageSize, String pageIndex) {
        return post("getPlayerIncomes", "playerId", playerId, "pageSize", pageSize, "pageIndex", pageIndex);
    }

    /**
     * state is posted as given; IncomeListFragment always passes "9" for its withdrawal list.
     */
    public static String getPlayerCashs(String playerId, String state, String pageSize, String pageIndex) {
        return post("getPlayerCashs", "playerId", playerId, "state", state, "pageSize", pageSize,
                "pageIndex", pageIndex);
    }

    public static String createPlayerCash(String playerId, String money) {
        return post("createPlayerCash", "playerId", playerId, "money", money);
    }

    public static String getPlayerRecommenders(String playerId, String pageSize, String pageIndex) {
        return post("getPlayerRecommenders", "playerId", playerId, "pageSize", pageSize, "pageIndex", pageIndex);
    }

    public static String getChannelStatInfo(String playerId) {
        return post("getChannelStatInfo", "playerId", playerId);
    }

    public static String getChannelGamesList(String playerId, String commissionRatio, String gameId,
            String pageSize, String pageIndex) {
        return post("getChannelGamesList", "playerId", playerId, "commissionRatio", commissionRatio,
                "gameId", gameId, "pageSize", pageSize, "pageIndex", pageIndex);
    }

    public static String getAllChannelGames(String playerId) {
        return post("getAllChannelGames", "playerId", playerId);
    }

    public static String addChannelGame(String playerId, String channelPlayerId, String gameId, String platform,
            String prorata) {
        return post("addChannelGame", "playerId", playerId, "channelPlayerId", channelPlayerId, "gameId", gameId,
                "platform", platform, "prorata", prorata);
    }

    public static String getChannelsList(String playerId, String channelId, String pageSize, String pageIndex) {
        return post("getChannelsList", "playerId", playerId, "channelId", channelId, "pageSize", pageSize,
                "pageIndex", pageIndex);
    }

    public static String addChannel(String playerId, String loginName, String password) {
        return post("addChannel", "playerId", playerId, "loginName", loginName, "password", password);
    }

    public static String lockChannel(String playerId, String channelPlayerId) {
        return post("lockChannel", "playerId", playerId, "channelPlayerId", channelPlayerId);
    }

    public static String getGiftRecords(String playerId, String pageSize, String pageIndex) {
        return post("getGiftRecords", "playerId", playerId, "pageSize", pageSize, "pageIndex", pageIndex);
    }

    public static String changePlayerPayPassword(String playerId, String payPassword, String verifyCode) {
        return post("changePlayerPayPassword", "playerId", playerId, "payPassword", payPassword,
                "verifyCode", verifyCode);
    }

    public static String verifyPlayerRealName(String loginName, String verifyCode, String realName, String idCard) {
        return post("verifyPlayerRealName", "loginName", loginName, "verifyCode", verifyCode, "realName", realName,
                "idCard", idCard);
    }

    public static String relieveRealNameVerification(String loginName, String verifyCode) {
        return post("relieveRealNameVerification", "loginName", loginName, "verifyCode", verifyCode);
    }

    public static String unbindPlayerPhone(String loginName, String phoneNumber, String verifyCode,
            String newLoginName) {
        return post("unbindPlayerPhone", "loginName", loginName, "phoneNumber", phoneNumber,
                "verifyCode", verifyCode, "newLoginName", newLoginName);
    }

    public static String bindPlayerAccount(String playerId, String idCard, String verifyCode, String accountType,
            String accountName, String accountNumber) {
        return post("bindPlayerAccount", "playerId", playerId, "idCard", idCard, "verifyCode", verifyCode,
                "accountType", accountType, "accountName", accountName, "accountNumber", accountNumber);
    }
}
