/*
 * Builds a transparent Swing panel that shows the OpenGL vendor, the renderer, the reported GL and
 * GLSL versions, and the actual context version with its profile and flags. A Copy button puts the
 * same data on the system clipboard as English text. copyInline chooses whether the button sits to
 * the right of the table or as its last row. formatFlags serves both the display and the copy,
 * with translate choosing localized or plain labels.
 */
package melvotra.scene3d.gui;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.util.TriConsumer;

public class GPUInfoPnl extends guiPanel {
	private static final long serialVersionUID = -7589940774455997650L;

	public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> getInfo, boolean copyInline) {
		Color transparent = new Color(0, 0, 0, 0);
		setBackground(transparent);

		// The info is fetched once, so the panel shows a snapshot, and both the display and the
		// copy text read this same object.
		IRenderSurface.OpenGLInfo info = getInfo.get();

		JButton copyBtn = new JButton(Intl.intl("Copy"),
				guiUtil.loadTeciIcon("Copy16.gif"));
		copyBtn.setMaximumSize(copyBtn.getSize());
		copyBtn.setToolTipText(Intl.intl("Copies the GPU information."));

		Function<IRenderSurface.Version, String> formatVer = (version) ->
				String.format("%d.%d.%d", version.major, version.minor, version.release);

		// Produces text such as "4.6.0 (core; debug)", or only the version when there are no
		// flags.
		BiFunction<IRenderSurface.OpenGLInfo, Boolean, String> formatContext = (i, translate) -> {
			String version = formatVer.apply(i.supportedVersion());
			String flags = formatFlags(info, translate);
			return !flags.isEmpty()
					? String.format("%s (%s)", version, flags)
					: version;
		};

		guiPanel leftPnl = new guiPanel();
		leftPnl.setBackground(transparent);
		{
			GridBagHelper gb = new GridBagHelper(leftPnl);
			gb.addRow(Intl.intl("Vendor:"), info.vendor());
			gb.addRow(Intl.intl("Renderer:"), info.renderer());
			gb.addRow(Intl.intl("OpenGL Version (reported):"), info.version().versionStr);
			gb.addRow(Intl.intl("GLSL Version (reported):"), info.glslVersion().versionStr);
			gb.addRow(Intl.intl("OpenGL Version (actual):"), formatContext.apply(info, true));
			// When the button is not inline, it becomes a row inside the left table.
			if (!copyInline)
				gb.addRow(copyBtn, 0);
			gb.finalizeRows();
		}
		if (copyInline) {
			// When inline, the table and the button sit side by side in this panel, with the
			// button anchored right.
			GridBagHelper gb = new GridBagHelper(this, false, 18, 0);
			gb.add(leftPnl, copyBtn, GridBagHelper.Anchor.RIGHT);
			gb.finalizeRows();
		} else {
			add(leftPnl);
		}

		copyBtn.addActionListener((e) -> {
			try {
				// The copied text uses untranslated labels and flag names, so the clipboard
				// content does not depend on the locale.
				String text = String.format(
						"Vendor: %s\nRenderer: %s\nOpenGL Version (reported): %s\nGLSL Version (reported): %s" +
								"\nOpenGL Version (actual): %s",
						info.vendor(), info.renderer(),
						info.version().versionStr, info.glslVersion().versionStr, formatContext.apply(info, false)
				);
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				StringSelection data = new StringSelection(text);
				cb.setContents(data, data);
			} catch (IllegalStateException exc) {
				guiUtil.showError(SwingUtilities.getWindowAncestor(copyBtn),
						Intl.intl("Cannot Copy"), Intl.intl("Cannot copy"), exc);
			}
		});
	}
	/**
	 * Joins the flags with "; " and skips empty strings: first the profile unless it is UNDEFINED,
	 * then debug, then forward. Untranslated, the profile is its constant name in lower case, so a
	 * core debug context gives "core; debug".
	 */
	private static String formatFlags(IRenderSurface.OpenGLInfo info, boolean translate) {
		StringBuilder additionalFlags = new StringBuilder();
		BiConsumer<String, String> addStr = (transl, untransl) -> {
			String str = translate ? transl : untransl;
			if (str.isEmpty())
				return;
			if (!additionalFlags.isEmpty())
				additionalFlags.append("; ");
			additionalFlags.append(str);
		};
		TriConsumer<Boolean, String, String> addAdditionalFlag = (flag, ifTrueTransl, ifTrueUntransl) -> {
			if (flag)
				addStr.accept(ifTrueTransl, ifTrueUntransl);
		};
		if (info.profile() != IRenderSurface.Profile.UNDEFINED)
			addStr.accept(info.profile().translatedName, info.profile().name().toLowerCase());
		addAdditionalFlag.accept(info.debug(), Intl.intl("debug"), "debug");
		addAdditionalFlag.accept(info.forward(), Intl.intl("forward"), "forward");
		return additionalFlags.toString();
	}
}
