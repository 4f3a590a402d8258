package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.app.AppController;
import com.pririvia.app.DeviceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lib.json.util.JsonUtil;

/**
 * Uploads the current config id and version. Type 2 is the same code ConfigResponse uses.
 */
public class ConfigRequest extends BaseRequest {
    public static final String TAG = ConfigRequest.class.getCanonicalName();
    private int configId;
    private int configVersion;

    public static final Parcelable.Creator<ConfigRequest> CREATOR = new ConfigRequestCreator();

    public ConfigRequest(int configId, int configVersion) {
        super(2, 1, false, true);
        this.configId = configId;
        this.configVersion = configVersion;
    }

    public ConfigRequest(Parcel in) {
        super(in);
        configId = in.readInt();
        configVersion = in.readInt();
    }

    @Override
    public void doRequest() {
        String payload = buildPayload();
        // A null payload fails as wrong data (4) without any network call.
        if (payload == null) {
            response = new ConfigResponse(4);
        } else {
            try {
                String config = AppController.getInstance().getStore().getConfig().getConfigUrl();
                upload(config, payload, new ConfigCallback(this));
            } catch (IOException e) {
                e.printStackTrace();
                response = new ConfigResponse(2);
            }
        }
    }

    /**
     * The keys sent are phoneData, format_ver, configID and configVer.
     */
    private String buildPayload() {
        Map<String, Object> items = new HashMap<String, Object>();
        items.put("phoneData", DeviceUtils.getCommonParams());
        items.put("format_ver", AppController.getInstance().getStore().getNotifier().getName());
        items.put("configID", configId);
        items.put("configVer", configVersion);

        return JsonUtil.toJson(items);
    }

    @Override
    public boolean equals(Object o) {
        // Only configId decides equality, so two requests that differ only in version still match.
        return super.equals(o) ? ((ConfigRequest) o).configId == configId : false;
    }

    @Override
    public void generateFailedResponse() {
        response = new ConfigResponse(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(configId);
        dest.writeInt(configVersion);
    }
}
