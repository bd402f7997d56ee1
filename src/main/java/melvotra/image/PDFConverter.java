/*
 * Renders one page of a PDF file as an in-memory image. The user picks the page and the quality in
 * a modal dialog. The chosen page is rendered at that quality's DPI, compressed, copied into a
 * buffer and loaded through Image under a generated PNG name that records the page and DPI. A null
 * or non-PDF file gives null, cancelling throws CancelledException, and an I/O failure is logged
 * and shown to the user before null is returned.
 */
package melvotra.image;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUtil;
import melvotra.io.FilenameManager;
import melvotra.io.TeciLogging;
import melvotra.io.streamsrc.ByteBufferStreamSrc;
import melvotra.util.CancelledException;
import melvotra.util.IntVR;

public class PDFConverter {
    private static final Logger LOGGER = Logger.getLogger(PDFConverter.class.getName());

    public static IImage convertPDFtoImage(File pdfFile, Window parent) throws CancelledException {
        // The extension test ignores case, so "PLAN.PDF" passes; getExtension returns "" for a
        // name with no extension, so such a name is rejected here without being opened.
        if(pdfFile == null || !FilenameManager.getExtension(pdfFile.getName()).equalsIgnoreCase("pdf")) {
            return null;
        }
        // The try-with-resources closes the document on every exit path, including the
        // CancelledException thrown when the dialog is dismissed.
        try(PDDocument pdfDoc = PDDocument.load(pdfFile)) {
            guiDialog dlg = new guiDialog(parent, Intl.intl("PDF Options"), guiDialog.OK | guiDialog.CANCEL);
            dlg.setResizable(true);
            // Both ends are inclusive, so a 4-page document accepts 1 to 4, matching the 1-based
            // numbers shown in the row label.
            IntVR pageRange = IntVR.between(1,pdfDoc.getNumberOfPages(),true,true);
            ValueField<Integer> pageField = ValueFields.intFld(pageRange);
            // A one-page document leaves only page 1 as a valid value, so the field is locked.
            if(pdfDoc.getNumberOfPages() == 1) {
                pageField.setEditable(false);
            }
            guiComboBox<PdfOptions.Quality> qualityBox = new guiComboBox<>(PdfOptions.Quality.values());
            qualityBox.setSelectedItem(PdfOptions.Quality.MEDIUM);
            GridBagHelper gbh = new GridBagHelper(dlg.getDialogPane());
            gbh.addRow(String.format(Intl.intl("Page (%1$s - %2$s):"), 1, pdfDoc.getNumberOfPages()), pageField, 1.0);
            gbh.addRow(Intl.intl("Quality:"), qualityBox);
            gbh.finalizeRows();
            // Any result other than OK, such as Cancel or closing the window, aborts the
            // conversion before anything is rendered.
            if(dlg.doModal() != guiDialog.OK)
                throw new CancelledException();

            PdfOptions pdfOptionsInput = new PdfOptions(qualityBox.getSelectedItem(), pageField.getValue());

            PDFRenderer render = new PDFRenderer(pdfDoc);
            // The renderer counts pages from zero, so page 3 chosen in the dialog becomes index 2,
            // and MEDIUM renders at 150 dpi.
            BufferedImage img = render.renderImageWithDPI(pdfOptionsInput.pageOneBased - 1, pdfOptionsInput.quality.dpi);
            byte[] compressedImage = Image.compress(img);
            // A null buffer is turned into an IOException, which the catch below reports like any
            // other rendering failure.
            ByteBuffer bbuffer = Image.allocate(compressedImage.length);
            if(bbuffer != null) {
                bbuffer.put(compressedImage);
                // put advances the position to the end of the data, so it is reset to 0 to let the
                // stream source read from the first byte.
                bbuffer.position(0);
            } else {
                throw new IOException(Intl.intl("Failed to allocate a buffer for the PDF Image"));
            }
            ByteBufferStreamSrc streamSrc = new ByteBufferStreamSrc(bbuffer);
            // Example: "/d/plan.pdf", page 2, HIGH becomes "/d/plan.png", splits into "/d/plan"
            // and "png", and is formatted as "/d/plan_page2_300dpi.png".
            String pngFilename = FilenameManager.changeExtension(pdfFile.getAbsolutePath(), "png");
            String[] splitFilename = FilenameManager.splitFilename(pngFilename);
            String finalFilename = String.format(Intl.intl("%1$s_page%2$s_%3$sdpi.%4$s"),
                                splitFilename[0],
                                pdfOptionsInput.pageOneBased,
                                pdfOptionsInput.quality.dpi,
                                splitFilename[1]);
            return Image.loadUnchecked(finalFilename, streamSrc);
        } catch (IOException e) {
            // Failures from loading, rendering or buffer allocation all end here; the user sees
            // the error and the method falls through to return null.
            TeciLogging.log(LOGGER, e);
            guiUtil.showError(parent, Intl.intl("Error"), Intl.intl("Error rendering PDF"), e);
        }
        return null;
    }

    /**
     * Immutable pair of the dialog's two answers, read once after OK is pressed.
     */
    private static class PdfOptions {
        public final Quality quality;
        public final int pageOneBased;

        /**
         * toString returns the localized description, so the combo box lists entries such as
         * "Medium - 150 dpi" rather than the constant names.
         */
        public enum Quality {
            LOW(72, Intl.intl("Low - 72 dpi")),
            MEDIUM(150,  Intl.intl("Medium - 150 dpi")),
            HIGH(300,  Intl.intl("High - 300 dpi"));

            final int dpi;
            final String desc;

            Quality(int dpi, String desc) {
                this.dpi = dpi;
                this.desc = desc;
            }

            @Override
            public String toString() {
                return desc;
            }
        }

        public PdfOptions(Quality quality, int pageOneBased) {
            this.quality = quality;
            this.pageOneBased = pageOneBased;
        }
    }
}
