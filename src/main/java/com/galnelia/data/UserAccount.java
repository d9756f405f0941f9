/*
 * Builds an account record from a JSON object string and exposes its fields through plain getters
 * and setters. fromJson makes fourteen getString lookups and one getInt lookup, in order, and
 * passes each result to the matching setter. Money, rank and account values stay as the strings
 * the JSON supplies; only the account type is numeric. Any parse or lookup failure is printed and
 * swallowed, so callers learn of it only through what the returned reference holds.
 */
package com.galnelia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {
    private String userId;
    private String loginName;
    private String avatarPath;
    private String rank;
    private String recommendRank;
    private String accountMoney;
    private String paymentMoney;
    private String accountType;
    private String accountName;
    private String accountNumber;
    private String paymentTotal;
    private String phoneNumber;
    private String realName;
    private String nickname;
    /**
     * Stays 0 until fromJson or setType assigns it.
     */
    private int type;

    /**
     * Returns null only when the text itself cannot be parsed as a JSON object, because the
     * account is created right after parsing succeeds. If a later key is missing, the fields read
     * before it are set and the rest stay null, with type left at 0. For example, JSON lacking
     * NickName yields an account whose nickname is null and whose type is 0.
     */
    public static UserAccount fromJson(String jsonString) {
        UserAccount userAccount = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            userAccount = new UserAccount();
            userAccount.setUserId( jsonObject.getString("PlayerID") );
            userAccount.setLoginName( jsonObject.getString("Loginname") );
            // Every backslash is stripped from the avatar path, so escaped slashes such as \/
            // become /.
            userAccount.setAvatarPath( jsonObject.getString("Avatar").replaceAll("\\\\","") );
            userAccount.setRank( jsonObject.getString("rank") );
            userAccount.setRecommendRank( jsonObject.getString("RecommandRank") );
            userAccount.setAccountMoney( jsonObject.getString("AccountMoney") );
            userAccount.setPaymentMoney( jsonObject.getString("PaymentMoney") );
            userAccount.setAccountType( jsonObject.getString("AccountType") );
            userAccount.setAccountName( jsonObject.getString("AccountName") );
            userAccount.setAccountNumber( jsonObject.getString("AccountNumber") );
            userAccount.setPaymentTotal( jsonObject.getString("PaymentMoney") );
            userAccount.setPhoneNumber( jsonObject.getString("PhoneNumber") );
            userAccount.setRealName( jsonObject.getString("realname") );
            userAccount.setNickname( jsonObject.getString("NickName") );
            // getInt throws JSONException when Type is absent or cannot be read as a number; as
            // the last lookup, all string fields are already set in that case.
            userAccount.setType( jsonObject.getInt("Type") );
        } catch (JSONException e) {
            // The exception is only printed; the method still returns whatever userAccount holds
            // at this point.
            e.printStackTrace();
        }
        return userAccount;
    }

    public String getUserId() {
        return userId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRank() {
        return rank;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getRecommendRank() {
        return recommendRank;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getAccountMoney() {
        return accountMoney;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getPaymentMoney() {
        return paymentMoney;
    }

    public void setRecommendRank(String recommendRank) {
        this.recommendRank = recommendRank;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountMoney(String accountMoney) {
        this.accountMoney = accountMoney;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setPaymentMoney(String paymentMoney) {
        this.paymentMoney = paymentMoney;
    }

    public String getPaymentTotal() {
        return paymentTotal;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getRealName() {
        return realName;
    }

    public void setPaymentTotal(String paymentTotal) {
        this.paymentTotal = paymentTotal;
    }

    public String getNickname() {
        return nickname;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getType() {
        return type;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
