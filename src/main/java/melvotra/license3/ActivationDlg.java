/*
 * Shows a licensing dialog that reports the license manager's status and host IDs. From it the
 * user can choose between a local license folder and a license server, enter an online activation
 * key or install an existing license file. Each change of source goes through restartLm, which
 * blocks the window with the glass pane, closes and restarts the manager on a background thread,
 * and then refreshes the status text on the event thread. Two inner panel objects hold the folder
 * path and the port@host server string plus password, loading them from and saving them to
 * TeciProps. When the dialog closes, doModal writes the chosen source back to the preferences,
 * restarts the manager if anything changed, and asks the application to quit if it is still not
 * authorized.
 */
package melvotra.license3;

import static melvotra.Intl.intl;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.reprisesoftware.rlm.RlmLicense;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

import melvotra.gui.Application;
import melvotra.gui.LinkStatus;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiIntField;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiProgressMonitor;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiSeparator;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;
import melvotra.io.CopyFile;
import melvotra.util.FileFilters;
import melvotra.util.OnlineLicenseReq;
import melvotra.util.TaskProgress;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;
import melvotra.util.Win32Native;

public class ActivationDlg extends guiDialog {

	private static final long serialVersionUID = -5473590092572781810L;
	
	/**
	 * A value for PROP_LOCATION property, indicating no location has been chosen
	 */
	public static final String LOCATION_NONE = "not_set";
	/**
	 * A value for PROP_LOCATION property, indicating file location
	 */
	public static final String LOCATION_FILE = "file";
	/**
	 * A value for PROP_LOCATION property, indicating server location
	 */
	public static final String LOCATION_SERVER = "server";
	
	/**
	 * Source a license is read from; FOLDER pairs with LOCATION_FILE and NETWORK with
	 * LOCATION_SERVER in the PROP_LOCATION preference.
	 */
	private enum Location {
		FOLDER,
		NETWORK
	}
	
	/**
	 * Saved choice of license source; its default, LOCATION_NONE, is read by
	 * getLicenseLocationFromPrefs as FOLDER.
	 */
	public static final TypedProp<String> PROP_LOCATION = 
			TypedProps.newProp ("melvotra.license3.LicenseManager.location", LOCATION_NONE);
	
	private guiLabel d_status = null;

	private MultiLineLabel d_details = null;
	
	/**
	 * License manager whose status this dialog shows; restartLM closes and restarts it on a
	 * background thread, so its calls are not confined to the event thread.
	 */
	private LicenseManager d_lm = null;
	
	private final guiRadioButton d_dirRadio;
	private final guiRadioButton d_srvRadio;
	
	private final DirChooserPanel d_dirPanel;
	private final SrvChooserPanel d_srvPanel;
	
	private MultiLineLabel d_hostid = null;
	
	/**
	 * Short product name, used in the unlicensed message and, lower-cased, as the prefix of
	 * temporary license file names.
	 */
	private final String d_productName;
	
	/**
	 * Name with version, written as the first header line of the support report.
	 */
	private final String d_productNameFull;
	
	private final TeciProps d_prefs;
	
	/**
	 * These two keys are kept only to label and read saved values in getSupportDetails; the panels
	 * hold the same keys for their own load and save.
	 */
	private final TypedProp<String> d_dirProp;
	
	private final TypedProp<String> d_srvProp;
	
	/**
	 * Standalone launch: installs the light and dark FlatLaf themes, builds preferences with
	 * default folder, server and empty password entries, starts the license manager against the
	 * server preference and shows the dialog modally.
	 */
	public static void main( String[] args ) throws Exception {
		FlatLightLaf.installLafInfo();
		FlatDarkLaf.installLafInfo();
		UIManager.setLookAndFeel(FlatLightLaf.class.getName());
		// Prog args
		String programData = System.getenv("programdata");
		
		// Defaults
		TeciProps prefs 				= new TeciProps(); 
		TypedProp<String> dirPref 		= TypedProps.newProp ("dir.stub", programData + "\\PyroSim\\license");
		TypedProp<String> serverPref 	= TypedProps.newProp ("net.stub", "52100@license.example");
		TypedProp<String> pwdPref 		= TypedProps.newProp ("pass.stub", "");
		// Do lic init
		String passwordStrPref 			= prefs.get(pwdPref);
		Optional<String> passwordOpt 	= LicenseManager.getPasswordOpt(passwordStrPref);
		LicenseManager licMan 			= new LicenseManager("PyroSim", "<>", "2024.02", passwordOpt, Collections.emptyList());
		licMan.startLM(prefs.get(serverPref));
		
		// Do gui init
		Color psmBlue = new Color( 0.61f, 0.76f, 0.93f );
		TopBanner banner = new TopBanner("ProductName 2024.02.0222", "", psmBlue, null);
		ActivationDlg dlg = new ActivationDlg (null, licMan, 
				"Licensing and Activation", "PyroSim",  "ProductName 2024.1.0125", banner,
				prefs, dirPref, serverPref, pwdPref);
		dlg.doModal();
	}
	
	/**
	 * Builds the info section, the three action links and the two source radio buttons. It then
	 * loads the saved folder and server into the panels before inferring which source is active,
	 * because the inference compares the manager's license location with those panel values.
	 */
	public ActivationDlg (JFrame owner,
			LicenseManager lm, String dlgName, String productName, String productNameAndVersion, TopBanner banner,
			TeciProps prefs, TypedProp<String> dirPref, TypedProp<String> srvPref, TypedProp<String> pwdPref) {
		super (owner, dlgName, 16);
		d_lm = lm;
		d_productName = productName;
		d_productNameFull = productNameAndVersion;
		d_prefs = prefs;
		d_dirProp = dirPref;
		d_srvProp = srvPref;
		Font tmpDefaultFont = new guiLabel().getFont();
		// Chooses among the listed monospace families, tried in order, at the default label style
		// and size; the localized test string is what the chosen font has to be able to display.
		Font monospace = guiUtil.getFontFromStack(intl("This test string is used to determine if a font supports required characters."), 
				tmpDefaultFont.getStyle(), tmpDefaultFont.getSize(), "Cascadia Code", "Consolas", "Monospaced");
		ImageIcon ico1 = guiUtil.loadTeciIcon("Copy16.gif");
		JButton hostidBtn = new JButton(intl("Copy"), ico1);
		hostidBtn.setToolTipText(intl("Copy details to system clipboard"));
		// Copy puts the full support report from getSupportDetails on the system clipboard as
		// plain text.
		hostidBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StringSelection data = new StringSelection(getSupportDetails());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, null);
			}
		});
		super.setButtons(hostidBtn, getButton(guiDialog.CLOSE));
		// Close is the default button, so Enter closes the dialog.
		super.getRootPane().setDefaultButton(getButton(guiDialog.CLOSE));
		d_hostid = new MultiLineLabel(d_lm.getHostIDs(), MultiLineLabel.Type.SELECTABLE);
		d_hostid.setFont(monospace);
		d_hostid.setLineWrap(false);
		getDialogPane().setBorder(BorderFactory.createEmptyBorder());
		getDialogPane().setLayout(new MigLayout("insets 0, gap 0, fillx"));
		if(banner != null)
			getDialogPane().add(banner, "growx, span, wrap");
		// Info Pane
		guiPanel infoPanel = new guiPanel(new MigLayout("flowy, insets 12 12 6 12, gap 6, fillx"));
		getDialogPane().add(infoPanel, "growx, span, wrap");
		// Components
		d_status = new guiLabel(intl("Not Licensed"));
		d_status.setFont(monospace);
		d_details = new MultiLineLabel("", MultiLineLabel.Type.SELECTABLE);
		d_details.setLineWrap(false);
		d_details.setFont(monospace);
		guiLabel hostHeading = new guiLabel(intl("Computer Information"));
		hostHeading.setFont(monospace);
		// Layouts
		infoPanel.add(d_status, "gap left 12, aligny top");
		infoPanel.add(d_details, "gap left 12, aligny top, wrap");
		infoPanel.add(hostHeading, "gap left 12, top");
		infoPanel.add(d_hostid, "gap left 12, top");
		// Main pane
		d_dirRadio = new guiRadioButton( intl("Local License Folder"));
		d_srvRadio = new guiRadioButton( intl("License Server"));
		
		d_dirPanel = new DirChooserPanel(this, dirPref, intl("Location:"));
		d_dirPanel.linkStatus(d_dirRadio);
		d_srvPanel = new SrvChooserPanel(this, srvPref, pwdPref);
		d_srvPanel.linkStatus(d_srvRadio);
		// Grouping makes the two radios mutually exclusive; updateRadioButtonState still sets both
		// explicitly.
		guiUtil.group(new AbstractButton[]{d_dirRadio, d_srvRadio});
		
		// Clicking a source radio restarts the license manager against that source at once, with
		// no completion callback.
		d_dirRadio.addActionListener(evt -> restartLm(Location.FOLDER,null));
		d_srvRadio.addActionListener(evt -> restartLm(Location.NETWORK,null));
		
		// The href is only passed through toActionEvent as the action command; which handler runs
		// is fixed by the lambda, not by the href text.
		JEditorPane useOnlineActivationKey = guiUtil.getHtmlLabel(
				String.format("<a href=\"%s\">%s</a>","#promptForKey", intl("Enter an online activation key")),
				evt -> d_dirPanel.handleOnlineActivation(toActionEvent(evt)));
		
		JEditorPane addExistingLicenseFile = guiUtil.getHtmlLabel(
				String.format("<a href=\"%s\">%s</a>","#promptForFile", intl("Use an existing license file")),
				evt -> d_dirPanel.handleExistingLicenseFile(toActionEvent(evt)));
		
		JEditorPane configureNetworkLicense = guiUtil.getHtmlLabel(
				String.format("<a href=\"%s\">%s</a>","#editServerConfig", intl("Edit license server settings")),
				evt -> d_srvPanel.getServer(toActionEvent(evt)));
		
		// Sep
		getDialogPane().add(new guiSeparator(), "growx, span, wrap");
		
		// LIC OPTIONS
		guiPanel panel = new guiPanel( new MigLayout("insets 12, gap 6, fillx") );
		getDialogPane().add(panel, "growx, span, wrap");
		panel.add(useOnlineActivationKey, "gap left 12, span, wrap");
		panel.add(Box.createGlue(), "wrap");
		panel.add(addExistingLicenseFile, "gap left 12, span, wrap");
		panel.add(Box.createGlue(), "wrap");
		panel.add(configureNetworkLicense, "gap left 12, span, wrap");
		panel.add(Box.createGlue(), "wrap");
		panel.add(d_dirRadio, "gap left 12, span 2, wrap");
		panel.add(d_dirPanel.getLocationComp(), "gap left 32, span, wrap");
		panel.add(d_srvRadio, "gap left 12, span 2, wrap");
		panel.add(d_srvPanel.getLocationComp(), "gap left 32, span, wrap");
		// The note appears only when at least one environment variable starts with RLM_.
		Map<String, String> rlmVars = getRlmEnvVars();
		if(!rlmVars.isEmpty()) {
			guiLabel note = new guiLabel(intl("Note: System environment variable settings detected."));
			note.setToolTipText(intl("System variables starting with RLM_ may cause unexpected behavior."));
			panel.add(Box.createGlue(), "wrap");
			panel.add(note, "gap left 12");
		}
		
		// This pack runs before the status is known; updateStatusText packs again once the real
		// text is set.
		pack();
		// Must come before inferCurrentLicenseLocation, which reads the folder and server values
		// these panels load.
		loadPrefs(); // Load temp settings
		Location loc = inferCurrentLicenseLocation();
		updateRadioButtonState(loc);
		updateStatusText();
	}
	
	/**
	 * Copies the named keys from a map in the order given; a missing or null value becomes the
	 * text "null" through Objects.toString.
	 */
	private Map<String,String> getProps(Map<?,?> from, String ...props ){
		Map<String,String> exfil = new LinkedHashMap<>();
		for(String prop : props)
			exfil.put(prop, Objects.toString( from.get(prop) )); // Safe on null values.
		return exfil;
	}
	
	/**
	 * Collects every environment variable whose name starts with RLM_, case sensitively; the
	 * HashMap gives these entries no fixed order in the report.
	 */
	private Map<String, String> getRlmEnvVars(){
		Map<String, String> rlmVars = new HashMap<>();
		for (Entry<String, String> entry : System.getenv().entrySet())
	        if (entry.getKey().startsWith("RLM_"))
	        	rlmVars.put(entry.getKey(), entry.getValue());
		return rlmVars;
	}
	
	/**
	 * Builds a plain text report: three lines starting with # (full product name, dialog title,
	 * current time), then one key=value line per entry in insertion order, covering system
	 * properties, what the dialog shows, saved preferences and the manager's state.
	 */
	private String getSupportDetails() {
		Map<String, String> details = new LinkedHashMap<>();
		details.putAll(getProps(System.getProperties(), "user.name", "os.name", "java.vendor", "java.version"));
		details.put("ui.status", d_status.getText());
		details.put("ui.description", d_details.getText());
		details.put("ui.hostinfo", d_hostid.getText());
		details.put("ui.licensefolder.active", Boolean.toString(d_dirRadio.isSelected()) );
		details.put("ui.licensefolder", d_dirPanel.getLicenseDir());
		details.put("ui.server.active", Boolean.toString(d_srvRadio.isSelected()) );
		details.put("ui.server", d_srvPanel.getLocationRlmString());
		details.putAll(getRlmEnvVars());
		details.put("[pref]"+ PROP_LOCATION.key, d_prefs.get(PROP_LOCATION));
		details.put("[pref]" + d_dirProp.key, d_prefs.get(d_dirProp));
		details.put("[pref]" + d_srvProp.key, d_prefs.get(d_srvProp));
		
		details.put("lm.lastError", d_lm.getLastError());
		details.put("lm.isRoaming", Boolean.toString(d_lm.isRoaming()) );
		details.put("lm.licLocation", d_lm.getLicenseLocation());
		// All eth0 values are joined into one bracketed list, so two values x and y give "[x, y]".
		String allEth0 = d_lm.getAllEth0().stream().map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
		details.put("lm.eth0", allEth0);
		RlmLicense prodLic = d_lm.getProductLicense();
		details.put("lm.productlicense.exists", Boolean.toString(prodLic != null) );
		// License fields are added only when the manager has a product license; otherwise the
		// exists=false line alone marks its absence.
		if(prodLic != null) {
			details.put("lm.productlicense.issued", prodLic.getIssued());
			details.put("lm.productlicense.contract", prodLic.getContract());
			details.put("lm.productlicense.server", prodLic.getServer());
			details.put("lm.productlicense.hostid", prodLic.getHostID());
			details.put("lm.productlicense.product", prodLic.getProduct());
			details.put("lm.productlicense.version", prodLic.getVersion());
			details.put("lm.productlicense.expdate", prodLic.getExpiration());
			details.put("lm.productlicense.count", Integer.toString(prodLic.getCount()));
		}

		StringBuilder sb = new StringBuilder();
		sb.append(String.format("# %s%n", d_productNameFull) );
		sb.append(String.format("# %s%n", this.getTitle()) );
		sb.append(String.format("# %s%n", new Date().toString()) );
		for(Entry<String, String> item : details.entrySet()) {
			// String.valueOf turns null into "null", and each run of line breaks becomes one
			// separator, so "a\r\nb" is written as "a; b" and every entry stays on one line.
			String line = String.format("%s=%s%n", item.getKey(), String.valueOf(item.getValue()).replaceAll("\\R+", "; ") );
			sb.append(line);
		}
		return sb.toString();
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return super.validateData(showWarn, allowModify);
	}
	
	private void loadPrefs() {
		d_dirPanel.load(d_prefs);
		d_srvPanel.load(d_prefs);
	}
	
	/**
	 * Selects the radio matching the location and clears the other; a null location clears both.
	 */
	private void updateRadioButtonState(Location licenseLocation) {
		d_dirRadio.setSelected(Location.FOLDER == licenseLocation);
		d_srvRadio.setSelected(Location.NETWORK == licenseLocation);
	}
	
	/**
	 * Uses the manager's own license location when authorized. A non-floating license whose
	 * location contains the folder path means FOLDER, a floating one containing the port@host
	 * string means NETWORK, and a floating one containing the folder path still means FOLDER.
	 * Being unauthorized, or matching no rule, falls back to the saved preference.
	 */
	private Location inferCurrentLicenseLocation() {
		String dir = d_dirPanel.getLicenseDir();
		String serv = d_srvPanel.getLocationRlmString();
		if(d_lm.isAuthorized()) {
			String licenseLoc = d_lm.getLicenseLocation();
			boolean floating = d_lm.isFloating();
			boolean usesLocalFolder = licenseLoc != null && licenseLoc.contains(dir);
			boolean usesNetworkStr = licenseLoc != null && licenseLoc.contains(serv);
			// Checks...
			if(!floating && usesLocalFolder)
				return Location.FOLDER;
			if( floating && usesNetworkStr)
				return Location.NETWORK;
			if( floating && usesLocalFolder)
				return Location.FOLDER;
			// Else, fall back.
			System.err.println("Authorized license location infernce failed, using fallback.");
		}

		return getLicenseLocationFromPrefs();
	}
	
	/**
	 * Status wording is chosen in the order authorized, queued, not licensed; the details text
	 * starts from the manager's description, may gain extra lines, and is drawn red unless
	 * authorized.
	 */
	private void updateStatusText() {
		if(d_lm.isAuthorized())
			d_status.setText(intl("Status: Licensed"));
		else if (d_lm.inQueue())
			d_status.setText(intl("Status: Licensed (Waiting in Queue)"));			
		else
			d_status.setText(intl("Status: Not Licensed"));
		
		String desc = d_lm.getDescription();
		// Check for older floating license server...
		if(desc.contains("-59") && desc.contains("-142")) {
			desc += "\n";
			desc += intl("Floating license server too old.\nThunderhead License Manager update required.");
		}
		// The key line is added only for a product license with a non-empty contract.
		if(d_lm.getProductLicense() != null) {
			String activationKey = d_lm.getProductLicense().getContract();
			if(activationKey != null && !activationKey.isEmpty()) {
				String descKey = String.format(intl("Key: %s"), activationKey);
				desc = String.format("%s%n%s", desc, descKey);
			}
		}
		Color defaultColor = UIManager.getColor ( "Label.foreground" );
		Color errorColor = new Color(0.9f, 0.1f, 0.1f);
		d_details.setText(desc);
		if(!d_lm.isAuthorized())
			d_details.setForeground(errorColor);
		else
			d_details.setForeground(defaultColor);
		// Repacks so the window fits the new text.
		pack();
	}
	
	/**
	 * Empty listener shared by every dialog instance; attaching any mouse listener makes the
	 * visible glass pane take mouse events, so clicks do not reach the controls beneath while the
	 * manager restarts.
	 */
	private static final MouseListener MOUSE_TRAP = new MouseAdapter() { };
	
	/**
	 * Marks the dialog modified so doModal restarts the manager again on close, shows a checking
	 * status, selects the matching radio and blocks the window. The optional callback runs on the
	 * event thread only after the glass pane is removed and the status refreshed, so it sees the
	 * new license state.
	 */
	private void restartLm(Location loc, Runnable onUpdateStatus) {
		setModified( true );
		// Show loading status
		d_status.setText(intl("Status: Checking for License..."));
		d_details.setText("");
		updateRadioButtonState(loc);
		// Block UI.
		JRootPane root = getRootPane();
		root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		java.awt.Component glass = root.getGlassPane();
		glass.addMouseListener(MOUSE_TRAP);
		glass.setVisible(true);
		// Run bg job
		Thread t = new Thread() {
			public void run() {
				restartLM(loc);
				// Unblock UI
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						JRootPane root = getRootPane();
						root.setCursor(Cursor.getDefaultCursor());
						Component glass = root.getGlassPane();
						glass.removeMouseListener(MOUSE_TRAP);
						glass.setVisible(false);
						updateStatusText();
						if(onUpdateStatus != null)
							onUpdateStatus.run();
					}
				});
			}
		};
		t.start();
	}
	
	/**
	 * Only LOCATION_SERVER maps to NETWORK; LOCATION_FILE, LOCATION_NONE or any other text map to
	 * FOLDER.
	 */
	private Location getLicenseLocationFromPrefs() {
		Object locProp = d_prefs.get(PROP_LOCATION);
		if(LOCATION_SERVER.equals(locProp)) {
			return Location.NETWORK;
		}else {
			return Location.FOLDER;
		}
	}
	
	/**
	 * Always closes the manager before starting it again. NETWORK starts from the panel's
	 * port@host string with the panel password passed through getPasswordOpt; FOLDER starts from
	 * the folder path with the password cleared. Any other value, including null, throws.
	 */
	private void restartLM(Location licLoc) {
		d_lm.closeLM();
		if(Location.NETWORK == licLoc) {
			String portServer = d_srvPanel.getLocationRlmString();
			String passwordDlg = d_srvPanel.getPassword();
			Optional<String> passwordOpt = LicenseManager.getPasswordOpt(passwordDlg);
			d_lm.setPassword(passwordOpt);
			d_lm.startLM(portServer);
			
		}else if(Location.FOLDER == licLoc) {
			String folder = d_dirPanel.getLicenseDir();
			d_lm.setPassword(Optional.empty());
			d_lm.startLM(folder);
			
		} else
			throw new RuntimeException("Invalid location: "+licLoc);
	}
	
	@Override
	public int doModal() {
		setModified( false );
		int result = super.doModal();
		
		d_dirPanel.save(d_prefs);
		d_srvPanel.save(d_prefs);
		if( d_srvRadio.isSelected() ) {
			d_prefs.set(PROP_LOCATION, LOCATION_SERVER);
			assert( getLicenseLocationFromPrefs() == Location.NETWORK );
		}else if ( d_dirRadio.isSelected() ) {
			d_prefs.set(PROP_LOCATION, LOCATION_FILE);
			assert( getLicenseLocationFromPrefs() == Location.FOLDER );
		}
		if(isModified())
			restartLM(getLicenseLocationFromPrefs());
		
		// An unlicensed result shows an error and then asks the application to quit; with no
		// application instance, as when run from main, nothing quits.
		if(!d_lm.isAuthorized()) {
			JOptionPane.showMessageDialog(
				getParent(), 
				String.format(intl("%s is not Licensed and will close."), d_productName), 
				String.format(intl("%s (Unlicensed)"), d_productName), 
				JOptionPane.ERROR_MESSAGE );
			// The quit is queued on the event thread, so this method still returns its result
			// first.
			EventQueue.invokeLater(()->{
				if( Application.getApp() != null )
					Application.getApp().quit( false );
			});
		}

		return result;
	}
	
	/**
	 * Writes the license text to a temp file named from the lower-cased product name plus a stamp
	 * from two-digit year down to seconds and ".lic", marks it for deletion at JVM exit, then
	 * installs it like a user-chosen file. A write failure is only printed.
	 */
	private void installLicenseFromString(String str, Runnable onUpdateStatus) {
		try {
			Calendar now = Calendar.getInstance();
			DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String stamp = df.format(now.getTime());
			String tmpdir = System.getProperty("java.io.tmpdir");
			File temp = new File(tmpdir, d_productName.toLowerCase()+stamp+".lic");
			temp.deleteOnExit();
			PrintWriter out = new PrintWriter(temp);
			out.println(str);
			out.close();
			this.installLicenseFile(temp, onUpdateStatus);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the file into the license folder, creating the folder first, then restarts the
	 * manager on the folder. If a file with that name already exists there, nothing is copied, no
	 * restart happens and the callback never runs. A copy failure shows an error dialog.
	 */
	private void installLicenseFile(File chosenFile, Runnable onUpdateStatus) {
		File dir = new File(d_dirPanel.getLicenseDir());
		File dest = new File(d_dirPanel.getLicenseDir(), chosenFile.getName());
		if(!dest.exists()) {
			try {
				if(!dir.exists())
					dir.mkdirs();
				CopyFile.copy(chosenFile, dest);
				this.restartLm(Location.FOLDER,onUpdateStatus);
				
			} catch (IOException e) {
				JOptionPane.showMessageDialog(
					this,
					intl("Could not copy license file to Local License folder."),
					intl("License Copy Error"),
					JOptionPane.ERROR_MESSAGE
					);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Lets the user pick a license file; cancelling returns null and does nothing.
	 */
	private void installLicenseFile(Runnable onUpdateStatus) {
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, null, null, false, false, true, FileFilters.EXT_FILTER_LICENSE);
		File f = chooser.showOpenDialog();
		if(f == null)
			return;
		installLicenseFile(f, onUpdateStatus);
	}
	
	/**
	 * Holds the local license folder path and the link that shows it; the path lives only in
	 * d_location, loaded from and saved to the folder preference.
	 */
	private class DirChooserPanel {

		private final TypedProp<String> d_preferenceKey;
		private String d_location;
		private final JEditorPane d_locationComp;
		
		
		public DirChooserPanel(final guiDialog parent, TypedProp<String> prefKey, String desc ) {
			d_preferenceKey = prefKey;
			// Empty until load runs; the link reads "notset" until then.
			d_location = "";
			// Clicking the link opens the license folder
			d_locationComp = guiUtil.getHtmlLabel("notset", evt -> {
				try {
					Desktop desktop = Desktop.getDesktop();
					desktop.open(new File(getLicenseDir()));
				} catch (Exception e) {
					guiUtil.showError( 
						ActivationDlg.this, 
						intl("Error"), 
						intl("Error opening license folder"), 
						e);
					e.printStackTrace();
				}
			});
		}
		
		private void setLicenseDir(final String loc) {
			d_location = loc;
			// The same text is stored and shown as the link label; the href is fixed.
			d_locationComp.setText(String.format("<a href=\"%s\">%s</a>", "#browseLocalLicense", loc));
		}
		
		public void handleExistingLicenseFile(ActionEvent evt) {
			// Passes no callback, so no message follows the install.
			installLicenseFile(null);
		}
		
		/**
		 * Asks for a key in an OK/Cancel dialog. On OK the request runs on a new thread while a
		 * progress monitor on the same window follows the shared TaskProgress, which
		 * onlineActivation cancels when it finishes.
		 */
		public void handleOnlineActivation(ActionEvent evt) {
			Window root = SwingUtilities.getWindowAncestor((java.awt.Component) evt.getSource());
			guiDialog onlineActivationDlg = new guiDialog(root, intl("Online Activation"), guiDialog.OK | guiDialog.CANCEL );
			onlineActivationDlg.setResizable( true );
			
			guiTextField keyTF = new guiTextField();
			keyTF.setColumns(30);
			guiPanel pnl = new guiPanel( new MigLayout("insets 0, gap 6") );
			pnl.add( new guiLabel(intl("Key:")), "grow" );
			pnl.add( keyTF, "grow" );
			
			onlineActivationDlg.setDialogComponent(pnl);
			
			if( onlineActivationDlg.doModal() == guiDialog.OK ) {				
				TaskProgress progress = new TaskProgress();
				guiProgressMonitor monitor = new guiProgressMonitor(
					root, intl("Loading license..."), 
					true, progress, 0);
				
				Runnable activation = () -> onlineActivation(keyTF, progress);

				new Thread(activation).start();				
				monitor.begin();
			}

		}
		
		/**
		 * Normalizes the key by trimming, upper-casing and dropping anything but 0-9 and A-F, so "
		 * ab-12 cd" becomes "AB12CD", then sends it with the manager's host ID and eth0 value.
		 */
		private void onlineActivation(guiTextField keyField, TaskProgress progress) {
			Cursor oldCursor = ActivationDlg.this.getCursor();
			try {
				ActivationDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				String key = keyField.getText();
				keyField.setModified(false);
				key = key.trim();
				key = key.toUpperCase();
				key = key.replaceAll("[^0-9A-F]", "");
				
				OnlineLicenseReq.Response resp = null;
				try {
					try {
						// Applies the system proxy settings to the JVM when the native library
						// loads; an UnsatisfiedLinkError is only printed and the request still
						// goes ahead.
						Win32Native.ProxyConfig proxyCfg = Win32Native.getProxyConfig();
						Win32Native.setJVMDefaultProxyProps(proxyCfg);
					}catch(UnsatisfiedLinkError e) {
						e.printStackTrace();
					}
					resp = OnlineLicenseReq.getAuth(key, d_lm.getHostID(1), d_lm.getEth0("000000000000"));
				} catch (ConnectException e) {
					e.printStackTrace();
					resp = new OnlineLicenseReq.Response();
					resp.err = -10;
				}catch(Exception e) {
					e.printStackTrace();
					resp = new OnlineLicenseReq.Response();
					resp.license = e.getClass().getName() + ": " + e.getLocalizedMessage();
					resp.err = -1;
				}
				// If the progress was already cancelled, the result is dropped and nothing is
				// installed.
				if(!progress.isRunning()) 
					return;
				if(!resp.isError()) {
					// On success the license text goes into the folder; AuthMessage reports the
					// outcome once the manager has restarted.
					installLicenseFromString(resp.getLicenseString(), new AuthMessage());
					progress.cancel();
				}else {
					// The message repeats the key as typed, not its normalized form.
					String msg = resp.getErrorString() + "\n" +
							intl("Submitted registration key: ") + keyField.getText() + "\n" +
							intl("For additional information, please contact Thunderhead Engineering.\n");
					if(resp.err == -10) {
						String locMsg = String.format(intl("Your computer may be behind a proxy server.%n"+
								"To activate your license, please contact Thunderhead Engineering.%n"+
								"Automated activation is available at: %s"),
								"https://activation.example/activate");
						msg = resp.getErrorString() + "\n" + locMsg;
					}
					progress.cancel();
					JOptionPane.showMessageDialog(
						ActivationDlg.this, 
						msg, 
						intl("Online Authorization Failed"),
						JOptionPane.INFORMATION_MESSAGE);
				}
			} finally {
				// Restores the cursor on every path, including the early return.
				ActivationDlg.this.setCursor(oldCursor);
			}
		}
		
		public java.awt.Component getLocationComp() {
			return d_locationComp;
		}
		
		/**
		 * A missing preference yields an empty folder path.
		 */
		public void load( TeciProps prefs ) {
			String loc = prefs.getString(d_preferenceKey);
			if(loc == null) {
				loc = "";
			}
			setLicenseDir( loc );
		}
		
		public void save( TeciProps prefs ) {
			String loc = getLicenseDir();
			prefs.set( d_preferenceKey, loc );
		}
		
		public String getLicenseDir() {
			return d_location;
		}
		
		public void linkStatus( guiRadioButton btn ) {
			LinkStatus.link(btn, d_locationComp);
		}
	}
	
	/**
	 * Reports the result of an online install. Called off the event thread, it reruns itself there
	 * with invokeAndWait and returns. A days-remaining value of 0 is shown as unlimited, and
	 * success selects the folder radio without firing its restart listener.
	 */
	private class AuthMessage implements Runnable {
		public void run() {			
			if(!EventQueue.isDispatchThread()) {
				try {
					EventQueue.invokeAndWait(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			String msg = intl("Authorization Failed");
			if(d_lm.isAuthorized()) {
				int dRem = d_lm.getDaysRemaining();
				String strRem = dRem == 0 ? intl("Unlimited") : Integer.toString(dRem);
				msg = intl("Authorization Successful") + "\n" + 
						String.format(intl("Days Remaining: %s"), strRem);
				d_dirRadio.setSelected(true);
			}
			JOptionPane.showMessageDialog(
				ActivationDlg.this, 
				msg, intl("Online Authorization"), JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Holds the license server host, port and password; setLocation parses input and applies
	 * defaults, and getLocationRlmString rebuilds the port@host form used by the manager and the
	 * preferences.
	 */
	private class SrvChooserPanel {
		
		private final TypedProp<String> d_preferenceKey;
		private final TypedProp<String> d_pwdStrProp;
		
		private String d_server;
		private int d_port;
		private String d_password;
		
		private final JEditorPane d_locationComp;
		private static final String SERVER_DEFAULT = "localhost";
		private static final int PORT_DEFAULT = 52100;
		
		public SrvChooserPanel(final guiDialog parent, TypedProp<String> cxnStrProp, TypedProp<String> pwdStrProp ) {
			d_preferenceKey = cxnStrProp;
			d_pwdStrProp = pwdStrProp;
			// Placeholder until load runs setLocation, which replaces it.
			d_server = "unset";
			d_port = PORT_DEFAULT;
			d_password = "";
			
			d_locationComp = guiUtil.getHtmlLabel("notset", 
					evt -> ActivationDlg.this.d_srvPanel.getServer(toActionEvent(evt)));
		}
		
		public java.awt.Component getLocationComp() {
			return d_locationComp;
		}
		
		/**
		 * Splits on the first @ only: "1234@host" gives port 1234 and server host, while text
		 * without @ is all server. A port that is not a number is printed and left at 52100; an
		 * empty input becomes localhost through the two-argument overload.
		 */
		private void setLocation(final String rlmString) {
			// Parse Server string like "52100@server" otherwise, just "server"
			// When parsing check for null, allow no null entries
			String[] parts = rlmString.split("@",2); // Limit to 2
			String server = SERVER_DEFAULT;
			int port = PORT_DEFAULT;
			if(parts.length == 1) {
				server = parts[0];
			}else if(parts.length == 2) {
				try {
					port = Integer.parseInt(parts[0]);
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
				server = parts[1];
			}
			setLocation(server, port);
		}
		
		/**
		 * A null or blank server falls back to localhost, any other is trimmed; the link is then
		 * refreshed from the rebuilt string.
		 */
		private void setLocation(final String server, int port) {
			if(server == null || server.trim().isBlank())
				d_server = SERVER_DEFAULT;
			else
				d_server = server.trim();
			d_port = port;
			d_locationComp.setText(String.format(
					"<a href=\"%s\">%s</a>", "#editNetworkSettings", getLocationRlmString()) );
		}
		
		private void setPassword(final String password) {
			// A null password is stored as an empty string; others are trimmed.
			d_password = Objects.requireNonNullElse(password, "").trim();
		}
		
		public String getLocationRlmString() {
			// RLM server string format: port@host
			return String.format("%s@%s", d_port, d_server);
		}
		
		public String getPassword() {
			return d_password;
		}
		
		public void load( TeciProps prefs ) {
			String loc = prefs.getString(d_preferenceKey);
			if(loc == null) {
				loc = "";
			}
			setLocation( loc );
			// The password is read with the server here and written with it in save, so the two
			// preferences stay paired.
			setPassword( prefs.getString(d_pwdStrProp) );
		}
		
		public void save( TeciProps prefs ) {
			String loc = getLocationRlmString();
			prefs.set( d_preferenceKey, loc );
			prefs.set( d_pwdStrProp, d_password);	
		}
		
		public void linkStatus( guiRadioButton btn ) {
			LinkStatus.link(btn, d_locationComp);
		}
		
		/**
		 * Shows host, port and password fields filled with the current values; OK applies them and
		 * restarts the manager on the server, while Cancel changes nothing.
		 */
		public void getServer(ActionEvent evt) {
			Window root = SwingUtilities.getWindowAncestor((java.awt.Component) evt.getSource());
			guiDialog serverDlg = new guiDialog(root, intl("License Server"), guiDialog.OK | guiDialog.CANCEL );
			guiPanel panel = serverDlg.getDialogPane();
			
			String serverToolTip = intl("License server host name (required, default: localhost).");
			guiLabel serverLabel = new guiLabel(intl("Hostname:"));
			serverLabel.setToolTipText(serverToolTip);
			guiTextField serverName = new guiTextField( d_server );
			serverName.setToolTipText(serverToolTip);
			serverName.setColumns(20);
			
			String portToolTip = intl("License server port (required, default: 52100).");
			guiLabel portLabel = new guiLabel(intl("Port:"));
			portLabel.setToolTipText(portToolTip);
			guiIntField portNum = new guiIntField( d_port );
			portNum.setToolTipText(portToolTip);
			portNum.setColumns(20);
			
			String pwdToolTip = intl("Password listed in license file (optional).");
			guiLabel pwdLabel = new guiLabel(intl("Password:"));
			pwdLabel.setToolTipText(pwdToolTip);
			guiTextField pwdBox = new guiTextField( d_password );
			pwdBox.setToolTipText(pwdToolTip);
			pwdBox.setColumns(20);
			
			panel.setLayout(new MigLayout("insets 0, gap 6, fill"));
			panel.add(serverLabel);
			panel.add(serverName);
			panel.add( new guiLabel("<html><span style='color: red;'>*</span>"), "wrap" );
			panel.add(portLabel);
			panel.add(portNum);
			panel.add( new guiLabel("<html><span style='color: red;'>*</span>"), "wrap" );
			panel.add(pwdLabel);
			panel.add(pwdBox, "wrap 12");
			panel.add( new guiLabel("<html><span style='color: red;'>*</span> Required Fields"), "span" );
			
			int result = serverDlg.doModal();
			if(result == guiDialog.OK) {
				setLocation(serverName.getValue(), portNum.getValue().intValue() );
				setPassword( pwdBox.getValue() );
				restartLm(Location.NETWORK, null);
			}
		}
	}
	
	/**
	 * Turns a hyperlink click into an action event with the same source and the link's description
	 * as the command, so handlers can still find the window from the source.
	 */
	private static ActionEvent toActionEvent(HyperlinkEvent evt) {
		return new ActionEvent(evt.getSource(), ActionEvent.ACTION_PERFORMED, evt.getDescription());
	}

}
