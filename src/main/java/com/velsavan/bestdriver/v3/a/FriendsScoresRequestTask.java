/*
 * Fetches daily driving scores for one or more fb_id values and hands them to a callback.
 * doInBackground sends one GET per id through requestScores, turns the body into text with
 * readEntity, and lets parseScores append each result to the shared scores list. A missing
 * response or entity, an IOException or a JSONException ends the loop early. onPostExecute still
 * calls the callback through deliverResult with whatever was parsed, which is null if nothing was.
 * The context is released after delivery.
 */
package com.velsavan.bestdriver.v3.a;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pririvia.app.AppController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FriendsScoresRequestTask extends AsyncTask<String, Void, Void>{

	private final String tag = "FriendsScoresRequestTask";
	
	/**
	 * The domain is read from the app config when the task is built. The trailing ? lets
	 * requestScores append the encoded query directly, e.g. domain +
	 * query/user_daily_scores?fb_id=123.
	 */
	private final String scoresUrl = AppController.getInstance().getStore().getConfig().getDomain() + "query/user_daily_scores?";
	private final String fbIdKey = "fb_id";
	
	private ScoresCallback callback;
	/**
	 * Created by the first parse that runs and shared across all ids. It stays null if no response
	 * body is parsed.
	 */
	private ArrayList<FriendsScore> scores;
	
	private Context context;
	
	public FriendsScoresRequestTask(ScoresCallback callback, Context context) {
		super();
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// An empty params array skips the loop, so the callback receives null.
		for(String fbId : params){
			HttpResponse response = requestScores(fbId);
			if(response != null){
				HttpEntity responseEntity = response.getEntity();
				if(responseEntity != null){
					try {
						String responseStr = FriendsScoresRequestTask.readEntity(responseEntity);
						// Each parse adds to the scores list, so the entries of every parsed id
						// reach the callback.
						parseScores(responseStr);
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
				else
					return null;
			}
			else
				return null;
		}
		Log.d(tag, "DONE");
		return null;
	}

	/**
	 * Lines are joined without separators, so a body of "{" then newline then "}" becomes "{}".
	 * The stream is closed even when reading fails.
	 */
	public static String readEntity(HttpEntity httpEntity) throws IOException {
		InputStream is;
		String result = null;
		StringBuilder sb = new StringBuilder();
		is = httpEntity.getContent();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			line = reader.readLine();
			while (line != null) {
				sb.append(line);
				line = reader.readLine();
			}
			result = sb.toString();
		} finally {
			// A failure while closing is ignored.
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return result;
	}
	
	 /**
	  * Expects an object with a results array whose entries all carry fb_id, score_date,
	  * score_DrivingScore, state and car_make. A missing key throws and ends the task, while
	  * entries added before it stay in the list.
	  */
	 private void parseScores(String jsonStr) throws JSONException {
		if (jsonStr != null) {
			JSONTokener tokener = new JSONTokener(jsonStr);
			JSONObject jsonObject = new JSONObject(tokener);
			JSONArray results = jsonObject.getJSONArray("results");
			if (scores == null)
				scores = new ArrayList<>();
			for(int i  = 0; i < results.length(); i++){
				JSONObject result = results.getJSONObject(i);
				FriendsScore score = new FriendsScore();
				String fb_id = result.getString("fb_id");
				String score_date = result.getString("score_date");
				int score_DrivingScore = result.getInt("score_DrivingScore");
				String state = result.getString("state");
				String car_make = result.getString("car_make");
				score.setFbId(fb_id);
				score.setDate(score_date);
				score.setDrivingScore(score_DrivingScore);
				score.setState(state);
				score.setCarMake(car_make);
				scores.add(score);
			}
		}
	}
	
	/**
	 * A new client is built for each call, and the id is form-encoded, so "a b" becomes fb_id=a+b.
	 * Only an IOException yields null; any other response is returned whatever its status.
	 */
	private HttpResponse requestScores(String fbId) {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair(fbIdKey, fbId));
			String paramString = URLEncodedUtils.format(formparams, "utf-8");
			String baseUrl = scoresUrl + paramString;
			HttpGet request = new HttpGet(baseUrl);
			response = client.execute(request);
		} catch (IOException e) {
			e.printStackTrace();
			response = null;
		}
		return response;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}
	
	/**
	 * Passes the list, possibly null, together with the context, then drops the context reference
	 * so the finished task no longer holds it.
	 */
	protected void deliverResult(Void v) {
		super.onPostExecute(v);
		if(callback != null)
			callback.onScoresLoaded(scores, context);
		context = null;
	}
	
	/**
	 * Plain holder for one entry of the results array, filled by parseScores through its setters.
	 */
	public static class FriendsScore {
		private String fbId;
		private String date;
		private int drivingScore;
		private String state;
		private String carMake;
		
		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getCarMake() {
			return carMake;
		}

		public void setCarMake(String carMake) {
			this.carMake = carMake;
		}

		public String getDate() {
			return date;
		}
		
		public void setDate(String date) {
			this.date = date;
		}

		public String getFbId() {
			return fbId;
		}
		
		public void setFbId(String fbId) {
			this.fbId = fbId;
		}

		public int getDrivingScore() {
			return drivingScore;
		}
		
		public void setDrivingScore(int drivingScore) {
			this.drivingScore = drivingScore;
		}
	}	
	
	public interface ScoresCallback {
		public abstract void onScoresLoaded(List<FriendsScore> scores, Context context);
	}
}
