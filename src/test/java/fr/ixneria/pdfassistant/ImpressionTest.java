/*
 * Covers the preprocessing side of Impression: building XML from a file, from the context beans or
 * from a DOM, running it through an XSL stylesheet, and turning XSL-FO into a PDF, with or without
 * writing the result to a file. Each test starts from a fresh temporary folder, a template whose
 * header reads the titre label bean, and a context holding that label bean and a Client bean. PDF
 * text is checked in the decompressed content streams returned by Outils.contenu. Failures are
 * checked by the code that begins each PdfAssistantPreprocessingException message.
 */
package fr.ixneria.pdfassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.apache.xpath.XPathAPI;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class ImpressionTest {
    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    private File d;
    private String base;
    private String modele;
    private Contexte contexte;
    /**
     * One Impression is reused across calls within a test, so the tests also show it can run
     * several conversions in a row.
     */
    private final Impression impression = new Impression();

    @Before
    public void preparer() throws Exception {
        d = dossier.getRoot();
        base = new File(d, "trace").getPath();
        // Template with a header block holding the libelle of the titre bean, then one block per
        // text node and per attribute of the XML.
        modele = Outils.ecrire(d, "modele.xsl", Outils.fo("<ixneria:labelBean name='titre' property='libelle'/>"), "UTF-8");
        contexte = new Contexte();
        contexte.put("titre", new Titre("Relevé"));
        // GregorianCalendar months start at zero, so (2001, 2, 4) is 4 March 2001, printed below
        // as 04/03/2001. The list holds one Adresse and one plain string.
        contexte.put("client", new Client("Dupont", new GregorianCalendar(2001, 2, 4).getTime(),
                new Adresse("Lyon"), Arrays.asList(new Object[] {new Adresse("Paris"), "ignoré"})));
    }

    @Test
    public void pdfDepuisUnFichierXml() throws Exception {
        // The attribute contains accented letters, so the XML is written and declared as
        // ISO-8859-1.
        String xml = Outils.ecrire(d, "facture.xml",
                "<?xml version='1.0' encoding='ISO-8859-1'?><facture client='Hélène'>Dupont</facture>", "ISO-8859-1");

        byte[] pdf = impression.PDFAssist(xml, contexte, modele, null, base);
        assertEquals(1, new PdfReader(pdf).getNumberOfPages());
        String texte = Outils.contenu(pdf);
        // In the PDF content, é and è appear as octal escapes of their ISO-8859-1 codes, 351 and
        // 350.
        assertTrue(texte.contains("(Relev\\351)"));
        assertTrue(texte.contains("(H\\351l\\350ne)"));
        assertTrue(texte.contains("(Dupont)"));

        File sortie = new File(d, "sortie.pdf");
        // The overload with an output path also writes the PDF to that file.
        impression.PDFAssist(xml, contexte, modele, null, base, sortie.getPath());
        assertTrue(Outils.contenu(Impression.getBytesFromFile(sortie)).contains("(Dupont)"));
    }

    @Test
    public void pdfDepuisLesBeansDuContexte() throws Exception {
        // With a null XML path the XML comes from the context beans, so Client's name, city and
        // formatted date appear in the PDF.
        String texte = Outils.contenu(impression.PDFAssist(null, contexte, modele, null, base));
        assertTrue(texte.contains("(Dupont)"));
        assertTrue(texte.contains("(Lyon)"));
        assertTrue(texte.contains("(04/03/2001)"));
    }

    @Test
    public void xmlConstruitDepuisLesBeans() throws Exception {
        String copie = Outils.ecrire(d, "copie.xsl",
                Outils.xsl("<xsl:template match='/'><xsl:copy-of select='/'/></xsl:template>"), "UTF-8");
        // The copy-of stylesheet sends the XML back as is, so the structure built from the beans
        // can be checked with XPath.
        Document doc = impression.getDocFromString(new String(impression.XSLAssist(null, contexte, copie, base), "ISO-8859-1"));

        // With the default settings the root is PdfAssistant, each bean becomes an element named
        // after its simple class name with a contextUId attribute holding its key, and properties
        // become upper-cased elements.
        assertEquals("Dupont", XPathAPI.eval(doc, "/PdfAssistant/Client[@contextUId='client']/NOM").str());
        assertEquals("04/03/2001", XPathAPI.eval(doc, "/PdfAssistant/Client/NAISSANCE").str());
        assertEquals("Lyon", XPathAPI.eval(doc, "/PdfAssistant/Client/ADRESSE/VILLE").str());
        assertEquals("Paris", XPathAPI.eval(doc, "/PdfAssistant/Client/ADRESSES/Adresse/VILLE").str());
        // The class name also appears, as a CLASS element holding the fully qualified name.
        assertEquals("fr.ixneria.pdfassistant.Client", XPathAPI.eval(doc, "/PdfAssistant/Client/CLASS").str());
        // les beans de libellé et les éléments de liste qui ne sont pas des beans sont écartés
        assertEquals(1.0, XPathAPI.eval(doc, "count(/PdfAssistant/*)").num(), 0);
        assertEquals(1.0, XPathAPI.eval(doc, "count(//ADRESSES/*)").num(), 0);
    }

    @Test
    public void pdfDepuisUnDom() throws Exception {
        Document doc = impression.getDocFromString("<facture>Dupont</facture>");
        String sansLibelle = Outils.ecrire(d, "simple.xsl", Outils.fo("Facture"), "UTF-8");

        // The DOM overload takes no context, so the template used here has no label bean tag.
        String texte = Outils.contenu(impression.PDFAssist(doc, sansLibelle, null, base));
        assertTrue(texte.contains("(Dupont)"));

        File sortie = new File(d, "dom.pdf");
        impression.PDFAssist(doc, sansLibelle, null, base, sortie.getPath());
        assertTrue(Outils.contenu(Impression.getBytesFromFile(sortie)).contains("(Dupont)"));
    }

    @Test
    public void xslAssistRendLaSortieDeLaFeuille() throws Exception {
        String xml = Outils.ecrire(d, "facture.xml",
                "<?xml version='1.0' encoding='ISO-8859-1'?><facture><client>Hélène</client></facture>", "ISO-8859-1");
        String texte = Outils.ecrire(d, "texte.xsl", Outils.xsl("<xsl:output method='text'/>"
                + "<xsl:template match='/'>Client: <xsl:value-of select='//client|//NOM'/></xsl:template>"), "UTF-8");
        String html = Outils.ecrire(d, "html.xsl", Outils.xsl("<xsl:output method='html'/>"
                + "<xsl:template match='/'><html><body><p><xsl:value-of select='.'/></p></body></html></xsl:template>"), "UTF-8");

        // A text-output stylesheet gives the transformation result as plain bytes, here from an
        // XML file and a null context.
        assertEquals("Client: Hélène", new String(impression.XSLAssist(xml, null, texte, base), "ISO-8859-1"));

        File sortie = new File(d, "sortie.txt");
        // The same stylesheet over the context beans: //client matches nothing, so the union gives
        // the first NOM, Dupont.
        impression.XSLAssist(null, contexte, texte, base, sortie.getPath());
        assertEquals("Client: Dupont", new String(Impression.getBytesFromFile(sortie), "ISO-8859-1"));

        Document doc = impression.getDocFromString("<facture>Dupont</facture>");
        assertTrue(new String(impression.XSLAssist(doc, html, base), "ISO-8859-1").contains("<p>Dupont</p>"));

        impression.XSLAssist(doc, html, base, sortie.getPath());
        assertTrue(new String(Impression.getBytesFromFile(sortie), "ISO-8859-1").contains("<p>Dupont</p>"));
    }

    @Test
    public void lectureDesOctetsDUnFichier() throws Exception {
        // Includes a zero byte and a byte above 127, so any charset decoding in getBytesFromFile
        // would make the arrays differ.
        byte[] octets = new byte[] {0, 1, (byte) 0xE9, 42};
        File f = new File(d, "octets.bin");
        FileOutputStream out = new FileOutputStream(f);
        out.write(octets);
        out.close();
        assertArrayEquals(octets, Impression.getBytesFromFile(f));
    }

    @Test
    public void erreursDuPretraitement() throws Exception {
        final String xml = Outils.ecrire(d, "ok.xml", "<facture>Dupont</facture>", "ISO-8859-1");
        final String malforme = Outils.ecrire(d, "ko.xml", "<facture>Dupont</factur>", "ISO-8859-1");
        final String inconnu = Outils.ecrire(d, "inconnu.xsl", Outils.fo("<ixneria:labelBean name='absent'/>"), "UTF-8");
        final String invalide = Outils.ecrire(d, "invalide.xsl", Outils.xsl("<xsl:template match='/'><xsl:value-of/></xsl:template>"), "UTF-8");

        // Expected codes: 010 for a null context without XML, 011 for an empty context, 016 for a
        // missing XML file, 017 for malformed XML, and 007 for a missing template, an unknown
        // label bean name or an invalid stylesheet.
        code("010", () -> impression.PDFAssist(null, (Contexte) null, modele, null, base));
        code("011", () -> impression.PDFAssist(null, new Contexte(), modele, null, base));
        code("016", () -> impression.PDFAssist(new File(d, "absent.xml").getPath(), contexte, modele, null, base));
        code("017", () -> impression.PDFAssist(malforme, contexte, modele, null, base));
        code("007", () -> impression.PDFAssist(xml, contexte, new File(d, "absent.xsl").getPath(), null, base));
        code("007", () -> impression.PDFAssist(xml, contexte, inconnu, null, base));
        code("007", () -> impression.XSLAssist(xml, contexte, invalide, base));
    }

    /**
     * Asserts both the exception type and a message beginning with the code followed by " : "; the
     * message is shown if the assertion fails.
     */
    private static void code(String code, ThrowingRunnable appel) {
        String message = assertThrows(PdfAssistantPreprocessingException.class, appel).getMessage();
        assertTrue(message, message.startsWith(code + " : "));
    }
}
