/*
 * Checks how ixneria:labelBean tags in a stylesheet are replaced with values from the context
 * beans before the transformation runs, by reading XSLAssist's text output. Each test writes a
 * template into a text-output stylesheet and runs it over a small XML file with two ligne
 * elements.
 */
package fr.ixneria.pdfassistant;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Remplacement des balises ixneria:labelBean du template, vu par la sortie de XSLAssist.
 */
public class TranslatorTest {
    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    private File d;
    private String xml;
    private Contexte contexte;

    @Before
    public void preparer() throws Exception {
        d = dossier.getRoot();
        xml = Outils.ecrire(d, "lignes.xml", "<lignes><ligne>ab</ligne><ligne>abcdefgh</ligne></lignes>", "ISO-8859-1");
        contexte = new Contexte();
        // The libelle contains &, < and an accented letter, so the replacement must escape them
        // for the stylesheet to stay valid XML.
        contexte.put("titre", new Titre("R&D <Relevé>"));
    }

    private String sortie(String template) throws Exception {
        String modele = Outils.ecrire(d, "modele.xsl", Outils.xsl("<xsl:output method='text'/>"
                + "<xsl:template match='/'>" + template + "</xsl:template>"), "UTF-8");
        return new String(new Impression().XSLAssist(xml, contexte, modele, "trace"), "ISO-8859-1");
    }

    @Test
    public void libellesRemplacesParLesValeursDesBeans() throws Exception {
        // With property the tag gives the getter's value; without it, the bean's toString, here
        // "Titre " + libelle. count(//ligne) gives 2.
        assertEquals("[R&D <Relevé>|Titre R&D <Relevé>|2]",
                sortie("[<ixneria:labelBean name='titre' property='libelle'/>|"
                        + "<ixneria:labelBean name='titre'/>|<xsl:value-of select='count(//ligne)'/>]"));
    }

    @Test
    public void texteEtAttributsEchappesRestentValides() throws Exception {
        // The escaped & and < in the template still parse after tag replacement. Only "ab" is
        // shorter than 5 characters, so the count is 1.
        assertEquals("Dupont & Fils 1",
                sortie("Dupont &amp; Fils <xsl:value-of select='count(//ligne[string-length(.) &lt; 5])'/>"));
    }
}
