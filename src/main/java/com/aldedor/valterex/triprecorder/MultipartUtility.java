package com.aldedor.valterex.triprecorder;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.aldedor.valterex.common.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import mobi.valterex.sdk.Valterex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and sends a multipart/form-data POST; instances are created only by submitTripDataCall,
 * and each request must be finished with finish.
 */
public class MultipartUtility {
	private final String boundary;
	private static final String LINE_FEED = "\r\n";
	private HttpURLConnection httpConn;
	private String charset;
	private OutputStream outputStream;
	private PrintWriter writer;

	/**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * 
	 * @param requestURL
	 * @param charset
	 * @param apikey
	 *            value of the Authorization header
	 * @throws IOException
	 */
	private MultipartUtility(String requestURL, String charset, String apikey) throws IOException {
		this.charset = charset;

		// creates a unique boundary based on time stamp
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);

		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Connection", "Keep-Alive");
		httpConn.setRequestProperty("ENCTYPE", "multipart/form-data");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Chunked streaming sends the body without knowing its length up front, so file parts need
		// not be buffered in memory.
		httpConn.setChunkedStreamingMode(10240);
		httpConn.setRequestProperty("Authorization", apikey);
		// Opening the output stream here sends the request line and headers, so headers cannot be
		// changed after construction.
		outputStream = httpConn.getOutputStream();
		// Autoflush writer over the same stream that raw file bytes go to; text is flushed before
		// each raw write so the two keep their order.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	/**
	 * Adds a form field to the request
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 */
	private void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Adds a upload file to the request
	 * 
	 * @param fieldName
	 *            name attribute in <input type="file" name="..." />
	 * @param uploadFile
	 *            a File to be uploaded
	 * @throws IOException
	 */
	private void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		// guessContentTypeFromName returns null for unknown extensions, which is then written
		// literally as the header value.
		writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[2048];
		int bytesRead = -1;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		inputStream.close();

		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Adds a header field to the request.
	 * 
	 * @param name
	 *            - name of the header field
	 * @param value
	 *            - value of the header field
	 */
	private void addHeaderField(String name, String value) {
		// Once the body has started, this text lands inside the multipart body instead of among
		// the HTTP headers.
		writer.append(name + ": " + value).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 * 
	 * @return a list of Strings as response in case the server returned
	 *         status OK, otherwise an exception is thrown.
	 * @throws IOException
	 */
	private List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();
		// The last part already ends with the CRLF that precedes the closing boundary, whose
		// trailing "--" marks the end of the body.
		writer.append("--" + boundary + "--").append(LINE_FEED);
		writer.close();

		// checks server's status code first
		int status = httpConn.getResponseCode();
		// Any status other than 200, including other 2xx codes, is reported as an IOException
		// carrying the status.
		if (status == HttpURLConnection.HTTP_OK) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.add(line);
			}
			reader.close();
			httpConn.disconnect();
		} else {
			throw new IOException("Status:" + status);
		}

		return response;
	}

	public static boolean submitTripDataCall(Context context, RecordedTrip trip) {
		String requestURL = TripRecorderUrls.getRecordedTripURL();
		Utilities.print("Url:" + requestURL);

		try {

			String token = "";
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				// If the metadata entry is missing the exception is swallowed and the request is
				// sent with an empty Authorization header.
				token = "Token token=" + ai.metaData.getString("mobi.valterex.sdk.api.key");

			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			MultipartUtility multipart = new MultipartUtility(requestURL, "UTF-8", token);

			multipart.addFormField("recorded_trip[mode_of_transport]", trip.vehicle_type.name());
			multipart.addFormField("recorded_trip[started_at]", Utilities.timeToISO8601String(trip.vacatedTimeStamp));
			multipart.addFormField("recorded_trip[ended_at]", Utilities.timeToISO8601String(trip.parkedTimeStamp));

			// Null or the literal text "null" is sent as an empty field; note this also modifies
			// the caller's trip object.
			if (trip.vacatedPredictedVehicle == null || trip.vacatedPredictedVehicle.equals("null"))
				trip.vacatedPredictedVehicle = "";
			if (trip.parkedPredictedVehicle == null || trip.parkedPredictedVehicle.equals("null"))
				trip.parkedPredictedVehicle = "";

			multipart.addFormField("recorded_trip[predicted_mode_of_transport_vacated]", trip.vacatedPredictedVehicle);
			multipart.addFormField("recorded_trip[predicted_mode_of_transport_parked]", trip.parkedPredictedVehicle);
			multipart.addFormField("recorded_trip[platform]", "android");
			multipart.addFormField("recorded_trip[platform_version]", Build.VERSION.RELEASE);
			multipart.addFormField("recorded_trip[sdk_version]", "2.1.0");
			multipart.addFormField("recorded_trip[device_vendor]", Build.BRAND);
			multipart.addFormField("recorded_trip[device_model]", Build.MODEL);
			multipart.addFormField("recorded_trip[app_id]", context.getPackageName());
			// STMP-only trips carry no archive, so the archive name field is sent empty.
			if (trip.isSTMPOnly) {
				multipart.addFormField("recorded_trip[archive_file_name]", "");
			} else {
				multipart.addFormField("recorded_trip[archive_file_name]", TripRecorderUtils.getFileNameOfTrip(trip, context));
			}

			multipart.addFormField("recorded_trip[device_id]", Valterex.getInstance(context).getDeviceIdentifier());
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				multipart.addFormField("recorded_trip[app_version]", pInfo.versionName);
				multipart.addFormField("recorded_trip[app_build]", String.valueOf(pInfo.versionCode));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			try {
				// The trip id combines the vacated timestamp with the device identifier, e.g.
				// 1500000000000_abc, so re-uploading the same trip yields the same id.
				multipart.addFormField("recorded_trip[trip_uuid]", (trip.vacatedTimeStamp + "_" + Valterex.getInstance(context).getDeviceIdentifier()));
			} catch (Exception e) {
				e.printStackTrace();
			}

			List<String> response = multipart.finish();

			try {
				// Only the first response line is parsed as JSON; an empty response throws outside
				// the JSONException handler.
				JSONObject result = new JSONObject(response.get(0));
				return result.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (IOException ex) {
			System.err.println(ex);
			Utilities.print("Exception Details: " + ex);
		}
		return false;
	}
}
