/*
 * Checks the settings read from pdfassistant.properties and how they change the XML built from
 * context beans and the dump files. Config holds its settings in static fields, which these tests
 * set directly, so each test must reset them afterwards. Reading the file is tested on a separate
 * copy of Config loaded by its own class loader, so the Config used by the other tests is left
 * untouched.
 */
package fr.ixneria.pdfassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Réglages de pdfassistant.properties : leur lecture, puis leur effet sur le XML et les dumps.
 */
public class ConfigTest {
    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    /**
     * Config's fields are static and shared by every test in the JVM, so this puts back fixed
     * values after each test; without it, settings such as root_tag=Racine would leak into later
     * tests.
     */
    @After
    public void retablir() {
        Config.toUppercaseMethods = true;
        Config.toUppercaseBeanName = false;
        Config.useAttributs = false;
        Config.root_tag = "PdfAssistant";
        Config.dump_XML = false;
        Config.dump_FO = false;
        Config.dump_PDF = false;
    }

    @Test
    public void lectureDuFichierALaRacineDuClasspath() throws Exception {
        File racine = dossier.getRoot();
        Outils.ecrire(racine, "pdfassistant.properties", "toUppercaseMethods=false\ntoUppercaseBeanName=true\n"
                + "useAttributs=true\nroot_tag=Racine\ndump_XML=true\ndump_FO=TRUE\n", "ISO-8859-1");
        // The parent is null, so Config is loaded again from its own code location and not taken
        // from the test's loader. The temporary folder comes first, so its pdfassistant.properties
        // is the one found at the classpath root. The log4j location is listed so that loader can
        // also load log4j classes.
        URLClassLoader chargeur = new URLClassLoader(new URL[] {racine.toURI().toURL(),
            Config.class.getProtectionDomain().getCodeSource().getLocation(),
            Logger.class.getProtectionDomain().getCodeSource().getLocation()}, null);
        // This Class is separate from the Config compiled into the test, so its static getters are
        // reached by reflection and invoked on null.
        Class config = chargeur.loadClass(Config.class.getName());

        assertEquals(Boolean.FALSE, config.getMethod("isToUppercaseMethods").invoke(null));
        assertEquals(Boolean.TRUE, config.getMethod("isToUppercaseBeanName").invoke(null));
        assertEquals(Boolean.TRUE, config.getMethod("isUseAttributs").invoke(null));
        assertEquals("Racine", config.getMethod("getRoot_tag").invoke(null));
        assertEquals(Boolean.TRUE, config.getMethod("isDump_XML").invoke(null));
        // seul le texte exact "true" active un réglage
        assertEquals(Boolean.FALSE, config.getMethod("isDump_FO").invoke(null));
        // dump_PDF is not in the file and reads back as false.
        assertEquals(Boolean.FALSE, config.getMethod("isDump_PDF").invoke(null));
        chargeur.close();
    }

    @Test
    public void reglagesDuXmlDesBeans() throws Exception {
        // These fields are set directly, without a properties file: property names keep their
        // case, the bean name is upper-cased, properties become attributes and the root tag is
        // renamed.
        Config.toUppercaseMethods = false;
        Config.toUppercaseBeanName = true;
        Config.useAttributs = true;
        Config.root_tag = "Racine";
        Contexte contexte = new Contexte();
        contexte.put("adr", new Adresse("Lyon"));
        String copie = Outils.ecrire(dossier.getRoot(), "copie.xsl",
                Outils.xsl("<xsl:template match='/'><xsl:copy-of select='/'/></xsl:template>"), "UTF-8");

        Impression impression = new Impression();
        // A null XML path makes XSLAssist build the XML from the context beans; the copy-of
        // stylesheet sends it back unchanged so it can be parsed and queried.
        Document doc = impression.getDocFromString(new String(impression.XSLAssist(null, contexte, copie, "trace"), "ISO-8859-1"));
        // Worked case: bean Adresse under key adr gives element ADRESSE with contextUId='adr' and
        // attribute ville='Lyon' under root Racine.
        assertEquals("Lyon", XPathAPI.eval(doc, "/Racine/ADRESSE[@contextUId='adr']/@ville").str());
        assertEquals("fr.ixneria.pdfassistant.Adresse", XPathAPI.eval(doc, "/Racine/ADRESSE/@class").str());
    }

    @Test
    public void dumpsDuXmlDuFoEtDuPdf() throws Exception {
        Config.dump_XML = true;
        Config.dump_FO = true;
        Config.dump_PDF = true;
        File d = dossier.getRoot();
        Contexte contexte = new Contexte();
        contexte.put("adr", new Adresse("Lyon"));
        String modele = Outils.ecrire(d, "modele.xsl", Outils.fo("Adresse"), "UTF-8");
        String base = new File(d, "trace").getPath();

        // No gabarit is given (null). base is the path prefix for the .xml, .fo and .pdf dumps
        // checked below.
        byte[] pdf = new Impression().PDFAssist(null, contexte, modele, null, base);

        // The default settings restored by retablir upper-case property names and write them as
        // elements, hence VILLE as an element and not an attribute.
        assertTrue(new String(Impression.getBytesFromFile(new File(base + ".xml")), "ISO-8859-1").contains("<VILLE>Lyon</VILLE>"));
        assertTrue(new String(Impression.getBytesFromFile(new File(base + ".fo")), "ISO-8859-1").contains("Lyon</fo:block>"));
        // The dumped PDF has exactly as many bytes as the array returned.
        assertEquals(pdf.length, new File(base + ".pdf").length());
    }

    /**
     * The timeout makes the test fail, rather than hang, if dumpStreamToFile keeps waiting on
     * available().
     */
    @Test(timeout = 20000)
    public void dumpDUnFluxSansTailleAnnoncee() throws Exception {
        File f = new File(dossier.getRoot(), "canal.bin");
        // un flux de canal annonce available() == 0 alors qu'il a des données
        Config.dumpStreamToFile(f.getPath(), Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream("Lyon".getBytes("ISO-8859-1")))));
        assertEquals("Lyon", new String(Impression.getBytesFromFile(f), "ISO-8859-1"));
    }
}
