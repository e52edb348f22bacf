/*
 * Runs each request on a new thread, optionally behind a progress dialog, and delivers the outcome
 * to one listener through a Handler on the main looper. An upload reads a whole content-URI file,
 * sends it as a POST body and posts a percentage after each 64 KiB chunk. Every request ends in
 * exactly one answer call. That call carries the status and body, or, on any exception, -1 and the
 * exception text.
 */
package com.jallatix.incruitview.common.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jallatix.incruitview.common.view.CustomProgressDialog;
import com.jallatix.incruitview.util.Dlog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs requests off the main thread and answers the listener on the main thread: the body on 2xx,
 * else the HTTP status (-1 when there is none) and a message.
 */
public class NetworkManager implements ProgressListener {

	public interface OnNetworkListener {
		public void OnRequestSuccess(int requestCode, String result);

		public void OnRequestFail(int requestCode, int errorCode, String message);

		public void OnProgressPercentage(int percentage);
	}

	private Context mContext;
	private OnNetworkListener mListener;
	private CustomProgressDialog mProgressDialog;
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whatever thread posts
	 * them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public NetworkManager(Context context, OnNetworkListener listener) {
		mContext = context;
		mListener = listener;
		mProgressDialog = new CustomProgressDialog(context);
	}

	public void requestGet(int requestCode, String url, boolean showProgress) {
		request(requestCode, url, null, showProgress);
	}

	/**
	 * POSTs the file as the body, reporting its progress to OnProgressPercentage.
	 */
	public void requestUpload(int requestCode, String url, Uri fileUri, boolean showProgress) {
		request(requestCode, url, fileUri, showProgress);
	}

	private void request(final int requestCode, final String url, final Uri fileUri, final boolean showProgress) {
		Dlog.e("request : " + url);
		if (showProgress) mProgressDialog.showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				String message;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// HTTPS connections use the socket factory that HTTPSSocketFactory gives for
					// this context; plain HTTP URLs skip this step.
					if (conn instanceof HttpsURLConnection) {
						((HttpsURLConnection) conn).setSSLSocketFactory((SSLSocketFactory) HTTPSSocketFactory.getDefault(mContext));
					}
					// A file makes the request a POST with a body. Without one, the connection
					// keeps its default method, GET.
					if (fileUri != null) writeFile(conn, fileUri);
					code = conn.getResponseCode();
					// getInputStream throws for error statuses, so 4xx and 5xx bodies are read
					// from the error stream. That stream may be null when the server sent no body,
					// and the status line's message is used then.
					InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
					message = in == null ? conn.getResponseMessage() : new String(readBytes(in), "UTF-8");
				} catch (Exception e) {
					// -1 is not a 2xx code, so answer reports it as a failure.
					code = -1;
					message = e.toString();
				}
				answer(requestCode, code, message, showProgress);
			}
		}).start();
	}

	private void writeFile(HttpURLConnection conn, Uri fileUri) throws IOException {
		// The whole file is read first, because fixed-length streaming needs the byte count before
		// any write.
		byte[] body = readBytes(mContext.getContentResolver().openInputStream(fileUri));
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "video/mp4");
		conn.setDoOutput(true);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		for (int sent = 0; sent < body.length; ) {
			// For a 150000-byte file this writes 65536, 65536 and 18928 bytes and reports 43, 87
			// and 100 percent.
			int length = Math.min(64 * 1024, body.length - sent);
			out.write(body, sent, length);
			sent += length;
			// The long multiply keeps sent * 100 from overflowing an int for files over about 21
			// MB.
			onProgressUpdate((int) (sent * 100L / body.length));
		}
		out.close();
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until end of stream. The finally block also closes the content-resolver stream
			// that writeFile passes in.
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void answer(final int requestCode, final int code, final String message, final boolean showProgress) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog is dismissed only if this request showed it. It is dismissed before
				// the listener runs, so the listener may start another request.
				if (showProgress) mProgressDialog.dissmissDialog();
				// This is the same 2xx test as in request, so any status outside 200–299,
				// including -1, goes to OnRequestFail.
				if (code / 100 == 2) mListener.OnRequestSuccess(requestCode, message);
				else mListener.OnRequestFail(requestCode, code, message);
			}
		});
	}

	/**
	 * Called on the worker thread from writeFile. Posting keeps the listener on the main thread.
	 * Progress posts come before the final answer, because both go through the same handler in
	 * order.
	 */
	@Override
	public void onProgressUpdate(final int percentageComplete) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.OnProgressPercentage(percentageComplete);
			}
		});
	}
}
