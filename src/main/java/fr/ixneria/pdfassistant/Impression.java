/*
 * Turns XML into PDF or XSL-transformed output through a fixed pipeline. The XML comes from one of
 * three sources: a file path, a Contexte turned into a DOM by XMLBuilder when the path is null, or
 * a caller-supplied DOM. It may be dumped to basename.xml; then Preprocess applies the template,
 * and for PDF a non-null key sends the bytes through Postprocessing. Each public PDFAssist or
 * XSLAssist overload fixes the source and whether the result is returned as bytes or written to
 * outputFilePath, in which case null comes back. The constructor sets JVM-wide factory properties
 * that the parsing and dump steps then use.
 */
package fr.ixneria.pdfassistant;

import fr.ixneria.pdfassistant.postprocess.Postprocessing;
import fr.ixneria.pdfassistant.preprocess.Preprocess;
import fr.ixneria.pdfassistant.preprocess.XMLBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Impression {
    /**
     * System properties are global: after this, every DocumentBuilderFactory, SAXParserFactory and
     * TransformerFactory newInstance call in the JVM, here or elsewhere, asks for these Xerces and
     * Xalan classes, which must then be on the class path.
     */
    public Impression() {
        //surcharge des param.JVM de tratement XML
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl"); // Default Implementation
        System.setProperty("javax.xml.parsers.SAXParserFactory","org.apache.xerces.jaxp.SAXParserFactoryImpl"); //Default Implementation
        System.setProperty("javax.xml.transform.TransformerFactory",
                "org.apache.xalan.processor.TransformerFactoryImpl"); //Default Implementation
    }

    /**
     * Returns the PDF bytes. A null xmlFilePath builds the XML from cntx instead, and a null sCle
     * skips postprocessing.
     */
    public byte[] PDFAssist(String xmlFilePath, Contexte cntx,
            String templateFilePath, String sCle, String basename)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        return PDFBuild(xmlFilePath, cntx, templateFilePath, sCle, basename, null);
    }

    /**
     * Writes the result to outputFilePath instead of returning it.
     */
    public void PDFAssist(String xmlFilePath, Contexte cntx,
            String templateFilePath, String sCle, String basename,
            String outputFilePath)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        PDFBuild(xmlFilePath, cntx, templateFilePath, sCle, basename, outputFilePath);
    }

    /**
     * Only fills fields through Postprocessing; no XML, template or preprocessing is involved.
     */
    public void PDFAssist(Map fields, String fileInput, String fileOutput) throws PdfAssistantPostprocessingException {
        new Postprocessing().doFieldsProcessing(fields, fileInput, fileOutput);
    }

    public byte[] PDFAssist(Map fields, String fileInput) throws PdfAssistantPostprocessingException {
        return new Postprocessing().doFieldsProcessing(fields, fileInput);
    }

    /**
     * A DOM source has no Contexte, so preprocessing receives null for it.
     */
    public byte[] PDFAssist(Document xmlDoc, String templateFilePath, String sCle,
            String basename)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        return PDFBuild(xmlDoc, null, templateFilePath, sCle, basename, null);
    }

    public void PDFAssist(Document xmlDoc, String templateFilePath, String sCle,
            String basename, String outputFilePath)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        PDFBuild(xmlDoc, null, templateFilePath, sCle, basename, outputFilePath);
    }

    /**
     * Only the Contexte branch dumps the XML; a document parsed from xmlFilePath is not dumped. A
     * missing file becomes error 016.
     */
    private byte[] PDFBuild(String xmlFilePath, Contexte cntx,
            String templateFilePath, String sCle, String basename, String outputFilePath)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {

        Document doc = null;

        if (xmlFilePath == null) {
            XMLBuilder builder = new XMLBuilder(cntx);
            doc = builder.getXMLDocument();

            if (Config.dump_XML) {
                dumpXMLDocument(Config.getTempXMLFileName(basename), doc);
            }
        } else {
            try {
                InputSource is = new InputSource(new FileInputStream(xmlFilePath));
                doc = getDocFromSource(is);
            } catch (FileNotFoundException ex4) {
                Config.logErreur("Fichier pas trouvé", ex4);
                throw new PdfAssistantPreprocessingException("016",
                        "Fichier pas trouvé", ex4);
            }
        }

        return runPDFBuild(doc, cntx, templateFilePath, sCle, basename, outputFilePath);
    }

    /**
     * When dump_XML is set, the DOM is dumped before any preprocessing, so the dump exists even if
     * a later step fails.
     */
    private byte[] PDFBuild(Document doc, Contexte cntx, String
            templateFilePath, String sCle, String basename, String outputFilePath)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        if (Config.dump_XML) {
            dumpXMLDocument(Config.getTempXMLFileName(basename), doc);
        }

        return runPDFBuild(doc, cntx, templateFilePath, sCle, basename, outputFilePath);

    }

    /**
     * There are four outcomes. With a key and no path, postprocessed bytes are returned. With a
     * key and a path, the Postprocessing constructor writes the file. With neither, the raw
     * preprocessing bytes are returned. With only a path, those raw bytes go to the file through
     * dumpStreamToFile, whose errors are logged, not thrown. Both file cases return null.
     */
    private byte[] runPDFBuild(Document doc, Contexte cntx, String
            templateFilePath,
            String sCle, String basename, String outputFilePath) throws
            PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {

        byte[] retour = null;

        // Creating the File does not check that it exists; Preprocess receives it as given.
        File template = new File(templateFilePath);

        Preprocess preprocess = new Preprocess();
        byte[] output = preprocess.makePDFSources(doc, template, basename, cntx);

        // This dump holds the preprocessing output in basename.pdf, taken before any key-based
        // postprocessing.
        if (Config.dump_PDF) {
            ByteArrayInputStream bis2 = new ByteArrayInputStream(output);
            Config.dumpStreamToFile(Config.getTempPDFFileName(basename), bis2);
        }

        if (sCle != null) {
            if (outputFilePath == null) {
                Postprocessing pdf = new Postprocessing();
                retour = pdf.doPostprocessing(output, sCle);
            } else {
                // When a file path is given, the work is done entirely inside the constructor.
                new Postprocessing(output, outputFilePath, sCle);
            }
        } else {
            if (outputFilePath == null) {
                retour = output;
            } else {
                ByteArrayInputStream bis2 = new ByteArrayInputStream(output);
                Config.dumpStreamToFile(outputFilePath, bis2);
            }
        }

        return retour;
    }

    /**
     * Same flow as PDFAssist, but through Preprocess.makeOutput and with no key or postprocessing
     * step.
     */
    public byte[] XSLAssist(String xmlFilePath, Contexte cntx,
            String templateFilePath, String basename)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        return XSLBuild(xmlFilePath, cntx, templateFilePath, basename, null);
    }

    public void XSLAssist(String xmlFilePath, Contexte cntx,
            String templateFilePath, String basename, String outputFilePath)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        XSLBuild(xmlFilePath, cntx, templateFilePath, basename, outputFilePath);
    }

    public byte[] XSLAssist(Document xmlDoc, String templateFilePath, String
            basename)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        return XSLBuild(xmlDoc, null, templateFilePath, basename, null);
    }

    public void XSLAssist(Document xmlDoc, String templateFilePath, String
            basename, String outputFilePath)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        XSLBuild(xmlDoc, null, templateFilePath, basename, outputFilePath);
    }

    /**
     * Mirrors the file-or-Contexte PDFBuild, including error 016 for a missing file and no dump of
     * parsed files.
     */
    private byte[] XSLBuild(String xmlFilePath, Contexte cntx,
            String templateFilePath, String basename, String outputFilePath)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {

        Document doc = null;

        if (xmlFilePath == null) {
            XMLBuilder builder = new XMLBuilder(cntx);
            doc = builder.getXMLDocument();

            if (Config.dump_XML) {
                dumpXMLDocument(Config.getTempXMLFileName(basename), doc);
            }
        } else {
            try {
                InputSource is = new InputSource(new FileInputStream(xmlFilePath));
                doc = getDocFromSource(is);
            } catch (FileNotFoundException ex4) {
                Config.logErreur("Fichier pas trouvé", ex4);
                throw new PdfAssistantPreprocessingException("016",
                        "Fichier pas trouvé", ex4);
            }
        }

        return runXSLBuild(doc, cntx, templateFilePath, basename, outputFilePath);
    }

    private byte[] XSLBuild(Document doc, Contexte cntx, String
            templateFilePath,
            String basename, String outputFilePath) throws
            PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {

        if (Config.dump_XML) {
            dumpXMLDocument(Config.getTempXMLFileName(basename), doc);
        }

        return runXSLBuild(doc, cntx, templateFilePath, basename, outputFilePath);
    }

    /**
     * Returns the makeOutput bytes, or null after writing them to outputFilePath.
     */
    private byte[] runXSLBuild(Document doc, Contexte cntx, String
            templateFilePath,
            String basename, String outputFilePath) throws
            PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {

        byte[] retour = null;

        File template = new File(templateFilePath);

        Preprocess preprocess = new Preprocess();
        byte[] output = preprocess.makeOutput(doc, template, basename, cntx);

        if (outputFilePath == null) {
            retour = output;
        } else {
            ByteArrayInputStream bis2 = new ByteArrayInputStream(output);
            Config.dumpStreamToFile(outputFilePath, bis2);
        }

        return retour;
    }

    //retourne un DOM
    public Document getDocFromString(String xmlInputStr)
            throws PdfAssistantPreprocessingException, PdfAssistantPostprocessingException {
        // The string is read as characters, so the ISO-8859-1 encoding set in getDocFromSource has
        // no effect on it; it still gets the same entity settings and error codes.
        InputSource is = new InputSource(new StringReader(xmlInputStr));

        return getDocFromSource(is);
    }

    /**
     * Each failure is logged and rethrown as PdfAssistantPreprocessingException with its code: 012
     * for parser setup, including a feature the parser does not support, 016 for a missing file,
     * 017 for malformed XML and 018 for other read errors.
     */
    private Document getDocFromSource(InputSource xmlInputSrc)
            throws PdfAssistantPreprocessingException,
            PdfAssistantPostprocessingException {

        Document doc = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Namespace-aware parsing keeps namespace URIs on the DOM's elements and attributes.
        dbf.setNamespaceAware(true);

        try {
            // pas de résolution des entités externes
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Entity references are then kept as entity reference nodes in the DOM instead of
            // being replaced by their text.
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db = dbf.newDocumentBuilder();

            // encodage du source

            xmlInputSrc.setEncoding(Config.XML_ENCODING);

            // For sources built on a file stream, the parser decodes the bytes as ISO-8859-1, the
            // encoding set just above.
            doc = db.parse(xmlInputSrc);
        } catch (ParserConfigurationException pce) {
            Config.logErreur("Le parseur DOM a généré une erreur",
                    pce);
            throw new PdfAssistantPreprocessingException("012",
                    "Le parseur DOM a généré une erreur", pce);
        } catch (FileNotFoundException ex4) {
            Config.logErreur("Fichier pas trouvé", ex4);
            throw new PdfAssistantPreprocessingException("016",
                    "Fichier pas trouvé", ex4);
        } catch (SAXException sxe) {
            Config.logErreur("Exception de parsing de fichier XML",
                    sxe);
            throw new PdfAssistantPreprocessingException("017",
                    "Exception de parsing de fichier XML", sxe);
        } catch (IOException ioe) {
            Config.logErreur("Impossible de lire le fichier XML",
                    ioe);
            throw new PdfAssistantPreprocessingException("018",
                    "Impossible de lire le fichier XML", ioe);
        }

        return doc;
    }

    /**
     * The dump is best effort: failures are logged. The file is written as bytes in the
     * encoding that its declaration names, and closed.
     */
    private void dumpXMLDocument(String fileName, Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().
                    newTransformer();
            DOMSource source = new DOMSource(doc);
            transformer.setOutputProperty(OutputKeys.ENCODING,
                    Config.XML_ENCODING);
            FileOutputStream out = new FileOutputStream(fileName);
            try {
                StreamResult result = new StreamResult(out);
                transformer.transform(source, result);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Config.logErreur("Impossible d'ecrire dans le fichier de dump XML : " +
                    fileName, e);
        }
    }

    //recupere un tableau d'octets à partir d'un fichier
    public static byte[] getBytesFromFile(File file) throws IOException {
        // Reads the whole file into an array sized from file.length(); an empty file gives an
        // empty array without any read. The finally block closes the stream whether or not reading
        // succeeds.
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;

        try {
            // read may return fewer bytes than asked, so the loop advances offset until the array
            // is full or read returns -1. For a 10-byte file read as 6 then 4 bytes, offset goes
            // 0, 6, 10.
            while (offset < bytes.length &&
                    (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                // Reached when the stream ends before length bytes, for example if the file shrank
                // after its length was taken.
                throw new IOException("Could not completely read file " +
                        file.getName());
            }
        } finally {
            // Close the input stream, also when the read fails
            is.close();
        }

        return bytes;
    }
}
