package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;

import java.io.IOException;

public class MarketVersionRequest extends BaseRequest {
    public static final String TAG = MarketVersionRequest.class.getCanonicalName();

    public static final Parcelable.Creator<MarketVersionRequest> CREATOR = new MarketVersionRequestCreator();

    public MarketVersionRequest() {
        super(11, 1, false, true);
    }

    public MarketVersionRequest(Parcel in) {
        super(in);
    }

    @Override
    public void doRequest() {
        // The store page for this app's package, in English, under the server domain. For package
        // a.b the query is details?id=a.b&hl=en.
        String param = AppController.getInstance().getStore().getConfig().getDomain() + "store/apps/details?id="
                + AppController.getInstance().getContext().getPackageName() + "&hl=en";

        try {
            HttpUtils.get(param, 2000, 10000, new MarketVersionRequestListener(this));
        } catch (IOException e) {
            e.printStackTrace();
            response = new MarketVersionResponse(2);
        }
    }

    @Override
    public void generateFailedResponse() {
        response = new MarketVersionResponse(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
