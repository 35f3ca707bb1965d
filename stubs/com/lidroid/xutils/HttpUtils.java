/*
 * Stand-in replacing xUtils 2's com.lidroid.xutils.HttpUtils (the library is not served in a
 * form Maven can use). send() does the request with HttpURLConnection on its own thread: query
 * parameters go on the URL, file parameters as a multipart/form-data body. The callback runs on
 * the main looper; a non-2xx answer or an I/O error goes to onFailure.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

public class HttpUtils {

	private static final int TIMEOUT = 15 * 1000;

	/**
	 * Returns nothing, where the xUtils 2 send returns an HttpHandler that can cancel the request;
	 * once started, a request here runs to its end.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.post(callBack::onStart);
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(withQuery(url, params)).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod(method.name());
					if (params != null && !params.getFileParams().isEmpty()) {
						String boundary = UUID.randomUUID().toString();
						final byte[] body = multipart(params, boundary);
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
						conn.setDoOutput(true);
						conn.setFixedLengthStreamingMode(body.length);
						try (OutputStream out = conn.getOutputStream()) {
							out.write(body);
						}
						// Upload progress comes as one call after the whole body is written, and
						// download progress as one call once the answer is read, where xUtils
						// reports both in steps during the transfer.
						handler.post(() -> callBack.onLoading(body.length, body.length, true));
					}
					final int code = conn.getResponseCode();
					if (code < 200 || code > 299) {
						final String reason = conn.getResponseMessage();
						conn.disconnect();
						handler.post(() -> callBack.onFailure(new HttpException(code + " " + reason), reason));
						return;
					}
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					try (InputStream in = conn.getInputStream()) {
						byte[] b = new byte[4096];
						for (int n; (n = in.read(b)) > 0; ) {
							buf.write(b, 0, n);
						}
					}
					conn.disconnect();
					final long length = buf.size();
					final String result = buf.toString("UTF-8");
					handler.post(() -> {
						callBack.onLoading(length, length, false);
						callBack.onSuccess(new ResponseInfo<String>(code, result));
					});
				} catch (final IOException e) {
					handler.post(() -> callBack.onFailure(new HttpException(e), e.getMessage()));
				}
			}
		}).start();
	}

	private static String withQuery(String url, RequestParams params) throws IOException {
		if (params == null || params.getQueryStringParams().isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
		boolean first = true;
		for (Map.Entry<String, String> p : params.getQueryStringParams()) {
			if (!first) {
				sb.append('&');
			}
			first = false;
			sb.append(URLEncoder.encode(p.getKey(), "UTF-8"));
			if (p.getValue() != null) {
				sb.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static byte[] multipart(RequestParams params, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, File> p : params.getFileParams()) {
			File file = p.getValue();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
					+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(Files.readAllBytes(file.toPath()));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}
}
