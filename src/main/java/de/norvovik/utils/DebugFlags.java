package de.norvovik.utils;

/**
 * Mutable static switches with no initializer, so every flag starts false until code sets it at
 * runtime. Not being final, checks against them stay in the code.
 */
public class DebugFlags {
	/** generic flag to disable/enable debugging */
	public static boolean DEBUG;

	/**
	 * Switches for logging of the HTTP client: requested URLs, cookies and POST bodies.
	 */
	public static boolean HTTPCLIENT_URL;
	public static boolean HTTPCLIENT_COOKIES;
	public static boolean HTTPCLIENT_POST_DATA;

// video streaming debugging
	public static boolean STREAM_DATA;

// ad handling debugging
	/** debugging notifications and events in relation with ad views */
	public static boolean AD_VIEW_HANDLING;

// subscription/payment handling debugging
	/** debugging notifications and events in relation with billing */
	public static boolean PAYMENT_HANDLING;

// debugging webviews
	public static boolean WEBVIEW_CLIENT_URL;
	public static boolean WEBVIEW_CLIENT_PROGRESS;
	public static boolean WEBVIEW_COOKIES;
	public static boolean WEBVIEW_LOAD_URL;
	public static boolean WEBVIEW_RELOAD;

// debugging analytics
	/** flag to disable/enable analytics tracking registration debugging */
	public static boolean ANALYTICS_REGISTRATION;

	/** flag to disable/enable analytics tracking debugging */
	public static boolean ANALYTICS_TRACKING;

// debugging onBroadcastData
	/** flag to enable/disable onBroadcastData notifications */
	public static boolean BROADCAST_DATA;

// debugging application start
	// Set APP_START_TIMER to true to get time-stamps about the loading process.
	public static boolean APP_START_TIMER;

}
