/*
 * Wraps the RLM license library for one product. startLM runs self-checks against embedded license
 * strings, opens a handle on the given location, checks out the product license and starts a
 * daemon timer that polls license health. The handle d_rlm and the product license d_product are
 * the shared state, and many queries return a fallback such as "unavailable", NOT_FOUND or the
 * last error while they are null. Three failed polls in a row lead to handleNetworkFail, which
 * checks everything in and tries one new checkout, falling back to a modal dialog on the event
 * thread. Extra product licenses are acquired and released separately through d_acquired, and
 * closeLM cancels the timer, checks in and closes the handle.
 */
package melvotra.license3;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.awt.EventQueue;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import melvotra.Intl;
import melvotra.Option;
import melvotra.gui.Application;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Manages the RLM licenses of a product.
 *
 */

public class LicenseManager {
    /**
     * Result of getAvailableProduct: NOT_FOUND when there is no handle or no matching product,
     * otherwise AVAILABLE when fewer seats are in use than the count and IN_USE when not.
     */
    public enum LicenseStatus { AVAILABLE, NOT_FOUND, IN_USE }

	private static final Logger LOGGER = Logger.getLogger(LicenseManager.class.getName());

	/**
	 * Upper bound for the health-check period: five minutes, i.e. 300000 ms.
	 */
	private static Long TIMER_TICK_MAX = Duration.ofMinutes(5).toMillis();
    /**
     * Option parsed with Long::parseLong, with TIMER_TICK_MAX as its default.
     */
    private static Option<Long> TIMER_TICK_OPT = new Option<>("notused", "TECI_LICENSE_CHECKIN_MILLIS",
																"teci_license_checkin_millis", TIMER_TICK_MAX, Long::parseLong);
	/**
	 * Effective period, capped at the maximum: a configured 600000 becomes 300000, while 60000
	 * stays 60000. It is also used as the first delay.
	 */
	private static Long TIMER_TICK = Math.min(TIMER_TICK_MAX, TIMER_TICK_OPT.getValue());
	
	private final String d_productName;
	private final String d_license;
	private final String d_lmVersion;
	/**
	 * Option product names that getDescription lists when they are available or in use.
	 */
	private final Collection<String> d_possibleOptions;
	/**
	 * Handle opened by startLM; null before a successful start and after closeLM.
	 */
	private RlmHandle d_rlm = null;
	/**
	 * Checked-out main product license, stored by startLM after its checks and cleared by checkin.
	 */
	private RlmLicense d_product = null;
	/**
	 * Option licenses that checkin checks in and clears together with the product.
	 */
	private final Map<String, RlmLicense> d_options = new HashMap<>();
	/**
	 * Returned by getDescription when there is no handle or product; set by failed starts and
	 * failed retries.
	 */
	private String d_lastError = "";
	private Timer d_timer;
	private TimerTask d_timerTask;
	/**
	 * Consecutive failed health polls; reset to zero by any good poll, by a start and by a
	 * successful retry.
	 */
	private int d_strikes = 0;
	/**
	 * Licenses obtained by acquireLicense, mapped to the product name as requested; insertion
	 * order is kept.
	 */
	private final Map<RlmLicense, String> d_acquired;
    /**
     * Applied to every handle that startLM opens, through applyOptionalStartupParams.
     */
    private Optional<String> d_password;
	
	/**
	 * Creates LicenseManager.
	 * 
	 * @param productName license name
	 * @param license license string
	 * @param lmVersion version
	 * @param password optional license server password
	 * @param possibleOptions possible options
	 */
	
	public LicenseManager(final String productName, final String license, final String lmVersion, final Optional<String> password, final Collection<String> possibleOptions) {
		d_productName = productName;
		d_lmVersion = lmVersion;
		d_license = license;
		d_possibleOptions = possibleOptions;
		d_acquired = new LinkedHashMap<>();
		d_password = password;
	}

	/**
	 * Takes effect only for handles opened afterwards; a handle that is already open keeps its
	 * settings.
	 */
	public void setPassword(final Optional<String> passwordOpt) {
		assert d_password.isEmpty() || !d_password.get().isBlank();
		d_password = passwordOpt;
	}

	/**
	 * Must run right after each RlmHandle is built, so the password is set before any license is
	 * checked out on that handle.
	 */
	private void applyOptionalStartupParams(final RlmHandle h) {
		d_password.ifPresent(pwd -> h.setPassword(pwd));
	}

	/**
	 * Normalizes a raw preference: null, empty or whitespace-only text gives empty, and anything
	 * else is trimmed, so "  pw " becomes "pw".
	 */
	public static Optional<String> getPasswordOpt(final String rawPasswordStr) {
		if (rawPasswordStr == null) return Optional.empty();
		final String value = rawPasswordStr.trim();
		if (value.isEmpty()) return Optional.empty();
		return Optional.of(value);
	}

	/**
	 * Starts the license manager from the specified preferences.
	 * 
	 * @param prefs application preferences
	 * @param dirPref preference for license location folder
	 * @param serverPref preference for license location server
	 * @param passwordPref preference for license server password
	 * @return true if the license manager was started
	 */
	
	public synchronized boolean startFromPrefs(final TeciProps prefs, final TypedProp<String> dirPref, final TypedProp<String> serverPref, final TypedProp<String> passwordPref) {
		// The location preference picks the source. "server" tries only the server and "file" only
		// the folder. "not_set" tries the server first and falls back to the folder, and any other
		// value starts nothing.
		final String location = prefs.getString(ActivationDlg.PROP_LOCATION);
		final boolean useServerPref = "not_set".equals(location) || "server".equals(location);
		final boolean useFilePref = "not_set".equals(location) || "file".equals(location);
		final String passwordRaw = prefs.getString(passwordPref);
		final Optional<String> passwordOpt = getPasswordOpt(passwordRaw);
		// Stored before startLM so that both attempts open their handles with the password.
		setPassword(passwordOpt);
		final String server = prefs.getString(serverPref);
		// An empty server string skips the server attempt instead of letting startLM search the
		// environment.
		if (useServerPref && !server.isEmpty() && startLM(server))
			return true;
		final String licFolder = prefs.getString(dirPref);
		return useFilePref && startLM(licFolder);
	}

	/**
	 * Maps codes -170 and -171 to one fixed message and keeps the library message for every other
	 * code.
	 */
	private String toString(final RlmException e) {
		switch (e.getCode()) {
		case -171:
		case -170:
			return "No authorization for product (-1)";
		}
		return e.getMessage();
	}
	
	/**
	 * Starts license manager from the specified location. If location is an empty string, this will look
	 * in whatever environment variables are defined for locating a license.
	 * 
	 * @param licenseLoc license location
	 * @return true if the license manager was started
	 */
	
	public synchronized boolean startLM(String licenseLoc) {
		RlmHandle h = null;
		RlmLicense product = null;

		// Self-check of the RLM library: the first two licenses must be accepted,
		// the last two (altered signature / altered version) must be rejected.
		String licFirst = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted hostid=ANY _ck=2d1efc635e sig=\"60P0451D3FDR3D9YG5E1QAGHGC9WDA92MGQYVA022H04DG3PM9JQD7GAH86TRTYGWXSB9PE1MC\"";
		
		String licSecond = "LICENSE theng theng_product 2019.09 25-jul-0 uncounted hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"60P04535AJPAK1QG02Y69369W3YJW  KC4QYE0CNG22G8UM0YJGC62BY3TTNE6JXF7RFFATMA428\"";
		
		String licThird = "LICENSE theng theng_product 2017.12 18-nov-0 uncounted hostid=ANY _ck=2d1efc635e sig=\"60P0451D3FDR3D9YG5E1XAGHGC9WDA92MGQYVA022H04DG3PM9JQD7GAH86TRTYGWXSB9PE1MC\"";
		
		String licFourth =  "LICENSE theng theng_product 2019.10 25-jul-0 uncounted hostid=ANY  issued=25-jun-2009 _ck=2b1ed5b75c sig=\"60P04535AJPAK1QG02Y69369W3YJW  KC4QYE0CNG22G8UM0YJGC62BY3TTNE6JXF7RFFATMA428\"";
		
		// The first two blocks expect their embedded license to check out. An exception calls
		// logAndReport and the error consumer, but startLM carries on either way.
		try {
			h = new RlmHandle(null, null, String.format("<%s>", licFirst));
			applyOptionalStartupParams(h);
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2015.2", 1);
			// Checking in at once releases the check license so it holds no seat.
			product.checkin();
		} catch (final RlmException e) {
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		}
		try {
			h = new RlmHandle(null, null, String.format("<%s>", licSecond));
			applyOptionalStartupParams(h);
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2019.08", 1);
			product.checkin();
		} catch (final RlmException e) {
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		}
		// The last two blocks expect the checkout to throw. Reaching the lines after checkin means
		// the library accepted a license it must reject.
		try {
			h = new RlmHandle(null, null, String.format("<%s>", licThird));
			applyOptionalStartupParams(h);
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2015.2", 1);
			product.checkin();
			
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		} catch (final RlmException e) {}
		try {
			h = new RlmHandle(null, null, String.format("<%s>", licFourth));
			applyOptionalStartupParams(h);
			h.enableLogging(0);
			product = new RlmLicense(h, "theng_product", "2019.08", 1);
			product.checkin();
			
			logAndReport();
			getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
		} catch (final RlmException e) {}
		
		// A null location becomes an empty string, which per the method contract makes the library
		// search its environment variables.
		if (licenseLoc == null) {
			licenseLoc = "";
		}
		
		try {
			LOGGER.log(Level.SEVERE, "*** Using " + licenseLoc);
			h = new RlmHandle(licenseLoc, ".", d_license);
			applyOptionalStartupParams(h);
		} catch (final RlmException e) {
			LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_lastError = toString(e);
			return false;
		} catch (final java.lang.UnsatisfiedLinkError e) {
		       LOGGER.log(Level.SEVERE, "RLM Handle Exception...");
		       LOGGER.log(Level.SEVERE, e.toString(), e);
		       d_lastError = e.getMessage();
		       return false;
		}
		// The handle is kept even if the product checkout below fails, so host ID queries still
		// work after a failed start.
		d_rlm = h;
		
		try {
			// A checkout failure leaves d_product unchanged and returns false with the mapped
			// message in d_lastError.
			product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
		} catch (final RlmException e) {
			LOGGER.log(Level.SEVERE, "RLM License Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_lastError = toString(e);
			return false;
		}	

		// For floating licenses, re-check the RLM library with known free-trial licenses.
		if ("".equals(product.getHostID())) {
			String trial1 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted hostid=11111111 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c75e3ecd93 sig=\"60P04535R9KQ9XJDU769EJKF5RHKH0EU7ESTJPG22HYA5MKK2KJ9FD37FQMVXGABW849QDCEHV\"";
			String trial2 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted  hostid=22222222 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c7663e6004 sig=\"60P0451HCWQHY0AA5YCMRXUU9G53HGXNKKR3R4022HA4U197 E7NNYH54WJMCJX8SWA8ST21PE4\"";
			String trial3 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted hostid=22222222 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c75e3ecd93 sig=\"60P04535R9KQ9XJDU769EJKF5RHKH0EU7ESTJPG22HYA5MKK2KJ9FD37FQMVXGABW849QDCEHV\"";
			String trial4 = "LICENSE theng theng_product 2017.12 18-nov-2017 uncounted  hostid=11111111 customer=\"Free Trial\" issued=20-oct-2017 replace _ck=c7663e6004 sig=\"60P0451HCWQHY0AA5YCMRXUU9G53HGXNKKR3R4022HA4U197 E7NNYH54WJMCJX8SWA8ST21PE4\"";
			
			// Ensure these licenses ARE ALLOWED
			try {
				// Either trial being rejected, or any throwable during the check, triggers the
				// report and warning path.
				if (!product.authCheck(trial1) || !product.authCheck(trial2)) {

					logAndReport();
					getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
				} 
			} catch (final Throwable t) {

				logAndReport();
				getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
			} 
			
	    	// Ensure these licenses ARE NOT ALLOWED (their hostid does not match the signature)
			try {
				if (product.authCheck(trial3) || product.authCheck(trial4)) {

					logAndReport();
					getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));

				} 
			} catch (final Throwable t) {
				// Error code -5 counts as the expected rejection. Any other throwable, or an
				// RlmException with another code, triggers the report and warning path.
				if (!(t instanceof RlmException) || ((RlmException)t).getCode() != -5) {

					logAndReport();
					getErrFunc().accept(new RuntimeException(new ServiceConfigurationError("RLM Service")));
				}
			}
		}
			
		// Stored only now; failures in the checks above do not stop the start.
		d_product = product;
		
		assert isAuthorized();
		
		LOGGER.log(Level.FINER, "Starting timer");
		
		// Resets the strike count and starts polling on a daemon Timer, which does not keep the
		// JVM alive.
		d_strikes = 0;
		d_timerTask = createTimerTask();
      	d_timer = new Timer(true);
		// First poll after one period and then every period, e.g. every 300000 ms by default.
		d_timer.schedule(d_timerTask, TIMER_TICK, TIMER_TICK);
		
		return true;
	}
	
	/**
	 * Each schedule needs a fresh task, because java.util.Timer refuses a TimerTask that has been
	 * cancelled.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				checkServerStatus();
			}};
	}
	
	/**
	 * Checks in the product and option licenses, then checks the product out again on the same
	 * handle. An RlmException from the checkout goes to the caller.
	 */
	public void retryAfterNetworkFail() throws RlmException  {
		checkin();
	
		d_product = new RlmLicense(d_rlm, d_productName, d_lmVersion, 1);
		// A license object that is not good once counts as failure and throws, so polling is not
		// restarted.
		if (!isAuthorized()) { throw new RuntimeException("Product license present but not authorized."); }
		
		// if we got here, it means we restored our License, so restart the timer that polls the server
		LOGGER.log(Level.INFO, "License Restored");
		LOGGER.log(Level.INFO, getDescription());
		d_strikes = 0;
		assert d_timerTask == null;
		
		if (d_timerTask != null)
			d_timerTask.cancel();
		
		// Reuses the Timer created by startLM and polls again on the same period.
		d_timerTask = createTimerTask();
		d_timer.schedule(d_timerTask, TIMER_TICK, TIMER_TICK);
	}
	
	/**
	 * Runs with the manager's lock held when it is reached from checkServerStatus on the timer
	 * thread.
	 */
	public void handleNetworkFail() {
		
		// stop timer
		d_timerTask.cancel();
		// A null task marks polling as stopped until a retry succeeds.
		d_timerTask = null;
		
		try {
			retryAfterNetworkFail();
		} catch (final RlmException e) {
			
			LOGGER.log(Level.SEVERE, "RLM License Exception...");
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_lastError = e.getMessage();
			final Application app = Application.getApp();	
			// Without an application there is no window for the dialog, so the process exits.
			if (app == null) { System.exit(0); }
			
			// The dialog runs on the event thread and offers retryAfterNetworkFail as the retry
			// action and quitting the application as the other choice.
			final Runnable run = () -> {
				LostNetworkLicenseDlg dlg = new LostNetworkLicenseDlg(app.getActiveFrame(),
																      String.format(Intl.intl("%s (Unlicensed)"), d_productName),
																      LicenseManager.this::retryAfterNetworkFail,
																      () -> {app.quit(false); });
				dlg.doModal();
				
				// After the modal dialog closes, anything short of an authorized product quits the
				// application.
				if (!isAuthorized()) {
					LOGGER.log(Level.INFO, "Lost connection to network license. Shutting down.");
					Application.getApp().quit(false);
				}
			};
			EventQueue.invokeLater(run);
		}
	}
	
	/**
	 * Status 0 or -25 counts as healthy; -25 is also the value inQueue treats as queued. A null
	 * product or a health check that throws leaves status at -1, which counts as a strike.
	 */
	private synchronized void checkServerStatus() {
		int status = -1;
		if (d_product != null) {
			try {
				status = d_product.getAttrHealth();
			} catch (final RlmException ex) {
				LOGGER.log(Level.SEVERE, "RLM License Exception...");
				LOGGER.log(Level.SEVERE, ex.toString(), ex);
			}	
		}
		if (status == 0 || status == -25) {
			d_strikes = 0;
			return;
		}
		d_strikes++;
		LOGGER.log(Level.INFO, String.format("Unable to connect to license server (%s)", d_strikes));
		// The third bad poll in a row triggers recovery, i.e. about three periods or 15 minutes of
		// failures at the default period.
		if (d_strikes >= 3) {
			handleNetworkFail();
		}
	}
	
	/**
	 * Sends product, version and event as query parameters in a GET on a new thread. The response
	 * code is read only to complete the request.
	 */
	private static void reportAbuse(final java.lang.String prod, final java.lang.String vers, final java.lang.String event) {
		Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						String str = "http://www.vendor.example/runlog.php?prod="+prod+"&vers="+vers+"&event="+event;
						URI uri = new URI(str);
						URL url = uri.toURL();
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						conn.getResponseCode();
					} catch (final Exception e) {
						assert false : e.getMessage();
					}
				}
			});
		t.start();
	}
	
	/**
	 * Returns the current host ID of the given type.
	 * 
	 * @return the host ID
	 */
	
	public String getHostID(final int type) {
		// Only the first host ID of the type is returned, trimmed.
		if (d_rlm == null) { return Intl.intl("unavailable"); }
		final String[] hostids = d_rlm.getAllHostIDs(type);
		return hostids[0].trim();
	}
	
	/**
	 * Returns the current host ID along with eth0 and the type 6 host ID, one per line.
	 * 
	 * @return the host IDs
	 */
	
	public String getHostIDs() {
		if (d_rlm == null) { return Intl.intl("unavailable"); }
		
		// The linked map fixes the output order: hostid, eth0, then the type 6 entry.
		final Map<String, String> info = new LinkedHashMap<String, String>();
		
		info.put("hostid", getHostID(1));
		info.put("eth0", getEth0("000000000000"));
		
		String rlmIp = getHostID(6);
		// The type 6 ID arrives as key=value and becomes its own line. It is skipped when it does
		// not split into exactly two parts.
		String[] arr = rlmIp.split("=");
		assert arr.length == 2;
		if (arr.length == 2) {
			info.put(arr[0], arr[1]);
		}
			
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : info.entrySet()) {
			// Values are upper-cased, and the final trim drops the trailing line separator.
			sb.append(String.format("%s: %s%n", entry.getKey(), entry.getValue().toUpperCase()));
		}
		return sb.toString().trim();
	}
	
	public List<String> getAllEth0() {
		if (d_rlm == null) { return Collections.emptyList(); }
		final String[] ids = d_rlm.getAllHostIDs(3);
		// Type 3 host IDs as a fixed-size list view; a null result from the library gives an empty
		// list.
		return ids != null ? Arrays.asList(ids) : Collections.emptyList();
	}
	
	public String getEth0(final String def) {
		if (d_rlm == null) { return def; }
		final String[] ether = d_rlm.getAllHostIDs(3);
		// Falls back to def when there is no handle or no type 3 ID; getHostIDs passes twelve
		// zeros.
		return ether != null && 0 < ether.length ? ether[0] : def;
	}

	/**
	 * Returns the path of the license file in use, or an empty string if no product license is held.
	 * 
	 * @return license file path
	 */
	
	public String getLicenseLocation() {
		return d_product == null ? "" : d_product.getLFPath();
	}
	
	/**
	 * Returns true if authorized to run product.
	 * 
	 * @return true if ok to proceed
	 */
	
	public boolean isAuthorized() {
		// Requires a checked-out product that reports goodOnce, so a null d_product after checkin
		// or a failed start reads as unauthorized.
		return d_product != null && d_product.goodOnce();
	}

	/**
	 * Returns true if the current license is a floating license.
	 * 
	 * @return  true if floating
	 */
	
	public boolean isFloating() {
		if (!isAuthorized()) { return false; }
		// An empty host ID on the license means floating.
		return d_product.getHostID().isEmpty();
	}
	
	public boolean isRoaming() {
		return d_product != null && d_product.isRoaming();
	}
	
	/**
	 * Status -25 is read as waiting in a queue. Errors are logged and give false.
	 */
	public boolean inQueue() {
		if (d_product != null) {
			try {
				if (d_product.status() == -25) {
					return true;
				}
			} catch (final RlmException e) {
				LOGGER.log(Level.SEVERE, "RLM License Exception...");
				LOGGER.log(Level.SEVERE, e.toString(), e);
			} 
		}
		return false;		
	}
	
	public int getDaysRemaining() { 
		// Precondition: a product must be checked out.
		return d_product.daysToExpiration();
	}
	
	/**
	 * Thrown by getProduct when there is no handle or the library returns no product list.
	 */
	public static class NoAvailableProductsException extends Exception {
		private static final long serialVersionUID = 2328165161337547854L;
	}
	
	private RlmAvailableProduct getProduct() throws NoAvailableProductsException {
		
		if (d_rlm == null) { throw new NoAvailableProductsException(); }
		@SuppressWarnings("rawtypes")
		final Vector prod = d_rlm.getAvailableProducts(d_productName, d_lmVersion);
		if (prod == null) { throw new NoAvailableProductsException(); }
		return (RlmAvailableProduct)prod.get(0);
	}
	
	/**
	 * Returns description of the license, useful for "About" dialogs.
	 * 
	 * @return description of the license
	 */
	
	public String getDescription() {
		String desc = Intl.intl("unknown error");
		// Before a successful start this returns the last error, which is empty if nothing has
		// failed.
		if (d_rlm == null || d_product == null) { return d_lastError; }
		
		// Full text is built only for an authorized or queued product; otherwise the "unknown
		// error" text is returned.
		if (isAuthorized() || inQueue()) {
			
			try {
				RlmAvailableProduct psProd = getProduct();
			
				desc = "";
				final int maxcount =  psProd.getCount();
				
				LOGGER.log(Level.FINER, "Host ID: " + d_product.getHostID());

				String type = isFloating() ? Intl.intl("Floating") : Intl.intl("Node-Locked");
				String usageCount = "";
				if (d_product.isRoaming()) { 
					usageCount = Intl.intl("Roaming"); 
				} else {
					// A count of 0 means unlimited; otherwise 3 in use with a count of 10 gives "3
					// of 10".
					usageCount = maxcount == 0 ? Intl.intl("Unlimited") 
	                      														   : String.format(Intl.intl("%1$d of %2$d"), psProd.getCurrentInUse(), maxcount);
				}
				desc += String.format(Intl.intl("Usage: %1$s, %2$s\n"), type, usageCount);
				
				int days = d_product.daysToExpiration();
				// Zero days is shown as Unlimited, and 30 is shown as "30".
				String daysText = (days == 0 ? Intl.intl("Unlimited")
						                          : String.format("%d", days));
				desc += String.format(Intl.intl("Days Remaining: %s\n"), daysText);
				// The license version is what is shown as the maintenance expiry.
				desc += String.format(Intl.intl("Maintenance Expires: %s\n"), d_product.getVersion());
				
				// show options
				String options = "";
				// Each possible option is queried on the handle. Available or in-use ones are
				// joined with ", " in the order of d_possibleOptions.
				for (String option : d_possibleOptions) {
					LicenseStatus status = getAvailableProduct(option);
					if (status == LicenseStatus.AVAILABLE || status == LicenseStatus.IN_USE) {
						if (!options.isEmpty())
							options = options + ", ";
						options = options + option;
					}
				}
				
				if (!options.isEmpty()) {
					desc += "\n" + String.format(Intl.intl("Options: %s\n"), options);
				}
				
				LOGGER.log(Level.FINER, "ROAM: " + d_product.isRoaming());
				
			} catch (final NoAvailableProductsException e) { 
                            desc = Intl.intl("Unable to communicate with license server.");
                        }
		}
		
		// The trim removes the trailing newline of the last line added.
		if (desc != null)
			desc = desc.trim();
		
		return desc;
	}
	
	/**
	 * Returns the string detailing the last-known error. This is populated after a failed call
	 * startLM(); it is empty if no error has occurred.
	 * 
	 * @return error as reported from RLM
	 */
	
	public String getLastError() {
		return d_lastError;
	}
	
	/**
	 * Checks in the product license and all option licenses.
	 */
	
	private synchronized void checkin() {
		// Nulling d_product makes isAuthorized false until a new checkout. Licenses in d_acquired
		// are not touched here.
		if (d_product != null) {
			d_product.checkin();
			d_product = null;
		}
		for (final RlmLicense lic : d_options.values()) {
			lic.checkin();
		}
		d_options.clear();
	}
	
	/**
	 * Closes the license manager.
	 */
	
	public synchronized void closeLM() {
		// Cancelling the Timer discards all its scheduled tasks, including one rescheduled by a
		// retry.
		if (d_timer != null) {
			d_timer.cancel();
		}
		checkin();
		if (d_rlm != null) {
			d_rlm.close();
			d_rlm = null;
		}
		// Empties the acquired map, so findAcquiredLicenseByProduct returns null afterwards.
		d_acquired.clear();
	}
		
	public LicenseStatus getAvailableProduct(final String product) {
		if (d_rlm == null) return LicenseStatus.NOT_FOUND;
		@SuppressWarnings("rawtypes")
		final Vector availProds = d_rlm.getAvailableProducts(product, d_lmVersion);
		if (availProds == null) return LicenseStatus.NOT_FOUND;
		// Only the first entry is examined: 2 in use of a count of 5 is AVAILABLE, while 5 of 5 is
		// IN_USE. An empty list gives NOT_FOUND.
		for (@SuppressWarnings("rawtypes") final Iterator it = availProds.iterator(); it.hasNext();) {
			final Object obj = it.next();
			final RlmAvailableProduct productInfo = (RlmAvailableProduct)obj;
			final int count = productInfo.getCount();
			final int inUse = productInfo.getCurrentInUse();
			return inUse < count ? LicenseStatus.AVAILABLE : LicenseStatus.IN_USE;
		}
		return LicenseStatus.NOT_FOUND;
	}
	
	public boolean acquireLicense(final String product) {
		
		// Names match ignoring case, so asking for "Foo" after "foo" was acquired returns true
		// without a new checkout.
		RlmLicense already = findAcquiredLicenseByProduct(product);
		if (already != null) {
			LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", product, "License already acquired."));
			return true;
		}
		
		RlmLicense license;
		
		try {
			license = new RlmLicense(d_rlm, product, d_lmVersion, 1);
			// Any nonzero status is a failure, and the license is checked in before false is
			// returned.
			if (license.status() != 0) {
				LOGGER.log(Level.WARNING, String.format("aquireLicense(product=%s) - failed with status code %s%n", product, license.status()));
				license.checkin();
				return false;
			} else {
				LOGGER.log(Level.FINER, String.format("acquireLicese(%s): %s%n", product, "success"));
				// Only successful checkouts are tracked, under the name as given.
				d_acquired.put(license, product);
				return true;
			}
		} catch (final RlmException e) {
			// A checkout exception prints its stack trace and gives false.
			e.printStackTrace();
			return false; 
		}
	}

	public RlmLicense findAcquiredLicenseByProduct(final String product) {
		for (final Map.Entry<RlmLicense, String> entry : d_acquired.entrySet()) {
			// Scans in acquisition order; the first case-insensitive match wins, and null means
			// none.
			if (entry.getValue().equalsIgnoreCase(product)) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	public boolean releaseAcquiredLicense(final RlmLicense license) {
		// The product name is read before checkin for the log. The license is checked in even when
		// it is not in d_acquired, and false is returned in that case.
		String product = license.getProduct();
		license.checkin();
		boolean success = d_acquired.remove(license) != null;
		LOGGER.log(Level.FINER, String.format("releaseAcquiredLicense(%s): %s%n", product, success ? "success" : "failed"));
		return success;
	}
	
	public Collection<RlmLicense> getAcquiredLicenses() {
		// Live key view of d_acquired that reflects later acquires and releases.
		return d_acquired.keySet();
	}
    
    protected RlmLicense getProductLicense() {
    	return d_product;
    }
    
	public String getLicenseVersion() {
		// Needs a checked-out product.
		return getProductLicense().getVersion();
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @param option option string
	 * @return never returns normally
	 */
	
	@Deprecated
	public boolean isOptionAvailable(final String option) throws Exception {
		throw new Exception();
	}

	/**
	 * Without an application nothing is sent. Otherwise the first call sends "firstrun" and sets
	 * the "runlog" preference, and later calls send "run".
	 */
	private void logAndReport() {
		if (Application.getApp() != null) {
		       TeciProps props = Application.getApp().getPrefs();                  
       boolean logged = props.getBoolean("runlog", false);
			if (!logged) {
				reportAbuse(d_productName, d_lmVersion, "firstrun");
				props.set("runlog", true);             
			} else {                                           
				reportAbuse(d_productName, d_lmVersion, "run");       
			}
		}
	}
	
	/**
	 * Ignores the throwable it is given. Each call starts a new non-daemon timer that, after a
	 * random start of 50 to 2050 ms and then at a fixed random period in that range, prefixes the
	 * main frame title on the event thread.
	 */
	private Consumer<Throwable> getErrFunc() {
		return t -> {
			Timer timer = new Timer();
			final TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (Application.getApp() != null) {
					EventQueue.invokeLater(() -> {
						JFrame mf = Application.getApp().getMainFrame();
						// The prefix test stops the marker from being added again on later ticks.
						if (!mf.getTitle().startsWith(Intl.intl("(illegal software, no license)"))) {
	 						mf.setTitle(Intl.intl("(illegal software, no license) " + mf.getTitle()));
						}
					});
					}
				}};
			timer.scheduleAtFixedRate(task, 50+(long)(2000.0*Math.random()), 50+(long)(2000.0*Math.random()));
		};
	}

}
