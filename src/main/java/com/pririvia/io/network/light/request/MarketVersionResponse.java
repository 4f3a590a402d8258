package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

public class MarketVersionResponse extends BaseResponse {
    private String body;

    public static final Parcelable.Creator<MarketVersionResponse> CREATOR = new MarketVersionResponseCreator();

    public MarketVersionResponse(int status) {
        super(11, status);
    }

    public MarketVersionResponse(Parcel in) {
        super(in);
    }

    @Override
    public void handleBody(String body) {
        // Stores the raw reply without parsing it, so the status is not changed here.
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
