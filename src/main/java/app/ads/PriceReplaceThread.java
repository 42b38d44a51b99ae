/*
 * Requests a URL on its own thread, first setting any query parameter that holds the win-price
 * placeholder to 0.
 */
package app.ads;

public final class PriceReplaceThread extends Thread {
	public PriceReplaceThread(String url) {
		this.url = url;
	}

	public final String url;

	public void run() {
		String newUrl = url;
		if (newUrl.contains("%%WIN_PRICE%%")) {
			StringBuffer sb = new StringBuffer();
			String[] urlParam = url.split("&");
			for (int t = 0; t < urlParam.length; t++) {
				String oneParam = urlParam[t];
				if (oneParam.contains("%%WIN_PRICE%%")) {
					String[] keyValue = oneParam.split("=");
					// Example: "a=1&p=%%WIN_PRICE%%" becomes "a=1&p=0"; the trailing "&" added
					// below is removed after the loop.
					oneParam = keyValue[0] + "=0";
				}
				sb.append(oneParam).append("&");
			}
			sb.deleteCharAt(sb.length() - 1);
			newUrl = sb.toString();
		}

		AdUtil.requestUrl(newUrl);

	}
}
