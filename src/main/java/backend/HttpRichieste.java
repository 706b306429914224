/*
 * Handles the app's HTTP traffic with its server API and with a device reached over a direct Wi-Fi
 * link, in two styles. The methods that return a HashMap make blocking Apache HttpClient calls on
 * the caller's thread. They return the raw body under "risposta" and the status code under
 * "httpCode", or null if a caught exception is thrown, and the caller does the parsing. The void
 * methods take a Context and a Response listener and queue a Volley StringRequest on the queue
 * held by SingletonRequest. They can show a progress Dialog, parse the reply with Utils helpers,
 * and report through onComplete(code, result, message, url). Calls that need authentication read
 * the token from the static utente.
 */
package backend;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import entita.Automazione;
import entita.EditAliasRequest;
import entita.LogEntity;
import entita.Persona;
import entita.Scenario;
import entita.Segnalazione;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import model.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRichieste {

	/**
	 * Cached user whose getToken() goes into the access_token query parameter of the authenticated
	 * Volley calls. Those calls fill it from MyApplication.utente the first time they find it
	 * null. getScenari, getLogs and getSegnalazioni replace it with the copy loaded from
	 * preferences, so it is shared, mutable state across every caller.
	 */
	public static Utente utente;

	/**
	 * Root of the direct-device endpoints. It can be overridden through the "mykinggate.device"
	 * system property, which is read once when the class is initialised.
	 */
	public static String BASE_PATH_DIRECT = System.getProperty("mykinggate.device", "http://192.168.4.1");

	/**
	 * These endpoint strings are concatenated once, at class initialisation. Assigning a new value
	 * to BASE_PATH_DIRECT later does not change them, so they keep the root that was in effect at
	 * load time. get() matches incoming URLs against the scan and wifi-info constants, so those
	 * two strings also act as dispatch keys.
	 */
	public static String API_DIRECT_WIFI_SCAN = BASE_PATH_DIRECT + "/scan";
	public static String API_DIRECT_SET_WIFI = BASE_PATH_DIRECT + "/sta";
    public static String API_DIRECT_GET_WIFI_INO = BASE_PATH_DIRECT + "/wifi/info";
    public static String API_DIRECT_ENABLE_MQTT = BASE_PATH_DIRECT + "/mqtt/enable";


	/**
	 * Posts the registration fields as a JSON object to the given URL and blocks until the whole
	 * reply is read. It returns the body and status even for non-2xx codes, so the caller must
	 * check httpCode. A null result means the request or the JSON building threw one of the caught
	 * exceptions.
	 */
	public static HashMap registrazione(String url, String mail, String password, String name, String surname, boolean flagGeneral, boolean flagPrivacy, String lng) {

		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("mail", mail);
			jsonBody.put("password", password);
			jsonBody.put("name", name);
			jsonBody.put("surname", surname);
			jsonBody.put("flagGeneral", flagGeneral);
			jsonBody.put("flagPrivacy", flagPrivacy);
			jsonBody.put("lang", lng);

			// The body is encoded explicitly as UTF-8 so that non-ASCII names survive. The
			// "Content-type" header set above does not name a charset.
			post.setEntity(new StringEntity(jsonBody.toString(), "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());

			// The map is created only after the status line and the full body have been read. Any
			// failure before this point leaves result null.
			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a single-field JSON body {"link": link} and returns the raw reply map. On failure it
	 * behaves exactly like registrazione.
	 */
	public static HashMap associaAdAutomazioneByLink(String url, String link) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("link", link);

			post.setEntity(new StringEntity(jsonBody.toString(), "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts mail and password as JSON and returns the raw reply with its status. Turning the reply
	 * into a session is left to the caller. The whole body is written to the debug log before the
	 * map is built.
	 */
	public static HashMap login(String url, String mail, String password) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("mail", mail);
			jsonBody.put("password", password);

			post.setEntity(new StringEntity(jsonBody.toString(), "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());
			Log.d("LOGIN RESPONSE", jsonString);

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Posts a JSON string that the caller has already serialised, unchanged and as UTF-8. Unlike
	 * the methods that build their own JSONObject, it has no JSONException branch, because nothing
	 * here parses JSON.
	 */
	public static HashMap updateAutomazione(String url, String json) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");
			Log.i("updateAutomazione", json);
			post.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Generic JSON POST with the same behaviour as updateAutomazione. Only the tag used to log the
	 * outgoing body differs.
	 */
	public static HashMap postWithJson(String url, String json) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");
			Log.i("postWithJson", json);
			post.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Plain GET with no extra headers. Any token must already be in the URL. The body is read in
	 * full with EntityUtils.toString, which picks the charset from the response headers.
	 */
	public static HashMap getAutomazioni(String get) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpGet getApi = new HttpGet(get);
			response = httpClient.execute(getApi);
			String jsonString = EntityUtils.toString(response.getEntity());
			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends an HTTP DELETE and reports only the status. The entity is fetched but never read, so
	 * "risposta" is always null and callers must decide on httpCode alone.
	 */
	public static HashMap deleteAutomazione(String get) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpDelete httpDelete = new HttpDelete(get);
			response = httpClient.execute(httpDelete);
			String jsonString = null;
			HttpEntity entity = response.getEntity();
			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same DELETE pattern as deleteAutomazione: "risposta" is null and only the status code
	 * carries information.
	 */
	public static HashMap deleteUtente(String get) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpDelete httpDelete = new HttpDelete(get);
			response = httpClient.execute(httpDelete);
			String jsonString = null;
			HttpEntity entity = response.getEntity();
			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same DELETE pattern: the map carries a null body and the status code.
	 */
	public static HashMap deletePermesso(String get) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpDelete httpDelete = new HttpDelete(get);
			response = httpClient.execute(httpDelete);
			String jsonString = null;
			HttpEntity entity = response.getEntity();
			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Generic GET, identical to getAutomazioni except that it logs the full URL first, which
	 * includes any query parameters.
	 */
	public static HashMap getGenerico(String get) {
		HashMap result = null;
		Log.i("getGenerico", "" + get);
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpGet getApi = new HttpGet(get);
			response = httpClient.execute(getApi);
			String jsonString = EntityUtils.toString(response.getEntity());
			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * POST without a body. The response entity is not read, so the map holds only the status code
	 * and a null "risposta". Any parameters must already be encoded in the URL.
	 */
	public static HashMap postGenerico(String url) {
		HashMap result = null;
		Log.i("postGenerico", url);
		try {
			HttpClient httpClient = new DefaultHttpClient();

			HttpPost post = new HttpPost(url);

			// A form-urlencoded content type is declared even though no entity is attached. The
			// server sees only the URL's query string.
			post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			HttpResponse response = httpClient.execute(post);

			result = new HashMap();
			result.put("risposta", null);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Tells the device to join a Wi-Fi network by sending the network name and passphrase as query
	 * parameters of a bodyless POST. It returns the device's reply text and status, or null on one
	 * of the caught exceptions.
	 */
	public static HashMap connettiAllaSSid(String url, String essid, String passwd){
		HashMap result = null;
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			// Both values are URL-encoded as UTF-8, so the query stays well formed. For example,
			// essid "Home Net" and passwd "a&b" become "?essid=Home+Net&passwd=a%26b". Without the
			// encoding, the '&' would split the password into a new parameter.
			String str = url + "?essid=" + URLEncoder.encode(essid, "UTF-8") + "&passwd=" + URLEncoder.encode(passwd, "UTF-8");
			// Only the network name is logged. The log line is built from the raw essid, not the
			// encoded one.
			Log.i("connettiAllaSSid", url + "?essid=" + essid);
			HttpPost post = new HttpPost(str);
			post.setHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
			post.setHeader("Content-type", "application/json;charset=UTF-8");
			post.setHeader("Accept-Charset","utf-8");
			post.setHeader("Accept-Encoding", "gzip");
			post.setHeader("Cache-Control", "no-cache");
			HttpResponse response = null;

			response = httpClient.execute(post);

			String resp = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", resp);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uploads an image file as a multipart part named "automation". It first shrinks the image so
	 * that its longer side is at most 960 px, then re-encodes it as JPEG. It returns the server's
	 * raw reply and status, or null on a ClientProtocolException or IOException.
	 */
	public static HashMap sendImage(String url, File image) {
		HashMap result = null;
		try {
			Log.i("sendImageProfile2", "call");
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			org.apache.http.entity.mime.MultipartEntity reqEntity = new MultipartEntity();
			// The whole file is decoded at full resolution into memory before any scaling happens.
			Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();


			// Upper bound in pixels for both sides of the uploaded image. Images already within it
			// are sent at their own size.
			int MAX_SIZE = 960;

			Bitmap	bitmap = myBitmap;

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			// Resizing happens only when at least one side exceeds the limit. A 960x700 image is
			// sent unscaled, while a 961x10 one is scaled.
			if (!(width <= MAX_SIZE && height <= MAX_SIZE)) {
				// need to resize
				int newWidth;
				int newHeight;

				// The longer side is pinned to 960 and the other is scaled in proportion, with
				// integer division truncating. For 1920x1080: newWidth=960 and
				// newHeight=960*1080/1920=540. For 1000x3000: newHeight=960 and
				// newWidth=960*1000/3000=320. A square 1200x1200 takes the else branch and becomes
				// 960x960.
				if (width > height) {
					newWidth = MAX_SIZE;
					newHeight = (newWidth * height) / width;
				} else {
					newHeight = MAX_SIZE;
					newWidth = (newHeight * width) / height;
				}
				// The last argument enables bilinear filtering, which gives a smoother result when
				// scaling down.
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				bitmap = resizedBitmap;
			}

			// Quality 100 keeps JPEG compression as light as possible, so the resize above is what
			// mainly reduces the upload size.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			byte[] midRes = bytes.toByteArray();

			// Both sizes are logged so that the effect of the resize can be checked, for example
			// "1920 1080" against "960 540".
			Log.e("Original   dimensions", myBitmap.getWidth() + " " + myBitmap.getHeight());
			Log.e("Compressed dimensions", bitmap.getWidth() + " " + bitmap.getHeight());


			// The JPEG bytes are wrapped in an in-memory stream and sent under the file name
			// "file". No temporary file is written.
			final ByteArrayInputStream in = new ByteArrayInputStream(midRes);
			reqEntity.addPart("automation", new InputStreamBody(in, "file"));

			httppost.setEntity(reqEntity);
			HttpResponse response = httpclient.execute(httppost);

			String resp = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", resp);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Re-encodes an image file in place as a smaller JPEG. It reads the bounds first, picks a
	 * power-of-two sample size, decodes at that size and overwrites the same file. It returns the
	 * file on success, or null if any exception is thrown along the way.
	 */
	private static File saveBitmapToFile(File file){
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
			// allocates no pixels, so the size is known cheaply before the real decode.
			options.inJustDecodeBounds = true;
			options.inSampleSize = 6;

			FileInputStream inputStream = new FileInputStream(file);
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();

			// largest power-of-two downsampling that keeps both sides at least 75 px
			int scale = 1;
			// The loop doubles scale while halving once more would still leave both sides at 75 px
			// or more. For 1000x800: at scale 1, 500 and 400 pass, so scale becomes 2. At scale 2,
			// 250 and 200 pass, so scale becomes 4. At scale 4, 125 and 100 pass, so scale becomes
			// 8. At scale 8, 62 fails, so the loop stops and decoding happens at about 125x100.
			while ((options.outWidth / scale / 2 >= 75) && (options.outHeight / scale / 2 >= 75)) {
				scale *= 2;
			}


			// A fresh Options object is used so the real decode does not inherit
			// inJustDecodeBounds. Reusing the first one would return no bitmap.
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			// A new stream is opened because the first one has been consumed by the bounds pass.
			inputStream = new FileInputStream(file);

			Bitmap selectedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);
			inputStream.close();

			// FileOutputStream truncates the existing file, so the original image bytes are
			// replaced by the downsampled JPEG.
			file.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(file);

			selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			return file;
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Fetches the list of users attached to an automation through its "/masters" endpoint and
	 * delivers an ArrayList<Persona> to the listener. The dialog is shown only when isRequest is
	 * true, but it is always created and dismissed. The method needs a Context whose application
	 * is a MyApplication, because that is where the token comes from.
	 */
	public static void getAutomationsMaster(final Context context, Automazione automazione, final Response responseListener, boolean isRequest) {
		final Dialog dialog = Utils.createDialog(context, "");
		if (isRequest)
			dialog.show();
		// The token is taken from MyApplication.utente only when the static cache is empty. Once
		// set, the cached user is reused until another method replaces it.
		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		// Builds the URL as the automation base, then the id, then "/masters", then the
		// access_token query. For example, id 42 and token T give
		// API_UPDATE_AUTOMAZIONE+"42/masters?access_token=T".
		String url = Utils.API_UPDATE_AUTOMAZIONE + automazione.getId() + "/masters" + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		// The log line omits the access_token query so that the token does not appear in the log.
		Log.i("getAutomationsMaster", Utils.API_UPDATE_AUTOMAZIONE + automazione.getId() + "/masters");
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("resp getAutMaster", response);
						try {
							ArrayList<Persona> result = new ArrayList<>();

							// The body must be a JSON array of user objects. Anything else throws
							// JSONException and goes to the error branch below.
							JSONArray jArray = new JSONArray(response);
							for (int i = 0; i < jArray.length(); i++) {
								Persona persona = Utils.parseOnlyPersonaFromJSONObject(jArray.getJSONObject(i));
								result.add(persona);
							}
							dialog.dismiss();
							if (response!=null) {
								// Success is reported with code 200, the parsed list and an empty
								// message. An empty array gives an empty list, not null.
								responseListener.onComplete(200, result, "", url);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
							if (response!=null) {
								// A parse failure is still reported as HTTP_OK (200), but with a
								// null result and the generic error string. Callers therefore have
								// to test the result for null, not just the code.
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}
					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					// This point is reached only after the three null checks above. That is why
					// the catch blocks below can read error.networkResponse.statusCode.
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		);
		queue.add(stringRequest);
	}

	/**
	 * Removes one user from an automation's masters with a DELETE to ".../masters/{personId}". The
	 * reply must be a JSON object carrying a boolean "esito". Only esito=true shows a confirmation
	 * toast and reports an empty-string result. A false or missing "esito" is reported as HTTP_OK
	 * with a null result and the generic error message.
	 */
	public static void removeAutomaionMaster(final Context context, Automazione automazione, final Persona persona, final Response responseListener, boolean isRequest) {
		final Dialog dialog = Utils.createDialog(context, "");
		if (isRequest)
			dialog.show();
		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		// The URL path is automation id, then "/masters/", then person id, followed by the token
		// query. For example, 42 and 7 give "42/masters/7?access_token=T".
		String url = Utils.API_UPDATE_AUTOMAZIONE + automazione.getId() + "/masters/" + persona.getId()  + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("removeAutomaionMaster", Utils.API_UPDATE_AUTOMAZIONE + automazione.getId() + "/masters/" + persona.getId());
		StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("removeAutomaionMaster", response);
						try {
							JSONObject object = new JSONObject(response);
							// "esito" is read with getBoolean, which also accepts the strings
							// "true" and "false". Any other value throws JSONException and goes to
							// the catch below.
							if (object.has("esito")) {
								if (object.getBoolean("esito")) {
									// The toast text joins first name, surname, two localised
									// strings and the automation's name, separated by spaces.
									Toast.makeText(context, persona.getNome() + " " + persona.getCognome() + " " + context.getString(R.string.has_been_deleted) + " " + context.getString(R.string.from) + " " + automazione.getName(), Toast.LENGTH_LONG).show();
									responseListener.onComplete(HttpsURLConnection.HTTP_OK, "", "", url);
								}
								else
									responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getString(R.string.verificato_un_errore), url);
							}
							else if(response!=null)
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getString(R.string.verificato_un_errore), url);
							// On this path the dialog is dismissed after the listener has run. On
							// the JSON-failure path it is dismissed before.
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();

							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				JSONObject jsonBody = new JSONObject();
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				// The JSON content type is declared even though the DELETE carries no JSON body of
				// its own.
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}


	/**
	 * Creates a scenario by POSTing the caller's JSONObject and hands the listener the Scenario
	 * parsed from the reply. Here the dialog exists only when isRequest is true, so every dismiss
	 * is guarded by a null check.
	 */
	public static void createNewScenario(final Context context, final JSONObject jsonBody, final Response responseListener, boolean isRequest) {
		// When isRequest is false no dialog is created, and the later null checks keep dismiss
		// from being called on a missing dialog.
		final Dialog dialog = isRequest ? Utils.createDialog(context, "") : null;
		if (isRequest) {
			dialog.show();
		}

		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		// The token is the only query parameter. The scenario data travels in the body supplied by
		// getBody below.
		String url = Utils.API_NEW_SCENARIO + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("createNewScenario", Utils.API_NEW_SCENARIO);
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("createNewScenario", response);
						try {
							JSONObject jObject = new JSONObject(response);
							Scenario scenario = null;
							// The reply must be a single JSON object. The scenario parsed from it
							// is passed to onComplete, not the request body the caller sent.
							scenario = Utils.parseOnlyScenarioFromJSONObject(jObject);
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, scenario, "", url);
							}
							if (dialog!=null)
								dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (dialog!=null)
								dialog.dismiss();
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog!=null)
					dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					// From here on, handling matches the other error listeners: a server "error"
					// code is translated into a localised message, and any other body is passed on
					// raw.
					if (object.has("error")) {
						if (error==null)
							return;
						if (error.networkResponse==null)
							return;
						if (error.networkResponse.data==null)
							return;
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				// The body is the caller's JSONObject serialised when Volley asks for it. It is
				// logged in full and encoded as UTF-8.
				String requestBody = jsonBody.toString();
				Log.i("body", requestBody);
				try {
					return requestBody.toString().getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// This runs only if UTF-8 encoding is reported as unsupported. In that case
				// Volley's default body is sent in place of the JSON.
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * Updates an existing scenario by POSTing the caller's JSONObject to ".../{scenarioId}". It
	 * reports the Scenario parsed from the reply, and error handling matches createNewScenario.
	 */
	public static void updateScenario(final Context context, Scenario scenario, final JSONObject jsonBody, final Response responseListener, boolean isRequest) {
		final Dialog dialog = isRequest ? Utils.createDialog(context, "") : null;
		if (isRequest) {
			dialog.show();
		}

		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		// Only the scenario's id is taken from the parameter. Its fields are not sent; the body
		// comes entirely from jsonBody.
		String url = Utils.API_NEW_SCENARIO + "/" + scenario.getId() + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("updateScenario", Utils.API_NEW_SCENARIO + "/" + scenario.getId());
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("updateScenario", response);
						try {
							JSONObject jObject = new JSONObject(response);
							// This local variable hides the scenario parameter, so the listener
							// receives the server's version of the scenario rather than the one
							// passed in.
							Scenario scenario = null;
							scenario = Utils.parseOnlyScenarioFromJSONObject(jObject);
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, scenario, "", url);
							}
							if (dialog!=null)
								dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (dialog!=null)
								dialog.dismiss();
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog!=null)
					dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				String requestBody = jsonBody.toString();
				Log.i("body", requestBody);
				try {
					return requestBody.toString().getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}


	/**
	 * Fetches the user's scenarios, passing the current position as lat and lng query parameters.
	 * It stores the parsed list on the Utente saved in preferences and also delivers the list to
	 * the listener.
	 */
	public static void getScenari(final Context context, final Response responseListener, boolean isRequest) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		// If Utils.getMyLocation returns null, both coordinates stay at 0 and the request is still
		// sent, with lat=0.0 and lng=0.0.
		Location location = Utils.getMyLocation(context);
		double latitude=0;
		double longitude=0;
		if(location != null){
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}


		final Dialog dialog = isRequest ? Utils.createDialog(context, "") : null;
		if (isRequest) {
			dialog.show();
		}

		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		// The doubles are appended with Java's default formatting. For example, token T at 45.5,
		// 9.25 gives "?access_token=T&lat=45.5&lng=9.25", and with no location the URL ends in
		// "&lat=0.0&lng=0.0".
		String url = Utils.API_NEW_SCENARIO + "?access_token=" + utente.getToken() + "&lat=" + latitude + "&lng=" + longitude;
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("getScenari", Utils.API_NEW_SCENARIO);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("getScenari", response);
						try {
							JSONArray jArray = new JSONArray(response);
							ArrayList<Scenario> scenari = new ArrayList<>();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jsonObject = jArray.getJSONObject(i);
								scenari.add(Utils.parseOnlyScenarioFromJSONObject(jsonObject));
							}
							// The user is reloaded from preferences, given the new list, and saved
							// back. The static utente now points at this reloaded object, so later
							// calls use its token.
							utente = Utils.getObjectFromPrefs(context, Utente.class);
							utente.setScenari(scenari);
							Utils.storeObject(context, utente);
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, scenari, "", url);
							}
							if (dialog!=null)
								dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (dialog!=null)
								dialog.dismiss();
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog!=null)
					dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			// A GET sends no entity, so the default body and the JSON content type below have no
			// effect on what goes out.
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * Deletes a scenario with a DELETE to ".../{scenarioId}". Success is judged the same way as in
	 * removeAutomaionMaster, by a true "esito" in the reply, but no toast is shown. The dialog is
	 * always created and dismissed even when it was never shown.
	 */
	public static void removeScenario(final Context context, final Scenario scenario, final Response responseListener, boolean isRequest) {
		final Dialog dialog = Utils.createDialog(context, "");
		if (isRequest)
			dialog.show();
		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		String url = Utils.API_NEW_SCENARIO + "/" + scenario.getId() + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("removeScenario", Utils.API_NEW_SCENARIO + "/" + scenario.getId());
		StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("removeScenario", response);
						try {
							JSONObject object = new JSONObject(response);
							// A reply without "esito", or with esito=false, is reported as HTTP_OK
							// with a null result and the generic message. The caller must test the
							// result, not the code.
							if (object.has("esito")) {
								if (object.getBoolean("esito")) {
									responseListener.onComplete(HttpsURLConnection.HTTP_OK, "", "", url);
								}
								else
									responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getString(R.string.verificato_un_errore), url);
							}
							else if(response!=null)
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getString(R.string.verificato_un_errore), url);
							dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}


	/**
	 * Fetches the user's log entries as a JSON array and parses each one with
	 * Utils.parseLogFromJSONObject. Like getScenari, it saves the list on the Utente kept in
	 * preferences and then delivers it.
	 */
	public static void getLogs(final Context context, final Response responseListener, boolean isRequest) {
		final Dialog dialog = isRequest ? Utils.createDialog(context, "") : null;
		if (isRequest) {
			dialog.show();
		}

		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		String url = Utils.API_GET_LOG + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("getLogs", Utils.API_GET_LOG);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("getLogs", response);
						try {
							JSONArray jArray = new JSONArray(response);
							ArrayList<LogEntity> logs = new ArrayList<>();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jsonObject = jArray.getJSONObject(i);
								logs.add(Utils.parseLogFromJSONObject(jsonObject));
							}
							// The save happens before onComplete, so a listener that reads the
							// stored user already sees the new logs.
							utente = Utils.getObjectFromPrefs(context, Utente.class);
							utente.setLogs(logs);
							Utils.storeObject(context, utente);
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, logs, "", url);
							}
							if (dialog!=null)
								dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (dialog!=null)
								dialog.dismiss();
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog!=null)
					dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}


	/**
	 * Fetches the detail of one person and returns a HashMap with three lists. The person's
	 * automations are split into "automazioniMaster" and "automazioniSlave" by isMaster(), and
	 * parsed groups go under "permessi".
	 */
	public static void getDettaglioPersona(final Context context, final Persona persona, final Response responseListener, boolean isRequest) {
		final Dialog dialog = isRequest ? Utils.createDialog(context, "") : null;
		if (isRequest) {
			dialog.show();
		}

		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		String url = Utils.API_GET_PERSONE + "/" + persona.getId() + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("getDettaglioPersona", Utils.API_GET_PERSONE + "/" + persona.getId());
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("getDettaglioPersona", response);
						try {
							HashMap result = new HashMap();
							ArrayList<Automazione> automazioniMaster = new ArrayList<>();
							ArrayList<Automazione> automazioniSlave = new ArrayList<>();
							ArrayList permessi = new ArrayList<>();
							ArrayList<Automazione> listaAutomazioniPossedute = new ArrayList<>();

							JSONObject jObject = new JSONObject(response);
							if (jObject.has("automations")) {
								JSONArray jArray = jObject.getJSONArray("automations");
								for (int i = 0; i < jArray.length(); i++) {
									Automazione automazione = Utils.parseAutomazioneFromJSONObject(jArray.getJSONObject(i));

									// Each parsed automation goes into exactly one of the two
									// lists. For example, three automations of which one is master
									// give list sizes 1 and 2.
									if(automazione.isMaster()){
										automazioniMaster.add(automazione);
									}else{
										automazioniSlave.add(automazione);
									}
								}
							}

							// The "automations" and "groups" arrays are both optional. When a key
							// is absent, the matching list is passed on empty, not null.
							if (jObject.has("groups")) {
								JSONArray jArray = jObject.getJSONArray("groups");
								for (int i = 0; i < jArray.length(); i++) {
									permessi.add(Utils.parseGroupFromJSONObject(jArray.getJSONObject(i)));
								}
							}

							// The map keys are plain strings that callers must use exactly as
							// written here to read the lists back.
							result.put("automazioniMaster", automazioniMaster);
							result.put("automazioniSlave", automazioniSlave);
							result.put("permessi", permessi);
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, result, "", url);
							}
							if (dialog!=null)
								dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (dialog!=null)
								dialog.dismiss();
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog!=null)
					dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}


	/**
	 * Fetches the user's reports as a JSON array, parses each with its numeric "type", and stores
	 * the list on the Utente in preferences before delivering it.
	 */
	public static void getSegnalazioni(final Context context, final Response responseListener, boolean isRequest) {
		final Dialog dialog = isRequest ? Utils.createDialog(context, "") : null;
		if (isRequest) {
			dialog.show();
		}

		if (utente==null) {
			MyApplication myApplication = (MyApplication)context.getApplicationContext();
			utente=MyApplication.utente;
		}
		String url = Utils.API_GET_SEGNALAZIONI + "?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("getSegnalazioni", Utils.API_GET_SEGNALAZIONI);
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("getSegnalazioni", response);
						try {
							JSONArray jArray = new JSONArray(response);
							ArrayList<Segnalazione> segnalazioni = new ArrayList<>();
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jsonObject = jArray.getJSONObject(i);
								// Every element must carry an integer "type". A single element
								// without it throws JSONException, and the whole call is then
								// reported as a failure with a null result.
								int type = jsonObject.getInt("type");
								segnalazioni.add(Utils.parseSegnalazioneCustomFromJSONObject(context, jsonObject, type));
							}
							utente = Utils.getObjectFromPrefs(context, Utente.class);
							utente.setSegnalazioni(segnalazioni);
							Utils.storeObject(context, utente);
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, segnalazioni, "", url);
							}
							if (dialog!=null)
								dialog.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (dialog!=null)
								dialog.dismiss();
							if (response!=null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog!=null)
					dialog.dismiss();
				try
				{
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication)context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener!=null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					}
					else if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);

				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
				catch (JSONException e) {
					e.printStackTrace();
					if (responseListener!=null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		queue.add(stringRequest);
	}


	/**
	 * Convenience overload that uses a timeout of 20000 for the direct-device GET.
	 */
	public static void get(final Context context, String url, final Response responseListener, boolean isRequest) {
		get(context, url, responseListener, isRequest, 20000);
	}

	/**
	 * Generic GET used for the direct-device endpoints. It adds no token, and it decides from the
	 * URL how to parse the reply. The timeout is handed to SingletonRequest.addToRequestQueue
	 * rather than the request being added to the queue directly.
	 */
	public static void get(final Context context, final String url, final Response responseListener, boolean isRequest, int timeout) {
		// The dialog is optional here, and it is dismissed only when it exists and is still
		// showing. This also covers the case where it was closed elsewhere first.
		final Dialog dialog = isRequest ? Utils.createDialog(context, "") : null;
		if (isRequest) {
			dialog.show();
		}
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		Log.i("get", url);
		final StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("get", response);
						try {
                            Object result = null;
                            // The parser is chosen by substring match, so a scan URL with query
                            // parameters still matches. Any URL that is neither scan nor wifi-info
                            // reaches onComplete with code 200 and a null result.
                            if(url.contains(API_DIRECT_WIFI_SCAN)){
                                ArrayList<String> apList = new ArrayList<>();
                                result = apList;
                                // ho la risposta contenente la lista delle reti disponibili
                                Log.d("API_DIRECT_WIFI_SCAN", "result: " + response);
                                JSONObject jsonObject = new JSONObject(response);
                                // The scan reply is expected as
                                // {"result":{"APs":[{"essid":...},...]}}. Only the essid strings
                                // are collected, in array order. A missing "result" or "APs" gives
                                // an empty list, and entries without "essid" are skipped.
                                if(jsonObject.has("result")){
                                    jsonObject = jsonObject.getJSONObject("result");
                                    if(jsonObject.has("inProgress")){
                                        // "inProgress" is read but not used, so a scan still
                                        // running is reported with whatever networks the list
                                        // already holds.
                                        String inProgress = jsonObject.getString("inProgress");
                                    }
                                    if(jsonObject.has("APs")){
                                        JSONArray jsonArray = jsonObject.getJSONArray("APs");
                                        for(int i = 0; i < jsonArray.length(); i++){
                                            JSONObject apObject = jsonArray.getJSONObject(i);
                                            if(apObject.has("essid")){
                                                String essid = apObject.getString("essid");
                                                apList.add(essid);
                                            }
                                        }
                                    }
                                }

                            }else if(url.contains(API_DIRECT_GET_WIFI_INO)){
                                Log.d("API_DIRECT_GET_WIFI_INO response", response);
                                // The wifi-info reply is turned into a map only when
                                // "connectionStatus" contains "ip". The map holds "ip" and, when
                                // present, "idAutomazione". Otherwise the result stays null, still
                                // with code 200.
                                JSONObject JsonObj = new JSONObject(response);
                                if (JsonObj.has("connectionStatus") && JsonObj.getJSONObject("connectionStatus").has("ip")) {
                                    HashMap<String, String> infoInoResponse = new HashMap<>();
                                    infoInoResponse.put("ip", JsonObj.getJSONObject("connectionStatus").getString("ip"));
                                    if(JsonObj.has("idAutomazione")){
                                        infoInoResponse.put("idAutomazione", JsonObj.getString("idAutomazione"));
                                    }
                                    result = infoInoResponse;
                                }
                            }

							// Unlike the authenticated calls, this success path checks the
							// listener for null before calling it.
							if (responseListener != null) {
								responseListener.onComplete(200, result, "", url);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (responseListener != null) {
								// A reply that cannot be parsed is reported as 400 with a null
								// result and an empty message. This differs from the other methods
								// here, which report 200 with the generic error string.
								responseListener.onComplete(400, null, "", url);
							}
						}
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();

					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				try {
					if (error==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data==null) {
						if (responseListener!=null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null,context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
                    // The raw error body is logged before any JSON parsing, so it is visible even
                    // when it is not valid JSON.
                    Log.i("get", "" + jsonString);
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication) context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener != null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					} else if (responseListener != null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener != null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				} catch (JSONException e) {
					e.printStackTrace();
					if (responseListener != null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		) {
			@Override
			public byte[] getBody() throws com.android.volley.AuthFailureError {
				return super.getBody();
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};
		// The request is queued through SingletonRequest with the given timeout, so the timeout
		// applies to this request alone.
		SingletonRequest.getInstance(context).addToRequestQueue(stringRequest, timeout);
	}

	/**
	 * Posts {"mail": mail} as UTF-8 JSON and returns the raw reply and status. The result is null
	 * on one of the caught exceptions, including a failure while building the JSON.
	 */
	public static HashMap recuperoPassword(String url, String mail) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject jsonBody = new JSONObject();
			jsonBody.put("mail", mail);

			post.setEntity(new StringEntity(jsonBody.toString(), "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts {"automation": idAutomation} and returns the raw reply and status. The URL and id are
	 * logged first for debugging.
	 */
	public static HashMap associaCoupon(String url, String idAutomation) {
		Log.d("url request", url);
		Log.d("idAutomation request", idAutomation);
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			JSONObject obj = new JSONObject();
			// A JSONException from put is caught here because the outer catch list has no
			// JSONException branch. If put fails, an empty object "{}" is sent.
			try {
				obj.put("automation", idAutomation);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Unlike the other JSON posts, this StringEntity is built without an explicit charset,
			// so the library's default encoding applies.
			post.setEntity(new StringEntity(obj.toString()));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * GET that sets JSON Accept and Content-type headers and returns the raw body and status. It
	 * logs the full URL first.
	 */
	public static HashMap getAutomazioneCouponsStatus(String url) {
		Log.d("url request", url);
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			get.setHeader("Accept", "application/json");
			get.setHeader("Content-type", "application/json");

			HttpResponse response = httpClient.execute(get);

			String jsonString = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Serialises the list of EditAliasRequest objects with Gson into a JSON array and posts it as
	 * UTF-8. An empty list is sent as "[]".
	 */
	public static HashMap updateAliases(String url, List<EditAliasRequest> values) {
		HashMap result = null;
		try {
            // Gson runs inside the try block, but only the listed I/O exceptions are caught. Any
            // other exception from serialisation propagates to the caller.
            String json = new Gson().toJson(values);
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");
			Log.i("updateAlias", json);
			post.setEntity(new StringEntity(json, "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			String jsonString = EntityUtils.toString(response.getEntity());

			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * DELETE with the same reporting as the other delete helpers: a null "risposta" and only the
	 * status code.
	 */
	public static HashMap deleteUtenteAllMe(String get) {
		HashMap result = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = null;
			HttpDelete httpDelete = new HttpDelete(get);
			response = httpClient.execute(httpDelete);
			String jsonString = null;
			HttpEntity entity = response.getEntity();
			result = new HashMap();
			result.put("risposta", jsonString);
			result.put("httpCode", response.getStatusLine().getStatusCode());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches every user attached to an automation through "/users" and delivers an
	 * ArrayList<Persona>. It is the same flow as getAutomationsMaster but hits a different
	 * endpoint, and it uses the same success and error mapping.
	 */
	public static void getAutomationMastersAndSlaves(final Context context, Automazione automazione, final Response responseListener, boolean isRequest) {
		final Dialog dialog = Utils.createDialog(context, "");
		if (isRequest)
			dialog.show();
		if (utente == null) {
			MyApplication myApplication = (MyApplication) context.getApplicationContext();
			utente = MyApplication.utente;
		}
		// The URL is the automation base, then the id, then "/users", then the token query. For
		// example, id 42 gives "42/users?access_token=T".
		String url = Utils.API_UPDATE_AUTOMAZIONE + automazione.getId() + "/users?access_token=" + utente.getToken();
		RequestQueue queue = SingletonRequest.getInstance(context).getRequestQueue();
		// The log tag is the one getAutomationsMaster uses, so entries from both calls appear
		// under the same tag.
		Log.i("getAutomationsMaster", Utils.API_UPDATE_AUTOMAZIONE + automazione.getId() + "/users");
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("resp getAutMaster", response);
						try {
							ArrayList<Persona> result = new ArrayList<>();
							JSONArray jArray = new JSONArray(response);
							for (int i = 0; i < jArray.length(); i++) {
								Persona persona = Utils.parseOnlyPersonaFromJSONObject(jArray.getJSONObject(i));
								result.add(persona);
							}
							// The dialog is dismissed before the listener runs, so any UI the
							// listener opens is not covered by the progress dialog.
							dialog.dismiss();
							if (response != null) {
								responseListener.onComplete(200, result, "", url);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							dialog.dismiss();
							if (response != null) {
								responseListener.onComplete(HttpsURLConnection.HTTP_OK, null, context.getResources().getString(R.string.verificato_un_errore), url);
							}
						}
					}
				}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				try {
					if (error == null) {
						if (responseListener != null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null, context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse == null) {
						if (responseListener != null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null, context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					if (error.networkResponse.data == null) {
						if (responseListener != null)
							responseListener.onComplete(HttpsURLConnection.HTTP_INTERNAL_ERROR, null, context.getResources().getString(R.string.verificato_un_errore), url);
						return;
					}
					String jsonString = new String(error.networkResponse.data, "UTF-8");
					JSONObject object = new JSONObject(jsonString);
					if (object.has("error")) {
						String code = object.getString("error");
						String messagge = ((MyApplication) context.getApplicationContext()).getMessageFromKey(code);
						if (responseListener != null)
							responseListener.onComplete(error.networkResponse.statusCode, null, messagge, url);
					} else if (responseListener != null)
						responseListener.onComplete(error.networkResponse.statusCode, null, jsonString, url);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					if (responseListener != null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				} catch (JSONException e) {
					e.printStackTrace();
					if (responseListener != null)
						responseListener.onComplete(error.networkResponse.statusCode, null, context.getResources().getString(R.string.verificato_un_errore), url);
				}
			}
		}
		);
		queue.add(stringRequest);
	}


}
