/*
 * Sends one POST request with optional extra headers and a raw body, and returns the response body
 * as one string. Any failure gives an empty string, including error statuses that make
 * getInputStream throw.
 */
package app.ads;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class HttpPoster {
	
	public String post(String url, HashMap<String, String> headers, byte[] body) {
		String str = "";
		HttpURLConnection httpUrlConn = null;
		try {
			httpUrlConn = (HttpURLConnection) (new URL(url)).openConnection();
			httpUrlConn.setReadTimeout(25000);
			httpUrlConn.setConnectTimeout(25000);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setInstanceFollowRedirects(false);
			httpUrlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (headers != null) {
				Iterator<String> iterator = headers.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// addRequestProperty appends to an existing value, so a caller's Content-Type
					// is sent alongside the form type rather than replacing it.
					httpUrlConn.addRequestProperty(key, headers.get(key));
				}
			}
			httpUrlConn.connect();
			if (body != null) {
				DataOutputStream output = new DataOutputStream(httpUrlConn.getOutputStream());
				output.write(body);
				output.flush();
				output.close();
			}
			InputStream inputStream = httpUrlConn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				// Lines are joined without separators, so newlines in the response are lost.
				str += line;
			}
			inputStream.close();
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			str = "";
		} finally {
			if (httpUrlConn != null) {
				httpUrlConn.disconnect();
			}
		}
		return str;
	}
}
