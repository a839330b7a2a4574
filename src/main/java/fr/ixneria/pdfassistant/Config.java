/*
 * Loads settings once, when the class is first used, from pdfassistant.properties at the
 * class-path root into static flags that the rest of the program reads through static getters. It
 * also holds shared helpers: a lazily created log4j logger with info, warning and error shortcuts,
 * a copy from an input stream to a file, and builders for the XML, FO and PDF dump file names. All
 * state is static, and the private constructor means no instance is ever made.
 */
package fr.ixneria.pdfassistant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Config {
    //le fichier de configuration doit être à la racine du class path
    public static final String PROPERTY_FILE_NAME = "/pdfassistant.properties";

    public static final String BEAN_NAME = "name";
    public static final String BEAN_PROPERTY = "property";
    public static final String IXNERIA_BEAN = "ixneria:labelBean";

    protected static boolean toUppercaseMethods = true; // le nom des méthodes est en majuscules.
    protected static boolean toUppercaseBeanName = false;
    protected static boolean useAttributs = false;

    //encodage de la sortie XML vers le moteur XSL
    public static final String XML_ENCODING = "ISO-8859-1";

    /**
     * Stays null until getLogger first runs, which creates the logger once and reuses it; every
     * logging helper goes through getLogger.
     */
    protected static Logger mLog = null;

    /**
     * No property in the static block sets this flag, so getDeleteTmpFile always returns true.
     */
    private static boolean deleteTmpFile = true; // Supprimer les fichiers temporaires créés dans /tmp.

    protected static boolean dump_XML = false;  // génère le fichier XML en début de traitement
    protected static boolean dump_FO = false;  // génère le fichier FO en milieu de traitement
    protected static boolean dump_PDF = false; // génère le fichier PDF en fin de traitement

    protected static String root_tag = "PdfAssistant"; //racine du document XML

    static {
        // The field initializers above run before this block because they come first in the
        // source, so the values read here override those defaults.
        Properties lProps = null;
        InputStream stream = null;

        try {
            // A missing file gives a null stream and the defaults stay.
            stream = Config.class.getResourceAsStream(PROPERTY_FILE_NAME);

            if (stream != null) {
                lProps = new Properties();
                // If load throws, lProps is reset to null below and every flag keeps its default,
                // even one a partial load had already read.
                lProps.load(stream);
            }
        } catch (Exception e) {
            lProps = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable e) {
                }
            }
        }

        if (lProps != null) {
            // Only the exact lowercase string true enables a flag: writing toUppercaseMethods=TRUE
            // or yes turns this default-on flag off.
            toUppercaseMethods = lProps.getProperty("toUppercaseMethods", "true").equals("true");
            toUppercaseBeanName = lProps.getProperty("toUppercaseBeanName", "false").equals("true");
            useAttributs = lProps.getProperty("useAttributs", "false").equals("true");

            dump_XML = lProps.getProperty("dump_XML", "false").equals("true");
            dump_FO = lProps.getProperty("dump_FO", "false").equals("true");
            dump_PDF = lProps.getProperty("dump_PDF", "false").equals("true");

            root_tag = lProps.getProperty("root_tag", "PdfAssistant");
        }
    }

    private Config() {
    }

    public static boolean getDeleteTmpFile() {
        return deleteTmpFile;
    }

    public static void logInfo(String message) {
        getLogger().info(message);
    }

    public static void logWarn(String message) {
        getLogger().warn(message);
    }

    public static void logErreur(String message, Throwable t) {
        getLogger().error(message, t);
    }

    public static Logger getLogger() {
        if (mLog == null) {
            mLog = Logger.getLogger(Config.class);
        }

        return mLog;
    }

    //Dump un inputStream dans un fichier
    public static final void dumpStreamToFile(String fileName, InputStream is) {
        // Failures are logged, not thrown, so a caller such as Impression cannot tell that a write
        // failed. Only the output file is closed here; the input stream is left to the caller.
        BufferedOutputStream bos = null;

        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            // A fixed-size chunk: available() may be 0 for a stream that still holds data.
            byte[] chunk = new byte[4096];
            // Starts at the chunk size so the loop body runs at least once. A 10000-byte stream is
            // then written as 4096, 4096 and 1808 bytes, and a read of -1 ends the loop.
            int bytesRead = chunk.length;
            bos = new BufferedOutputStream(
                    new FileOutputStream(fileName));

            while (bytesRead > -1) {
                bytesRead = bis.read(chunk, 0, chunk.length);
                // Skips the write on the final -1 read, which carries no bytes.
                if (bytesRead > -1) {
                    bos.write(chunk, 0, bytesRead);
                }
            }
        } catch (FileNotFoundException ex2) {
            logErreur("Impossible d'ecrire dans le fichier " +
                    fileName, ex2);
        } catch (IOException ex3) {
            logErreur("Erreur d'ecriture dans le fichier " +
                    fileName, ex3);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ex) {
                logErreur("Impossible de fermer le fichier " +
                        fileName, ex);
            }
        }
    }

    // Nom du fichier FO de dump, construit à partir du nom de base fourni
    public static final String getTempFOFileName(String basename) {
        // For basename report this gives report.fo; a null basename makes the StringBuffer
        // constructor throw NullPointerException.
        StringBuffer buf = new StringBuffer(basename);
        buf.append(".fo");
        return buf.toString();

    }

    public static final String getTempPDFFileName(String basename) {
        // Impression writes the preprocessing output to this name when dump_PDF is set.
        StringBuffer buf = new StringBuffer(basename);
        buf.append(".pdf");
        return buf.toString();
    }

    public static final String getTempXMLFileName(String basename) {
        // Impression writes the XML dump to this name when dump_XML is set.
        StringBuffer buf = new StringBuffer(basename);
        buf.append(".xml");
        return buf.toString();
    }

    public static boolean isToUppercaseMethods() {
        return toUppercaseMethods;
    }

    /**
     * The only setter; because the flag is static, the change is seen by every later reader in the
     * JVM.
     */
    public static void setToUppercaseMethods(boolean toUppercaseMethods) {
        Config.toUppercaseMethods = toUppercaseMethods;
    }

    public static boolean isDump_FO() {
        return dump_FO;
    }

    public static boolean isDump_PDF() {
        return dump_PDF;
    }

    public static boolean isDump_XML() {
        return dump_XML;
    }

    public static String getRoot_tag() {
        return root_tag;
    }

    public static boolean isToUppercaseBeanName() {
        return toUppercaseBeanName;
    }

    public static boolean isUseAttributs() {
        return useAttributs;
    }
}
