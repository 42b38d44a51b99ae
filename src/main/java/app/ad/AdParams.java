/*
 * Slot ids that AdRequester.startRequest reads when it sends a bid request.
 */
package app.ad;

public class AdParams {
	public static int sspId;
	public static int mediumId;
	public static int madsId;
}
