package app.ads;

public class AdConfig2 {
	/** The bid server's address; a run points it at its own server. */
	public static String bidUrl = "";
}
