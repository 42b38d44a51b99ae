package app.ads;

public class AdConfig {
	/** The bid server's address; a run points it at its own server. */
	public static String bidUrl = "";
}
