package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

public class EndpointResponse extends BaseResponse {
    /**
     * A fixed default body that getBody returns until handleBody replaces it, including after
     * unparcelling.
     */
    private String body = "{\"msg\":{\"cid\":2},\"ts\":1434608402}";

    public static final Parcelable.Creator<EndpointResponse> CREATOR = new EndpointResponseCreator();

    public EndpointResponse(int status) {
        super(13, status);
    }

    public EndpointResponse(Parcel in) {
        super(in);
    }

    @Override
    public void handleBody(String body) {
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
