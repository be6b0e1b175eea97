/*
 * Sets up the shared test world once per JVM. The static block starts the OCR stub, points the
 * file service at a fresh temporary root, and saves an org, a user in a child department and that
 * user's privacy record. Tests then call newEntity for an isolated bill type, bill and the file
 * makers to attach content, and await to poll for the audit result.
 */
package kd.fi.fgptas;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fgptas.business.audit.helper.BillAuditHelper;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import stubs.Example;

/**
 * The host's setup for the tests (through stubs.Example), each test class on its own bill entity, and files made
 * for attaching.
 */
public class Fixtures {
    public static final Path ROOT;
    public static final DynamicObject ORG;
    public static final DynamicObject USER;

    static {
        try {
            Example.startOcr();
            ROOT = Files.createTempDirectory("fileservice");
            System.setProperty("fileservice.root", ROOT.toString());
        } catch (Exception e) {
            // A failure here becomes an ExceptionInInitializerError on first use of Fixtures;
            // later uses in the same JVM get NoClassDefFoundError.
            throw new IllegalStateException(e);
        }
        ORG = Example.save("bos_org", "name", "Test Group");
        USER = Example.user("Li Si", Example.save("bos_org", "name", "Audit Department", "parent", ORG));
        // Gives USER a privacy record so PrivacyUtil's check passes for runs under this user.
        Example.save("fgptas_privacy", "user", USER);
    }

    /** A bill entity of its own, with a config and the user signed in. */
    public static String newEntity() {
        Example.signIn(USER);
        // An 8-character random suffix keeps each caller's bills and config apart from those of
        // other tests in the same store.
        String entity = "bill_" + UUID.randomUUID().toString().substring(0, 8);
        // The empty condition makes this config the catch-all that ConfigLookupTest's small bill
        // falls back to.
        Example.config(entity, USER, "");
        return entity;
    }

    public static DynamicObject bill(String entity, Path... files) throws Exception {
        // Every bill gets amount 5000, which is above ConfigLookupTest's OVER_1000 threshold.
        DynamicObject bill = Example.bill(entity, USER, new BigDecimal("5000"), ROOT);
        for (Path file : files) {
            Example.attach(entity, bill, ROOT, file);
        }
        return bill;
    }

    public static Path text(String name, String content) throws Exception {
        Path file = Files.createTempDirectory("att").resolve(name);
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A pdf with one line of printed text a page. */
    public static Path pdf(String name, String... pages) throws Exception {
        Path file = Files.createTempDirectory("att").resolve(name);
        try (PDDocument document = new PDDocument()) {
            for (String line : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 28);
                    // A default PDFBox page is US Letter, 612 by 792 points, so a baseline at y
                    // 600 sits 192 points below the top edge.
                    content.newLineAtOffset(60, 600);
                    content.showText(line);
                    content.endText();
                }
            }
            document.save(file.toFile());
        }
        return file;
    }

    /** A png of one line of printed text. */
    public static Path png(String name, String line) throws Exception {
        Path file = Files.createTempDirectory("att").resolve(name);
        try (PDDocument document = PDDocument.load(pdf("page.pdf", line).toFile())) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, 200);
            // At 200 DPI the page renders as 1700 by 2200 pixels. Keeping the top 733 rows, about
            // 264 points, still takes in the text line at 192 points from the top.
            ImageIO.write(image.getSubimage(0, 0, image.getWidth(), image.getHeight() / 3), "png", file.toFile());
        }
        return file;
    }

    /** Waits up to a minute for the bill's audit record to satisfy the condition. */
    public static DynamicObject await(String entity, Object billPk, Predicate<DynamicObject> condition) throws InterruptedException {
        DynamicObject audit = null;
        // 120 tries 500 ms apart give the one-minute limit, and the last record read goes into the
        // failure message.
        for (int i = 0; i < 120; i++) {
            audit = BillAuditHelper.findBillAudit(entity, billPk);
            if (audit != null && condition.test(audit)) {
                return audit;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("timed out, audit: " + audit);
    }
}
