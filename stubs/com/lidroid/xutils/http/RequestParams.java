/*
 * Stand-in replacing xUtils 2's com.lidroid.xutils.http.RequestParams: the parameters the app
 * sets, read back by the HttpUtils replacement (query string on the URL, files as a
 * multipart/form-data body).
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestParams {

	private final List<Map.Entry<String, String>> queryStringParams = new ArrayList<>();
	private final List<Map.Entry<String, File>> fileParams = new ArrayList<>();

	public void addQueryStringParameter(String name, String value) {
		queryStringParams.add(new AbstractMap.SimpleEntry<>(name, value));
	}

	public void addBodyParameter(String key, File file) {
		fileParams.add(new AbstractMap.SimpleEntry<>(key, file));
	}

	public List<Map.Entry<String, String>> getQueryStringParams() {
		return queryStringParams;
	}

	public List<Map.Entry<String, File>> getFileParams() {
		return fileParams;
	}
}
