package fr.ixneria.pdfassistant.preprocess;

import fr.ixneria.pdfassistant.Config;
import fr.ixneria.pdfassistant.Contexte;
import fr.ixneria.pdfassistant.PdfAssistantPreprocessingException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.logger.NullLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.messaging.MessageHandler;
import org.w3c.dom.Document;

/**
 * Cette classe permet d'effectuer la transformation d'une source XML en fichier
 * PDF.<br>
 * Pour se faire la classe utlise la classe {@link Translator} pour ajouter les
 * éléments de texte au fichier XSL.<br/>
 * Ensuite il contrôle le passage d'une source XML en FO, puis du FO en fichier
 * PDF grâce à la classe {@link Driver} de FOP.<br/>
 * 
 * 
 */
public class Preprocess {
	/**
	 * Cette méthode permet de lancer la conversion d'une source FO vers
	 * un flux de sortie de type pdf.
	 * 
	 * @param src
	 *            la source FO d'entrée
	 * @param os
	 *            Le flux de sortie (OutputStream) de type PDF
	 * @throws PdfAssistantPreprocessingException
	 *             une exception avec rapport si la tranformation est impossible
	 * @throws IOException
	 *             Une exception si la fermeture du flux est impossible
	 */
	private void convertFO2PDFSource(Source src, OutputStream os)
			throws PdfAssistantPreprocessingException, IOException {
		// The buffered wrapper is closed in the finally block, which also closes the caller's
		// stream, so makePDFSources reads its ByteArrayOutputStream only after this returns.
		OutputStream out = null;
		try {
			Driver driver = new Driver();
			driver.setLogger(new NullLogger());
			// The NullLogger calls silence the driver, the renderer and the global MessageHandler.
			driver.setRenderer(Driver.RENDER_PDF); // rendu PDF
			driver.getRenderer().setLogger(new NullLogger());

			MessageHandler.setScreenLogger(new NullLogger());
			out = new BufferedOutputStream(os);
			driver.setOutputStream(out);

			TransformerFactory factory = TransformerFactory.newInstance();
			// With no stylesheet this transformer only copies its input, so the FO it parses goes
			// as SAX events straight to FOP's content handler.
			Transformer transformer = factory.newTransformer(); // identity
																// transformer

			// Resulting SAX events (the generated FO) must be piped through to
			// FOP
			Result res = new SAXResult(driver.getContentHandler());

			// These output properties have no effect on a SAXResult, because no bytes are
			// serialized here.
			Map outputProperties = new HashMap();
			outputProperties.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
			outputProperties.put(OutputKeys.ENCODING, "ISO-8859-1");

			for (Iterator iter = outputProperties.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry mapEntry = (Map.Entry) iter.next();
				String key = (String) mapEntry.getKey();
				String prop = (String) mapEntry.getValue();
				transformer.setOutputProperty(key, prop);
			}

			Config.logInfo("Preprocess.convertFO2PDFSource---START-FOP------");

			// Start XSLT transformation and FOP processing
			transformer.transform(src, res);

			Config.logInfo("Preprocess.convertFO2PDFSource---END---FOP------");

		} catch (TransformerException tEx) {
			// Only TransformerException is mapped to code "007"; an IOException from close() in
			// the finally block reaches the caller unchanged.
			Config.logErreur("Impossible de transformer le fichier PDF.", tEx);
			throw new PdfAssistantPreprocessingException("007",
					"Impossible de transformer le fichier PDF.", tEx);
		} finally {
			if (out != null)
				out.close();
		}
	}

	/**
	 * Permet d'obtenir la source XSL traduite à partir d'un fichier XSL
	 * 
	 * @param xsl
	 *            Le fichier XSL contenant les balises de libellés du contexte
	 * @param con
	 *            le contexte applicatif en cours
	 * @return le flux XSL de transformation
	 * @throws PdfAssistantPreprocessingException
	 *             en cas de problème lor du parsing SAX
	 */
	private Source getTranslation(File xsl, Contexte con)
			throws PdfAssistantPreprocessingException {
		Translator translator;
		ByteData bd = null;
		InputStream in = getFileInputStream(xsl);
		translator = new Translator(con);
		// The whole stylesheet is read into memory with its labelBean tags replaced by context
		// values, and the result is parsed later as a new XSL source.
		try {
			bd = translator.translate(in);
		} finally {
			// le fichier est fermé, même si translate() échoue
			try {
				in.close();
			} catch (IOException e) {
				throw new PdfAssistantPreprocessingException("001",
						"Erreur de lecture dans le fichier " + xsl.getName(), e);
			}
		}
		return new StreamSource(bd.getInputStream());
	}

	/**
	 * Permet d'obtenir un flux de lecture sur un fichier
	 * 
	 * @param f
	 *            Le fichier
	 * @return un {@link FileInputStream} si le fichier est localisé
	 * @throws PdfAssistantPreprocessingException
	 *             en cas de problème de localisation du fichier
	 */
	private InputStream getFileInputStream(File f)
			throws PdfAssistantPreprocessingException {
		InputStream in = null;
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Config.logErreur("Impossible de lire le fichier.", e);
			throw new PdfAssistantPreprocessingException("018",
					"Impossible de lire le fichier.", e);
		}
		return in;
	}

	/**
	 * Cette méthode permet de lancer la conversion d'une source XML en FO avec
	 * le XSL fourni
	 * 
	 * @param src
	 *            La source XML
	 * @param xsl
	 *            le fichier XSL incluant la mise en page du PDF final
	 * @param bos
	 *            un flux de sortie de la méthode, recevant le document FO
	 *            assemblé. Il est fermé en fin de traitement.
	 * @throws IOException
	 *             en cas d'erreur lors de la fermeture du flux de sortie
	 * @throws TransformerException
	 *             en cas d'erreur lors du parsing des flux XML & XSL
	 */
	private void convertXML2FOSource(Source src, Source xsl, OutputStream bos)
			throws IOException, TransformerException {
		try {

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer newTransformer = tf.newTransformer(xsl);

			newTransformer
					.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");

			// Start the transformation
			newTransformer.transform(src, new StreamResult(bos));
		} finally {

			// Closing here is harmless for ByteArrayOutputStream, and its toByteArray() still
			// works after close.
			bos.close();
		}
	}

	/**
	 * Cette méthode permet d'effectuer le passage d'une source XML incluant un
	 * Dictionnaty à un document PDF
	 * 
	 * @param xml
	 *            le document XML source
	 * @param xsl
	 *            le fichier XSL cible de la transformation
	 * @param fname
	 *            le nom utilisé pour le fichier FO de trace
	 * @param con
	 *            le contexte applicatif
	 * @return un tableau de byte contenante Fichier PDF final
	 * @throws PdfAssistantPreprocessingException
	 *             en cas d'erreur lors de l'application du XSL ou de la
	 *             génération du PDF
	 */
	public byte[] makePDFSources(Document xml, File xsl, String fname, Contexte con)
			throws PdfAssistantPreprocessingException {
		Source src_fo = null;
		Source src_xslfo = null;

		Config.logInfo("Preprocess.makePDFSources - debut");

		// 1- ajout de la traduction

		ByteArrayOutputStream bos = null;
		try {

			// 1 - on applique une premiere presentation XSL 
			src_xslfo = getTranslation(xsl, con);

			Config.logInfo("Preprocess.makePDFSources - traduction OK");

			// 2- on cree le FO

			bos = new ByteArrayOutputStream();
			// The translated stylesheet is applied to the DOM built by XMLBuilder, producing FO
			// text encoded as ISO-8859-1.
			convertXML2FOSource(new DOMSource(xml), src_xslfo, bos);

			ByteArrayInputStream bais_FO = new ByteArrayInputStream(bos
					.toByteArray());

			// The dump reads the stream to its end, so reset() then moves it back to offset 0
			// (mark defaults to 0) so FOP reads the FO from the start.
			if (Config.isDump_FO())
			{
				Config.dumpStreamToFile(Config.getTempFOFileName(fname),
										bais_FO);
				Config.logInfo("Preprocess.makePDFSources - création FO OK");
			}
			bais_FO.reset();

			src_fo = new StreamSource(bais_FO);

			// 3- on cree le PDF
			bos = new ByteArrayOutputStream();
			convertFO2PDFSource(src_fo, bos);

			Config.logInfo("Preprocess.makePDFSources - création PDF OK");
		} catch (IOException ioEx) {
			Config.logErreur("Impossible de fermer le fichier de sortie", ioEx);
			throw new PdfAssistantPreprocessingException("006",
					"Impossible de fermer le fichier de sortie", ioEx);
		} catch (TransformerException tEx) {
			Config.logErreur("Impossible de transformer le fichier XSL.", tEx);
			throw new PdfAssistantPreprocessingException("007",
					"Impossible de transformer le fichier XSL.", tEx);
		} catch (Exception cEx) {
			Config.logErreur("Impossible de transformer le fichier XSL.", cEx);
			throw new PdfAssistantPreprocessingException("007",
					"Impossible de transformer le fichier XSL.", cEx);
		}

		Config.logInfo("Preprocess.makePDFSources - end");
		return bos.toByteArray();
	}

	/**
	 * Cette méthode permet d'effectuer le passage d'une source XML incluant un
	 * Dictionnaty au résultat de l'application du XSL
	 * 
	 * @param xml
	 *            le document XML source
	 * @param xsl
	 *            le fichier XSL cible de la transformation
	 * @param fname
	 *            le nom du fichier de destination
	 * @param con
	 *            le contexte applicatif
	 * @return un tableau de byte contenant le résultat de la transformation
	 * @throws PdfAssistantPreprocessingException
	 *             en cas d'erreur lors de l'application du XSL
	 */
	public byte[] makeOutput(Document xml, File xsl, String fname, Contexte con)
			throws PdfAssistantPreprocessingException {
		// This is the same pipeline as makePDFSources but stops after the XSL step and returns the
		// transformed text with no FOP rendering; fname is not used.
		Source src_xslfo = null;

		Config.logInfo("Preprocess.makeOutput - debut");

		// 1- ajout de la traduction

		ByteArrayOutputStream bos = null;
		try {

			// 1 - on applique une premiere presentation XSL 
			src_xslfo = getTranslation(xsl, con);

			Config.logInfo("Preprocess.makeOutput - traduction OK");

			// 2- on cree le FO

			bos = new ByteArrayOutputStream();
			convertXML2FOSource(new DOMSource(xml), src_xslfo, bos);

			Config.logInfo("Preprocess.makeOutput - création output OK");
		} catch (IOException ioEx) {
			Config.logErreur("Impossible de fermer le fichier de sortie", ioEx);
			throw new PdfAssistantPreprocessingException("006",
					"Impossible de fermer le fichier de sortie", ioEx);
		} catch (TransformerException tEx) {
			Config.logErreur("Impossible de transformer le fichier XSL.", tEx);
			throw new PdfAssistantPreprocessingException("007",
					"Impossible de transformer le fichier XSL.", tEx);
		} catch (Exception cEx) {
			Config.logErreur("Impossible de transformer le fichier XSL.", cEx);
			throw new PdfAssistantPreprocessingException("007",
					"Impossible de transformer le fichier XSL.", cEx);
		}

		Config.logInfo("Preprocess.makeOutput - end");
		return bos.toByteArray();
	}
}
