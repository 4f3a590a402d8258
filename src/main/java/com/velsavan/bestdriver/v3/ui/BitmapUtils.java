/*
 * Static helpers for the screens: density and screen-size lookups, bitmap scaling and rotation,
 * the orientation of the newest media-store photo, button tint and gradient drawables, duration
 * formatting, network reachability checks and a location-settings warning. The methods share no
 * state. Each one reads what it needs on every call from the Context, the display metrics, system
 * services or the shared config wrapper. pingHost blocks the calling thread for a whole HTTP round
 * trip. checkConnection hands the actual check to a ConnectionCheckTask and gets its answer back
 * through a listener.
 */
package com.velsavan.bestdriver.v3.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velsavan.bestdriver.R;
import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.a.ConnectionCheckTask;
import com.pririvia.io.network.NetworkUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class BitmapUtils {

	/**
	 * Maps the display's densityDpi to a fixed factor. Only the five listed dpi values have one,
	 * and 320 and 480 share the same value. Any other density, such as 213 or 640, gets 1.0.
	 */
	public static final float getDensityScale(Context ctx) {
		float scale;
		switch (getDensityDpi(ctx)) {
		case 120:
			scale = 0.22033899F;
			break;
		case 160:
			scale = 0.21794872F;
			break;
		case 240:
			scale = 0.21551724F;
			break;
		case 320:
		case 480:
			scale = 0.21428572F;
			break;
		default:
			scale = 1.0F;
			break;
		}
		return scale;
	}

	/**
	 * ColorStateList uses the first state set that a view matches, so the order of these rows
	 * matters. An enabled, unpressed button gets the configured background colour, and pressed or
	 * disabled buttons get the graph background colour.
	 */
	public static ColorStateList buildButtonTint(Context ctx) {
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed }, // enabled
				new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, // pressed
				new int[] { -android.R.attr.state_enabled }, // disabled
				new int[] { android.R.attr.state_enabled } // enabled

		};

		// Colours pair with the state sets by index, so the two arrays must keep the same length
		// and order.
		int[] colors = new int[] { SharedComponents.getConfigWrapper().getBackgroundColor(), ctx.getResources().getColor(R.color.color_bg_graph),
				ctx.getResources().getColor(R.color.color_bg_graph), SharedComponents.getConfigWrapper().getBackgroundColor() };
		ColorStateList myList = new ColorStateList(states, colors);
		return myList;
	}

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	// / scale bitmap so that its longer side matches the desired size
	public static Bitmap scaleBitmap(Bitmap bitmap, int desired) {
		int desImgWidth = desired;
		int desImgHeight = desired;
		int imgWidth = bitmap.getWidth();
		int imgHeight = bitmap.getHeight();
		int scaleWidth = desImgWidth;
		int scaleHeight = desImgHeight;
		// A square image skips both branches and is scaled to desired by desired.
		if (imgWidth > imgHeight) // landscape mode, fix the width
		{
			// The shorter side is scaled in proportion. For example, 400x200 with desired 100
			// gives 100x50.
			scaleHeight = (int) ((long) imgHeight * desImgWidth / imgWidth);
			scaleWidth = desImgWidth;
		} else if (imgHeight > imgWidth) // portrait mode, fix the height
		{
			// Mirrors the landscape case: 200x400 with desired 100 gives 50x100. The long cast
			// keeps the product from overflowing int on large images.
			scaleWidth = (int) ((long) imgWidth * desImgHeight / imgHeight);
			scaleHeight = desImgHeight;
		}
		Bitmap cachedBmp = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
		return cachedBmp;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		// createBitmap sizes the result to the bounds of the rotated image, so rotating a 400x200
		// bitmap by 90 degrees gives a 200x400 bitmap.
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// orientation in degrees of the latest photo in the media store, 0 when there is none
	public static int getPhotoOrientation(Context ctx) {
		int orientation = 0;
		// Sorting by DATE_ADDED descending puts the newest image first, so only the first row is
		// read.
		Cursor cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null,
				MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
		// A null cursor or an empty result leaves the orientation at 0, and the cursor is closed
		// in both cases.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				orientation = cursor.getInt(0);
			}
			cursor.close();
		}
		return orientation;
	}

	// width of the default user icon
	public static int getPlaceholderWidth(Context ctx) {
		// The resource must be a bitmap drawable because it is cast to BitmapDrawable.
		// ProfileRequestCallback uses this width to size the downloaded profile picture.
		return ((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.me)).getBitmap().getWidth();
	}

	/**
	 * Zero-pads each field to two digits but does not cap the hours. For example, 3725000 ms is
	 * 3725 s, which gives 1 hour, 2 minutes and 5 seconds, printed as 01:02:05. 100 hours prints
	 * as 100.
	 */
	public static String formatElapsed(long millis) {
		StringBuilder result = new StringBuilder();
		long seconds = millis / 1000;
		int hours = (int) (seconds / 3600);
		int minutes = (int) ((seconds / 60) % 60);
		int remainingseconds = (int) ((seconds - (hours * 3600) - (minutes * 60)) % 60);

		if (hours < 10) {
			result.append("0");
		}
		result.append(hours);
		result.append(":");

		if (minutes < 10) {
			result.append("0");
		}
		result.append(minutes);
		result.append(":");

		if (remainingseconds < 10) {
			result.append("0");
		}
		result.append(remainingseconds);
		return result.toString();
	}

	/**
	 * Drops the hours when they are zero but prints minutes whenever hours are shown: 3725000 ms
	 * gives 1h2min, 3600000 gives 1h0min and 600000 gives 10min. Seconds are discarded.
	 */
	public static String formatShortDuration(long millis) {
		StringBuilder result = new StringBuilder();
		long seconds = millis / 1000;
		int hours = (int) (seconds / 3600);
		int minutes = (int) ((seconds / 60) % 60);

		if (hours > 0) {
			result.append(hours).append("h");
		}
		if (minutes > 0 || hours > 0) {
			result.append(minutes).append("min");
		}

		// Anything under a whole minute is raised to 1min, so 45000 ms prints 1min.
		if (hours == 0 && minutes == 0) {
			result = new StringBuilder("1min");
		}

		return result.toString();
	}

	/**
	 * When NetworkUtils finds no network, false goes to the listener at once on the caller's
	 * thread. Otherwise the listener is handed to a new ConnectionCheckTask, which delivers the
	 * result.
	 */
	public static void checkConnection(final ConnectionCheckTask.ConnectionListener connListener, final Context ctx) {
		final boolean connected = NetworkUtils.isNetworkAvailable(ctx);
		if (!connected) {
			connListener.onResult(false);
		} else {
			final ConnectionCheckTask connectionCheckTask = new ConnectionCheckTask(connListener);
			connectionCheckTask.execute((String) null, null);
		}
	}

	/**
	 * Sends an HTTP GET on the calling thread. The timeout, in milliseconds, applies only to
	 * opening the connection. An IOException is printed and yields false. The finally block shuts
	 * down the client's connection manager however the request ends.
	 */
	public static boolean pingHost(final String url, int timeout) {
		boolean reachable = false;
		// A null url falls back to the app's server.
		String baseUrl = SharedComponents.getConfigWrapper().getDomain();
		if (url != null) {
			baseUrl = url;
		}
		HttpClient client = null;

		try {

			HttpGet request = null;
			request = new HttpGet(URI.create(baseUrl));

			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = timeout;
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			client = new DefaultHttpClient(httpParameters);
			HttpResponse response = client.execute(request);
			if (response != null) {
				if (response.getStatusLine() != null) {
					if (response.getStatusLine().getStatusCode() > 0) {
						reachable = true;
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		// host counts as reachable on any status code
		return reachable;
	}

	/**
	 * Returns null when both the GPS and network providers are on, and otherwise a warning text. A
	 * provider whose check throws is treated as off.
	 */
	public static String getLocationWarning(Context context) {
		String warning = null;
		LocationManager locationManager = null;
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		boolean gps_enabled = false;
		boolean network_enabled = false;

		try {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		// Below API 19 the message names each disabled provider, joining the two names with "and"
		// when both are off. For example, GPS off with network on names only Use GPS satellites.
		// From API 19 on, any disabled provider gives the single High Accuracy message.
		if ((gps_enabled && network_enabled) || Build.VERSION.SDK_INT < 19) {
			if (gps_enabled && network_enabled) {
				// all providers enabled, no warning
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("Please ENABLE the ");

				if (!gps_enabled) {
					sb.append("\"Use GPS satellites\"");
					if (!network_enabled) {
						sb.append(" and ");
					}
				}
				if (!network_enabled) {
					sb.append("\"Use wireless networks\" ");
				}
				sb.append(" for capturing trips!");
				warning = sb.toString();
			}
		} else {
			// API 19 and above
			warning = "Please ENABLE the " + "\"High Accuracy\" Location for capturing trips!";
		}
		return warning;
	}

	/*
	 * return screen width and height
	 */
	public static Point getScreenSize(Context context) {
		// Width and height come from the default display's metrics in pixels, so they follow the
		// current orientation.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return new Point(outMetrics.widthPixels, outMetrics.heightPixels);
	}

	public static GradientDrawable createGradient(int start, GradientDrawable.Orientation orientation) {
		int[] grad_array = new int[2];
		grad_array[0] = start;

		// The end colour keeps the start hue, at 80% of its saturation and 50% of its brightness.
		// A start with brightness 1.0 ends at 0.5, a darker shade of the same colour.
		float[] hsv = new float[3];
		Color.colorToHSV(start, hsv);
		hsv[1] = hsv[1] * 0.8f;
		hsv[2] = hsv[2] * 0.5f;
		grad_array[1] = Color.HSVToColor(hsv);

		GradientDrawable grad = new GradientDrawable(orientation, grad_array);
		return grad;
	}

	/**
	 * Uses both given colours unchanged, start first, laid out along the given orientation.
	 */
	public static GradientDrawable createGradient(int start, int end, GradientDrawable.Orientation orientation) {
		int[] grad_array = new int[2];
		grad_array[0] = start;
		grad_array[1] = end;
		GradientDrawable grad = new GradientDrawable(orientation, grad_array);
		return grad;
	}

}
