package melvotra.image;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.gui.GuiTestUtil;
import melvotra.gui.ValueField;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.util.CancelledException;

/** A chosen page of a PDF becomes an image at the chosen resolution; Cancel stops. */
class PDFConverterTest {

	private static File makePdf(Path dir) throws Exception {
		File f = dir.resolve("plan.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(PDRectangle.A4));
			doc.addPage(new PDPage(new PDRectangle(200, 100)));
			doc.save(f);
		}
		return f;
	}

	private static CompletableFuture<IImage> convert(File pdf, Consumer<guiDialog> onDialog) {
		GuiTestUtil.whenShown(guiDialog.class, onDialog);
		return CompletableFuture.supplyAsync(() -> {
			try {
				return PDFConverter.convertPDFtoImage(pdf, null);
			} catch (CancelledException e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	void convertsChosenPageAtChosenResolution(@TempDir Path dir) throws Exception {
		File pdf = makePdf(dir);
		IImage img = convert(pdf, dlg -> {
			GuiTestUtil.find(dlg, ValueField.class).setValue(2);
			guiComboBox<Object> quality = GuiTestUtil.find(dlg, guiComboBox.class);
			quality.setSelectedIndex(0); // low: 72 dpi
			dlg.getButton(1).doClick();
		}).get(20, TimeUnit.SECONDS);
		assertEquals(200, img.getBufferedImage().getWidth()); // 200 points at 72 dpi
		assertEquals(100, img.getBufferedImage().getHeight());
		assertEquals(new File(dir.toFile(), "plan_page2_72dpi.png").getAbsolutePath(), img.getFilename());

		assertNull(PDFConverter.convertPDFtoImage(new File(dir.toFile(), "plan.txt"), null), "not a PDF");
	}

	@Test
	void cancelStops(@TempDir Path dir) throws Exception {
		File pdf = makePdf(dir);
		CompletableFuture<IImage> result = convert(pdf, dlg -> dlg.getButton(8).doClick());
		Exception e = assertThrows(Exception.class, () -> result.get(20, TimeUnit.SECONDS));
		assertInstanceOf(CancelledException.class, e.getCause().getCause());
	}
}
