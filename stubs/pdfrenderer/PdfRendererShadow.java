/*
 * Stand-in for the phone's PDF renderer: Android's PdfRenderer draws through the native pdfium
 * library, which Robolectric does not have (its native calls return nothing, so the constructor
 * fails on every PDF). These shadows, registered in robolectric.properties, read the PDF with
 * Apache PDFBox and draw its pages into the app's Bitmap. Only the members the app calls.
 */
package pdfrenderer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class PdfRendererShadow {
    @RealObject private PdfRenderer real;
    private PDDocument document;
    private PDFRenderer renderer;

    /** Reads the whole file; an unreadable, empty or encrypted PDF throws as the real one does. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        PDDocument loaded = Loader.loadPDF(bytes);
        if (loaded.isEncrypted()) { loaded.close(); throw new SecurityException("Password required to access document"); }
        document = loaded;
        renderer = new PDFRenderer(loaded);
    }

    @Implementation
    protected int getPageCount() {
        open();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        open();
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
                ReflectionHelpers.ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        open();
        document.close();
        document = null;
    }

    private void open() {
        if (document == null) throw new IllegalStateException("Already closed");
    }

    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        private PdfRendererShadow owner;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            if (closed) throw new IllegalStateException("Already closed");
            owner.open();
            return owner.document.getPage(index).getCropBox();
        }

        @Implementation protected int getIndex() { return index; }

        /** In points (1/72 inch), as pdfium gives them. */
        @Implementation protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation protected int getHeight() { return Math.round(box().getHeight()); }

        /** Without a transform the page fills the bitmap, as on a phone; clip and mode are ignored. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
            PDRectangle box = box();
            int width = destination.getWidth(), height = destination.getHeight();
            BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = page.createGraphics();
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.scale(width / box.getWidth(), height / box.getHeight());
            owner.renderer.renderPageToGraphics(index, graphics);
            graphics.dispose();
            // The page is drawn over what the bitmap holds, as pdfium does.
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            result.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D over = result.createGraphics();
            over.drawImage(page, 0, 0, null);
            over.dispose();
            result.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation protected void close() { closed = true; }
    }
}
