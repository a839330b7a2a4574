package fr.ixneria.pdfassistant;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Aides des tests : écriture des données, template XSL-FO, lecture du contenu d'un PDF.
 */
public final class Outils {

    /**
     * This is a static helper class, never instantiated.
     */
    private Outils() {
    }

    /**
     * The file is written in the given encoding, which must match any XML declaration in the text.
     * The path is returned so that it can be passed straight to the API.
     */
    public static String ecrire(File dossier, String nom, String texte, String encodage) throws IOException {
        File f = new File(dossier, nom);
        Writer w = new OutputStreamWriter(new FileOutputStream(f), encodage);
        w.write(texte);
        w.close();
        return f.getPath();
    }

    /** Feuille XSL avec l'espace de noms ixneria ; corps : ses templates. */
    public static String xsl(String corps) {
        // The ixneria prefix is declared here because labelBean tags in the body need it.
        return "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:fo='http://www.w3.org/1999/XSL/Format' xmlns:ixneria='http://www.ixneria.fr'>"
                + corps + "</xsl:stylesheet>";
    }

    /** Template XSL-FO : un bloc par texte et par attribut du XML, précédés de entete. */
    public static String fo(String entete) {
        // This gives one A4 page with 2cm margins. Each attribute and text node becomes its own
        // block, so every data value can be found in the PDF.
        return xsl("<xsl:template match='/'><fo:root><fo:layout-master-set>"
                + "<fo:simple-page-master master-name='p' page-width='21cm' page-height='29.7cm' margin='2cm'>"
                + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
                + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
                + "<fo:block>" + entete + "</fo:block>"
                + "<xsl:for-each select='//@*|//text()'><fo:block><xsl:value-of select='.'/></fo:block></xsl:for-each>"
                + "</fo:flow></fo:page-sequence></fo:root></xsl:template>");
    }

    /** Contenu décompressé de tous les flux du PDF (les textes y sont entre parenthèses). */
    public static String contenu(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        StringBuffer buf = new StringBuffer();
        // Every object in the cross-reference table is scanned, not only the page contents, so
        // text in any stream is found. Entries that are not streams are skipped.
        for (int i = 0; i < reader.getXrefSize(); i++) {
            PdfObject o = reader.getPdfObject(i);
            if (o instanceof PRStream) {
                // Latin-1 maps each byte to one character, so escapes such as \351 stay as
                // written.
                buf.append(new String(PdfReader.getStreamBytes((PRStream) o), "ISO-8859-1"));
            }
        }
        return buf.toString();
    }
}
