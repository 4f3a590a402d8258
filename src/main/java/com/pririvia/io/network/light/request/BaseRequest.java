/*
 * Abstract base for every request the service runs. It holds the type, priority, persistence and
 * single-instance flags, the expiration and the response that subclasses fill in. Subclasses
 * implement doRequest and generateFailedResponse, and extend the Parcel constructor and
 * writeToParcel by calling super first, so their own fields follow the base ones. equals compares
 * type only. The queue relies on that for single-instance replacement, and NetworkManager keys
 * callbacks by the same type. The helpers post a default multipart upload and read a response body
 * into one string.
 */
package com.pririvia.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public abstract class BaseRequest implements Parcelable {

    /**
     * A lower number means higher priority. The queue's TreeMap ascends, so URGENT (0) runs before
     * LOW (3).
     */
    public static final int REQUEST_PRIORITY_URGENT = 0;
    public static final int REQUEST_PRIORITY_HIGH = 1;
    public static final int REQUEST_PRIORITY_MEDIUM = 2;
    public static final int REQUEST_PRIORITY_LOW = 3;

    /**
     * SenderService lets types 3, 8, 9 and 10 pass without a client ID; other types are queued or
     * failed until one is set.
     */
    public static final int UNIVERSAL_REQUEST_TYPE = 5;
    public static final int CONFIG_REQUEST_TYPE = 2;
    public static final int REGISTRATION_REQUEST_TYPE = 3;
    public static final int TRIP_UPDATE_REQUEST_TYPE = 7;
    public static final int GEOLOCATION_REQUEST_TYPE = 4;
    public static final int FACEBOOK_REG_REQUEST_TYPE = 1;
    public static final int LEGO_TEXT_ME_REQUEST_TYPE = 9;
    public static final int LEGO_CONTACT_ME_REQUEST_TYPE = 10;
    public static final int MARKET_VERSION_REQUEST_TYPE = 11;
    public static final int GCM_REG_ID_REQUEST_TYPE = 12;
    public static final int ENDPOINT_REQUEST_TYPE = 13;
    public static final int ENDPOINT_RESULT_REQUEST_TYPE = 14;
    public static final int CALENDAR_REQUEST_TYPE = 6;
    public static final int LEGO_LOGIN_REQUEST_TYPE = 8;

    /**
     * Passed by ARequest, BRequest and the default upload as a timeout argument to HttpUtils.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 2000;

    public static final String MAP_FORMAT_VER_KEY = "format_ver";
    public static final String MAP_PHONE_DATA_KEY = "phoneData";

    protected int type;
    protected int priority;
    protected boolean persist;
    protected boolean singleInstance;
    /**
     * Zero means no expiry, as isExpired checks. In the code here it is set only when read from a
     * parcel.
     */
    protected long expiration;


    /**
     * Null until doRequest, its listener or generateFailedResponse sets it. SenderService sends
     * whatever is here when the request completes.
     */
    public BaseResponse response;

    public boolean equals(Object that){
        // Two requests of the same type are equal whatever their class or fields. For example, two
        // ARequests with different bundles are equal.
        return that instanceof BaseRequest && ((BaseRequest) that).getType() == this.type;
    }

    public BaseRequest(int type, int priority, boolean persist, boolean singleInstance) {
        this.type = type;
        this.priority = priority;
        this.persist = persist;
        this.singleInstance = singleInstance;
    }

    public abstract void doRequest();

    public boolean isSingleInstance() {
        return singleInstance;
    }

    public boolean isPersist() {
        return persist;
    }

    public boolean isExpired() {
        // For example, expiration 0 never expires, and any value at or before the current time in
        // milliseconds counts as expired.
        return (expiration > 0) && (System.currentTimeMillis() >= expiration);
    }

    protected void upload(String url, String body, HttpUtils.HttpResponseListener listener) throws IOException {
        // The default sends the body as multipart with getDefaultMultipartParams. ARequest and
        // BRequest override it with a plain body post.
        HttpUtils.postMultipart(url, DEFAULT_REQUEST_TIMEOUT, 0, body, getDefaultMultipartParams(), listener);
    }

    protected HashMap<String, String> getDefaultMultipartParams() throws UnsupportedEncodingException {
        HashMap<String, String> result = new HashMap<String, String>();

        // URL-encoding "3" leaves it as "3".
        result.put("version_format", URLEncoder.encode("3", "UTF-8"));
        return result;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public BaseResponse getResponse() {
        return response;
    }

    public long getExpiration() {
        return expiration;
    }


    public abstract void generateFailedResponse();

    /**
     * readLine drops line endings, so the lines are joined with no separator; for example, "a\nb"
     * becomes "ab".
     */
    public String readResponse(InputStream responseStream) throws IOException {
        InputStreamReader streamReader = new InputStreamReader(responseStream);
        BufferedReader reader = new BufferedReader(streamReader);
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    protected String readResponse(HttpResponse response) {
        try {
            InputStream responseStream = response.getEntity().getContent();
            InputStreamReader streamReader = new InputStreamReader(responseStream);
            BufferedReader reader = new BufferedReader(streamReader);

            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } finally {
                // Closing the reader in finally runs even if reading fails, and consumeContent
                // afterwards finishes the entity.
                streamReader.close();
            }
            response.getEntity().consumeContent();
            return builder.toString();
        } catch (Throwable thrown) {
            // Any failure, including an IOException, is rethrown unchanged even though this method
            // declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    public BaseRequest(Parcel source) {
        // Reads in the order type, priority, persist, expiration, singleInstance; subclass fields
        // come after, which is why subclasses call super first.
        type = source.readInt();
        priority = source.readInt();
        persist = source.readByte() != 0;
        expiration = source.readLong();
        singleInstance = source.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the base fields in the same sequence the Parcel constructor reads them.
        dest.writeInt(type);
        dest.writeInt(priority);
        dest.writeByte(persist ? (byte) 1 : (byte) 0);
        dest.writeLong(expiration);
        dest.writeInt(singleInstance ? 1 : 0);
    }

    @Override
    public String toString() {
        return "BaseRequest{" +
                "type=" + type +
                '}';
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to an erased T lets a checked exception escape without being declared. Callers
        // write "throw sneakyThrow(...)" so Java treats the call as ending the method.
        throw (T) thrown;
    }
}
