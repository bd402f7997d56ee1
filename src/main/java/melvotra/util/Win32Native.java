package melvotra.util;

/**
 * Calls into Windows through the native library melvotra_win32. Elsewhere, or without the library,
 * the calls throw UnsatisfiedLinkError.
 */
public class Win32Native
{
	private static boolean s_loaded = false;

	/** The current user's Internet proxy settings (as WinHttpGetIEProxyConfigForCurrentUser reports them). */
	public static class ProxyConfig
	{
		/** proxies: "host:port" or "http=host:port;https=host:port", or null */
		public String proxy;
		/** hosts reached directly, separated by ';' ("<local>" for plain host names), or null */
		public String proxyBypass;
	}

	private static synchronized void load() {
		if(!s_loaded) {
			if(!System.getProperty("os.name", "").startsWith("Windows")) {
				throw new UnsatisfiedLinkError("Win32Native: Windows only");
			}
			System.loadLibrary("melvotra_win32");
			s_loaded = true;
		}
	}

	private static native void getIEProxyConfig(ProxyConfig cfg);

	/** @return the user's proxy settings
	 * @throws UnsatisfiedLinkError if not on Windows or the native library is missing */
	public static ProxyConfig getProxyConfig() {
		load();
		ProxyConfig cfg = new ProxyConfig();
		getIEProxyConfig(cfg);
		return cfg;
	}

	/** Makes Java's HTTP(S) connections use the given proxy settings (http.proxyHost, https.proxyHost, ...). */
	public static void setJVMDefaultProxyProps(ProxyConfig cfg) {
		if(cfg == null || cfg.proxy == null || cfg.proxy.isBlank()) {
			return;
		}
		for(String entry : cfg.proxy.trim().split("[;\\s]+")) {
			String scheme = null;
			int eq = entry.indexOf('=');
			if(eq >= 0) {
				scheme = entry.substring(0, eq).toLowerCase();
				entry = entry.substring(eq + 1);
			}
			int colon = entry.lastIndexOf(':');
			String host = colon > 0 ? entry.substring(0, colon) : entry;
			String port = colon > 0 ? entry.substring(colon + 1) : "80";
			for(String s : new String[] {"http", "https"}) {
				if(scheme == null || scheme.equals(s)) {
					System.setProperty(s + ".proxyHost", host);
					System.setProperty(s + ".proxyPort", port);
				}
			}
		}
		if(cfg.proxyBypass != null && !cfg.proxyBypass.isBlank()) {
			String hosts = cfg.proxyBypass.trim().replace("<local>", "localhost").replaceAll("[;\\s]+", "|");
			System.setProperty("http.nonProxyHosts", hosts);
		}
	}
}
