/*
 * Reads the installed package's version code and name, and posts form fields to a fixed update
 * server. The version helpers return -1 or an empty string if the package manager cannot find the
 * app's own package. post_to_server encodes each pair, sends them as one form-encoded POST, and
 * returns the response body as a single StringBuilder. Network and HTTP errors are not caught;
 * they propagate to the caller.
 */
package com.vm.zebravpn.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class DownloadProcess {
	// 更新伺服器 (與 apk_path 同一主機)
	private static final String UPDATE_SERVER_URL = "http://203.0.113.10/zebravpn/checkversion";
	/**
	 * In milliseconds, so 10 seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	/** 已安裝版本的 versionCode */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** 已安裝版本的 versionName */
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 以表單 POST 到更新伺服器, 返回回覆內容 */
	public static StringBuilder post_to_server(List<NameValuePair> vps) throws Exception {
		StringBuilder form = new StringBuilder();
		for (NameValuePair p : vps) {
			// A separator goes only between pairs, so two pairs give "a=1&b=2" and an empty list
			// sends an empty body.
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_SERVER_URL).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			StringBuilder builder = new StringBuilder();
			// For an HTTP error status, HttpURLConnection throws from getInputStream, so the
			// caller gets an exception rather than an error body.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			// readLine drops line terminators, so a multi-line reply is joined with no separators
			// between its lines.
			while ((line = reader.readLine()) != null)
				builder.append(line);
			reader.close();
			return builder;
		} finally {
			// Runs even when writing or reading throws, so the connection is released before the
			// exception reaches the caller.
			conn.disconnect();
		}
	}
}
