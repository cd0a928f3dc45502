/*
 * Builds a multipart/form-data POST by hand on a background thread: text fields first, then file
 * parts streamed from disk, then the closing boundary. HttpRequest.open supplies the timeouts and
 * HttpRequest.parse turns the XML reply into Dictionary records. The flag parse returns is not
 * checked, so a reply cut short still reaches httpRequestComplete with the records read before the
 * cut. Only an exception leads to httpRequestError, and both callbacks run on the main thread.
 */
package com.welrilia.common;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import android.os.Handler;
import android.os.Looper;

/**
 * 키/값과 파일(dir + 파일이름)을 multipart 로 POST 하고 XML 응답을 HttpRequest 와 같이 읽는다.
 * 값이 null 인 키와 이름이 없거나 없는 파일은 보내지 않는다.
 */
public class HttpRequestPostFile {
	/**
	 * Parts are separated by this string, so no field value or file body may contain it.
	 */
	private static final String BOUNDARY = "----appFormBoundary";

	public interface HttpRequestPostFileListener {
		public void httpRequestError();
		public void httpRequestComplete(ArrayList<Dictionary> dicArray);
	}

	public HttpRequestPostFile(final String url, int type, final String[] keys, final String[] values,
			final String[] fileKeys, final String[] fileNames, final String dir, final String tag,
			final HttpRequestPostFileListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Dictionary> list = new ArrayList<Dictionary>();
				try {
					HttpURLConnection conn = HttpRequest.open(url);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					// keys and values are read by the same index, so values must be at least as
					// long as keys; a null value drops that field completely instead of sending it
					// empty.
					for (int i = 0; i < keys.length; i++) {
						if (values[i] == null) continue;
						out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + keys[i]
								+ "\"\r\n\r\n" + values[i] + "\r\n").getBytes("UTF-8"));
					}
					// fileNames is read with the index of fileKeys, so both arrays must line up; a
					// skipped file simply leaves no part for its key.
					for (int i = 0; i < fileKeys.length; i++) {
						if (Util.isEmpty(fileNames[i])) continue;
						File file = new File(dir, fileNames[i]);
						if (!file.isFile()) continue;
						out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKeys[i]
								+ "\"; filename=\"" + fileNames[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
								.getBytes("UTF-8"));
						InputStream in = new FileInputStream(file);
						byte[] buf = new byte[8192];
						// Copies in 8192-byte chunks so a large photo is never held whole in
						// memory; read returns -1 at end of file, which ends the loop.
						for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
						in.close();
						out.write("\r\n".getBytes("UTF-8"));
					}
					// The closing boundary carries two trailing dashes, and it is the only thing
					// that tells the server the last part has ended.
					out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
					out.flush();
					// Asking for the input stream completes the request; an HTTP error status
					// makes it throw, and that ends in httpRequestError.
					HttpRequest.parse(conn.getInputStream(), tag, list);
					conn.disconnect();
				} catch (Exception e) {
					MLog.e("HttpRequestPostFile", "request failed: " + e);
					handler.post(new Runnable() {
						public void run() { listener.httpRequestError(); }
					});
					return;
				}
				handler.post(new Runnable() {
					public void run() { listener.httpRequestComplete(list); }
				});
			}
		}).start();
	}
}
