/*
 * Holds a Gson-deserialized configuration response: an auth token with a yyyy-MM-dd expiry string,
 * a config ID and version, and a data payload whose url, feature and scoring maps are returned
 * directly. merge folds another response into this one while holding the instance lock.
 */
package com.pririvia.app.config;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ConfigResponse2<T extends ConfigData> {

    @SerializedName("auth_token")
    private String auth_token;

    @SerializedName("auth_token_expired")
    private String auth_token_expired;

    @SerializedName("configID")
    int configID;

    @SerializedName("configVer")
    int configVer;

    @SerializedName("data")
    public T data;


    public String getAuth_token_expired() {
        return auth_token_expired;
    }

    public ConfigResponse2() {
        data = (T) new ConfigData();
    }


    String getAuthToken()
    {
        return auth_token == null ? "" : auth_token;
    }

    boolean isAuthTokenExpired() {
        boolean is_expired = false;

        if(auth_token_expired != null)
        {
            // token expiration date is in yyyy-MM-dd format
            String victim = auth_token_expired;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Date victim_date = format.parse(victim);
                Date now =  new Date();
                // The parsed date is midnight at the start of that day, so a token dated today
                // already counts as expired; a null or unparsable value leaves the result false.
                is_expired = victim_date.compareTo(now) < 0;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return is_expired;
    }

    public HashMap<String, String> getUrls() {
        return data.urls;
    }

    public HashMap<String, String> getFeatures() {
        return data.features;
    }

    public HashMap<String, HashMap<String, Object>> getScoringParams() {
        return data.scoringParams;
    }

    public synchronized void merge(ConfigResponse2 other) {
        if (other != null) {
            this.data.merge2(other);

            if (this.configVer == 0 && other.configVer != 0) {
                this.configVer = other.configVer;
            }

            // The other ID is taken when this one is 0 (even if the other is also 0), or when they
            // differ and the other is non-zero; e.g. 3 merged with 5 gives 5, 3 with 0 stays 3.
            if (this.configID == 0
                    || this.configID != other.configID &&  other.configID != 0 ) {
                this.configID = other.configID;
            }
        }
    }
}
