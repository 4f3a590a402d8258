/*
 * Posts the current trip JSON and the caller's tips version to the trip tips URL and turns the
 * reply into a TipsResponse. Unlike the other requests, it makes the HTTP call itself with Apache
 * HttpClient, synchronously inside doRequest, and reads the status code and body there. The result
 * is status 4 when the body can't be built. It is a status 2 response when the URL is missing, on
 * non-200 replies, or on IOException. Otherwise a status -1 response is passed through
 * TipsResponse.handleBody. Failure paths also log a debug event.
 */
package com.velsavan.bestdriver.io.network.light.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pririvia.co.de.engine.EventLogger;
import com.pririvia.app.AppController;
import com.pririvia.io.network.light.request.BaseRequest;
import com.velsavan.bestdriver.app.SharedComponents;

import lib.json.util.JsonUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsRequest extends BaseRequest {
    private static final String TAG = TipsRequest.class.getCanonicalName();

    public static final Parcelable.Creator<TipsRequest> CREATOR = new TipsRequestCreator();
    
    /**
     * The version the caller already has, sent to the server as tripTipsVersion.
     */
    private int tripTipsVersion;

    public TipsRequest(int tripTipsVersion) {
		super(700, 2, false, true);
		this.tripTipsVersion = tripTipsVersion;
    }

    /**
     * Base fields first via super, then the version int, matching writeToParcel.
     */
    public TipsRequest(Parcel in) {
		super(in);
		tripTipsVersion = in.readInt();
    }

    private String buildRequestBody() {
    	JSONObject json;
		try {
			json = new JSONObject();
			// If getTripJson returns null, put stores no driverData key and the body carries only
			// the version.
			json.put("driverData", SharedComponents.getConfig().getTripJson());
			json.put("tripTipsVersion", tripTipsVersion);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return JsonUtil.toJsonString(json);
    }

    @Override
    public void generateFailedResponse() {
		response = new TipsResponse(2);
    }

    @Override
    public void doRequest() {
		String bodyData = buildRequestBody();
		if(bodyData == null) {
			response = new TipsResponse(4);
		}
		else {
	        try {
	            String url = SharedComponents.getConfigWrapper().getTripTipsUrl();
	            // A missing URL has no separate status. It logs and reuses generateFailedResponse,
	            // so response ends up as status 2.
	            if(url == null) {
	            	EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Driving tips verions not changed, trip tips API URL not found");
	            	generateFailedResponse();
	            	return;
	            }
				// Blocks the calling thread until the server answers. postRequest applies the given
				// timeout to both the connect and the read steps.
				HttpResponse httpResp = postRequest(url, bodyData, 2000);
		        int statusCode = httpResp.getStatusLine().getStatusCode();
		        
		        // Only exactly 200 counts as success. Any other code, including other 2xx codes,
		        // gives status 2.
		        if(statusCode != HttpStatus.SC_OK) {
		            response = new TipsResponse(2);
		        }
		        else {
		            String stringBody = readResponse(httpResp);
		        	// Status -1 is set first on purpose, because TipsResponse.handleBody skips
		        	// parsing only for status 2 or 4 or a null body.
		        	response = new TipsResponse(-1);
		        	response.handleBody(stringBody);
		        }
	        }
	        catch (IOException e) {
				e.printStackTrace();
				EventLogger.getInstance().logEvent(EventLogger.EventType.debug, "Driving tips verions not changed, error in server  error :" + e.getMessage());
				response = new TipsResponse(2);
	        }
		}
    }
    
    /**
     * Creates a new DefaultHttpClient on every call and tags the POST with an apptype header taken
     * from the notifier's status. The caller reads the returned response's entity.
     */
    protected HttpResponse postRequest(String url, String body, int timeout)
			throws IOException {
		HttpPost httpPost = new HttpPost(url);
		HttpClient httpClient;
		BasicHttpParams httpParameters = new BasicHttpParams();
		httpPost.setHeader("apptype", String.valueOf(AppController.getInstance().getStore().getNotifier().getStatus()));
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		httpPost.setParams(httpParameters);
		httpClient = new DefaultHttpClient(httpParameters);
		// The string is encoded with StringEntity's default charset, and an encoding failure
		// surfaces as an IOException to doRequest.
		httpPost.setEntity(new StringEntity(body));
		HttpResponse response = httpClient.execute(httpPost);
		return response;
	}
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(tripTipsVersion);
	}

}
