/*
 * A mutable holder that fetch fills from the server's JSON: spid and nid are always set, currency
 * and amount may be null, and the parameters map is empty rather than null when the answer has
 * none. getMediationParameters returns the stored map itself, so changes made to it show through.
 */
package com.jalreza.interstitial;

import java.util.HashMap;

/**
 * A spot's distribution, as the ad server answers it.
 */
public class AdstirInterstitialDistResponse {
    private int spId;
    private int nid;
    private String currency;
    private String amount;
    private HashMap<String, String> mediationParameters;

    public int getSpId() {
        return spId;
    }

    public void setSpId(int spId) {
        this.spId = spId;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public HashMap<String, String> getMediationParameters() {
        return mediationParameters;
    }

    public void setMediationParameters(HashMap<String, String> mediationParameters) {
        this.mediationParameters = mediationParameters;
    }
}
