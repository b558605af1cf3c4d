package se.dradedex.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Check the status of URLs
 * 
 */
public class URLChecker {

	/**
	 * Get the response code for the specified URL
	 *
	 * @param urlString
	 * @return Response code of last request (HTTP-protocol)
	 * @throws java.io.IOException
	 */
	public static int getResponseCode(String urlString) throws IOException {
		int res = getResponseCode(urlString, "HEAD");
		// Any result other than 200 from HEAD is retried with GET, and the GET code is returned.
		if (res != HttpURLConnection.HTTP_OK) {
			res = getResponseCode(urlString, "GET");
		}
		return res;
	}

	private static int getResponseCode(String urlString, String requestMethod) throws IOException {
		// The string is encoded before it is parsed as a URL.
		URL u = new URL(IO.urlEncode(urlString));
		HttpURLConnection huc = (HttpURLConnection) u.openConnection();
		huc.setRequestMethod(requestMethod);
		huc.setRequestProperty ( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36" );
		try {
			huc.connect();
			return huc.getResponseCode();
		} finally {
			huc.disconnect();
		}
	}

}
