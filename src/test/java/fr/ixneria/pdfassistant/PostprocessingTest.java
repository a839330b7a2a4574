/*
 * Covers the postprocessing step: a gabarit XML file describes what to draw on the first page and
 * on every page of an existing PDF, and Impression can apply it after producing a PDF or fill in a
 * PDF form. Source PDFs are made here with iText, so each test controls the page count and whether
 * there is a form field. Drawings are checked in each page's own content stream. Failures are
 * checked by the code that begins each PdfAssistantPostprocessingException message.
 */
package fr.ixneria.pdfassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

import fr.ixneria.pdfassistant.postprocess.Postprocessing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class PostprocessingTest {
    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    private File d;
    private String gabarit;

    @Before
    public void preparer() throws Exception {
        d = dossier.getRoot();
        // Gabarit: a text on the first page only, then on all pages a label built from text, page
        // number and page count, plus a horizontal line.
        gabarit = Outils.ecrire(d, "gabarit.xml", "<root>"
                + "<first-page><text posx='100' posy='800' text='Premiere'/></first-page>"
                + "<all-pages><label posx='300' posy='30'><text value='p.'/><page-number/><text value='/'/><page-count/></label>"
                + "<line srcx='0' srcy='40' destx='600' desty='40'/></all-pages></root>", "UTF-8");
    }

    /** PDF de pages pages, avec un champ de formulaire "nom" si formulaire. */
    private byte[] pdf(int pages, boolean formulaire) throws Exception {
        Document doc = new Document(PageSize.A4);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfWriter writer = PdfWriter.getInstance(doc, baos);
        doc.open();
        for (int i = 1; i <= pages; i++) {
            doc.newPage();
            doc.add(new Paragraph("Source " + i));
        }
        if (formulaire) {
            // The text field is added as an annotation before the document is closed, giving a PDF
            // with one AcroForm field named nom.
            writer.addAnnotation(new TextField(writer, new Rectangle(100, 700, 300, 720), "nom").getTextField());
        }
        doc.close();
        return baos.toByteArray();
    }

    /** Contenu propre à la page n : ce que le gabarit y a dessiné. */
    private static String page(PdfReader reader, int n) throws Exception {
        // getPageContent returns only page n's content stream, so a check made on one page is not
        // satisfied by text drawn on another.
        return new String(reader.getPageContent(n), "ISO-8859-1");
    }

    private String fichier(String nom, byte[] octets) throws Exception {
        File f = new File(d, nom);
        FileOutputStream out = new FileOutputStream(f);
        out.write(octets);
        out.close();
        return f.getPath();
    }

    @Test
    public void gabaritAppliqueParImpression() throws Exception {
        String xml = Outils.ecrire(d, "facture.xml", "<facture>Dupont</facture>", "ISO-8859-1");
        String modele = Outils.ecrire(d, "modele.xsl", Outils.fo("Facture"), "UTF-8");
        String base = new File(d, "trace").getPath();

        // Null context with an XML file and a gabarit path: the generated PDF then goes through
        // postprocessing.
        byte[] pdf = new Impression().PDFAssist(xml, null, modele, gabarit, base);
        assertTrue(page(new PdfReader(pdf), 1).contains("(Premiere)"));
        assertTrue(Outils.contenu(pdf).contains("(Dupont)"));

        File sortie = new File(d, "sortie.pdf");
        new Impression().PDFAssist(xml, null, modele, gabarit, base, sortie.getPath());
        assertTrue(Outils.contenu(Impression.getBytesFromFile(sortie)).contains("(Premiere)"));
    }

    @Test
    public void premierePageEtPagesSuivantes() throws Exception {
        File sortie = new File(d, "sortie.pdf");
        // The constructor taking source, output and gabarit paths writes the output file itself.
        new Postprocessing(fichier("source.pdf", pdf(3, false)), sortie.getPath(), gabarit);
        PdfReader reader = new PdfReader(sortie.getPath());
        assertEquals(3, reader.getNumberOfPages());
        String premiere = page(reader, 1);
        assertTrue(premiere.contains("(Premiere)"));
        // When a first-page section exists, the first page gets only that section and not the
        // all-pages label.
        assertFalse(premiere.contains("(p."));
        String troisieme = page(reader, 3);
        // On page 3 of 3 the label parts join into one string, "p." + 3 + "/" + 3.
        assertTrue(troisieme.contains("(p.3/3)"));
        // The line to (600, 40) shows up as the PDF lineto operator "600 40 l".
        assertTrue(troisieme.contains("600 40 l"));
        assertFalse(troisieme.contains("(Premiere)"));

        // sans section first-page, la première page reçoit aussi all-pages
        String pagesSeules = Outils.ecrire(d, "pages.xml", "<root><all-pages><page-number posx='500' posy='30'/>"
                + "<page-count posx='550' posy='30'/><text posx='1' posy='1' text='Pied'/></all-pages></root>", "UTF-8");
        reader = new PdfReader(new Postprocessing().doPostprocessing(pdf(2, false), pagesSeules));
        String page1 = page(reader, 1);
        // Without first-page, page 1 of 2 gets all-pages: page-number gives (1) and page-count
        // gives (2) as separate texts.
        assertTrue(page1.contains("(1)") && page1.contains("(2)") && page1.contains("(Pied)"));
    }

    @Test
    public void logoEtFiligraneSurLaPremierePageSeulement() throws Exception {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        File png = new File(d, "logo.png");
        ImageIO.write(image, "png", png);
        String images = Outils.ecrire(d, "images.xml", "<root><first-page>"
                + "<watermark src='" + png.getPath() + "' posx='100' posy='100'/>"
                + "<logo src='" + png.getPath() + "' posx='50' posy='700' width='100' height='50'/></first-page>"
                + "<all-pages><text posx='300' posy='30' text='Pied'/></all-pages></root>", "UTF-8");

        PdfReader reader = new PdfReader(new Postprocessing().doPostprocessing(pdf(2, false), images));
        String premiere = page(reader, 1);
        // The watermark has no width or height, so the image keeps its own 20 by 10 size, placed
        // at 100, 100 by the cm matrix.
        assertTrue(premiere.contains("20 0 0 10 100 100 cm /img"));
        // The logo is scaled to its width and height attributes, 100 by 50, at 50, 700.
        assertTrue(premiere.contains("100 0 0 50 50 700 cm /img"));
        String seconde = page(reader, 2);
        // Both images belong to first-page, so page 2 draws no image and only gets the all-pages
        // text.
        assertFalse(seconde.contains("/img"));
        assertTrue(seconde.contains("(Pied)"));
    }

    @Test
    public void erreursDuPosttraitement() throws Exception {
        final byte[] source = pdf(1, false);
        final String sansSection = Outils.ecrire(d, "vide.xml", "<root><autre/></root>", "UTF-8");
        final String coordonnees = Outils.ecrire(d, "coord.xml", "<root><all-pages><text posx='abc'/></all-pages></root>", "UTF-8");
        final String logo = Outils.ecrire(d, "logo.xml", "<root><all-pages><logo posx='1'/></all-pages></root>", "UTF-8");

        // Expected codes: 051 for a missing gabarit file, 052 when neither section exists, and 055
        // for a non-numeric coordinate or a logo without src.
        code("051", () -> new Postprocessing().doPostprocessing(source, new File(d, "absent.xml").getPath()));
        code("052", () -> new Postprocessing().doPostprocessing(source, sansSection));
        code("055", () -> new Postprocessing().doPostprocessing(source, coordonnees));
        code("055", () -> new Postprocessing().doPostprocessing(source, logo));
    }

    @Test
    public void remplissageDeFormulaire() throws Exception {
        String formulaire = fichier("formulaire.pdf", pdf(1, true));
        assertEquals(1, new PdfReader(formulaire).getAcroFields().getFields().size());
        Map champs = new HashMap();
        champs.put("nom", "Dupont");

        // Filling with a field map flattens the form: the filled PDF has no fields left, and the
        // value is written into the page content.
        byte[] pdf = new Impression().PDFAssist(champs, formulaire);
        assertTrue(new PdfReader(pdf).getAcroFields().getFields().isEmpty());
        assertTrue(Outils.contenu(pdf).contains("(Dupont)"));

        File sortie = new File(d, "rempli.pdf");
        new Impression().PDFAssist(champs, formulaire, sortie.getPath());
        assertTrue(Outils.contenu(Impression.getBytesFromFile(sortie)).contains("(Dupont)"));
    }

    @Test
    public void formulaireAbsentSignaleUneErreur() throws Exception {
        final String absent = new File(d, "absent.pdf").getPath();
        final File sortie = new File(d, "vide.pdf");
        // A missing form gives code 055 from both overloads.
        code("055", () -> new Impression().PDFAssist(new HashMap(), absent));
        code("055", () -> new Impression().PDFAssist(new HashMap(), absent, sortie.getPath()));
        // After the failure, no output file was created.
        assertFalse(sortie.exists());
    }

    /**
     * Same check as in ImpressionTest, for postprocessing exceptions.
     */
    private static void code(String code, ThrowingRunnable appel) {
        String message = assertThrows(PdfAssistantPostprocessingException.class, appel).getMessage();
        assertTrue(message, message.startsWith(code + " : "));
    }
}
