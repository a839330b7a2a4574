package fr.ixneria.pdfassistant.preprocess;

import fr.ixneria.pdfassistant.Config;
import fr.ixneria.pdfassistant.Contexte;
import fr.ixneria.pdfassistant.PdfAssistantPreprocessingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Cette classe permet de régler les derniers détails du
 * parsage de XML source en autorisant la mise en forme de tag. <br>
 * Ce composant est la mise en œuvre de l'implémentation SAX {@link SAXParser}
 * et de la classe {@link TranslatorHandler}.
 * 
 * 
 */
class Translator {
	/**
	 * A Translator can be reused because translate() empties this buffer before parsing, and the
	 * handler's writer keeps writing into it.
	 */
	private ByteArrayOutputStream m_os = null;
	private TranslatorHandler m_handler = null;
	private SAXParser m_saxParser = null;

	public Translator(Contexte con) {
		try {
			m_os = new ByteArrayOutputStream();
			m_handler = new TranslatorHandler(m_os, con);
			// If parser creation fails, the error is only logged and m_saxParser stays null, so
			// translate() then fails with a NullPointerException.
			m_saxParser = SAXParserFactory.newInstance().newSAXParser();
		} catch (ParserConfigurationException e) {
			Config.logErreur("Erreur de configuration du parseur dans le Translator", e);
		} catch (SAXException e) {
			Config.logErreur("Erreur SAX dans le Translator", e);
		}
	}

	public ByteData translate(InputStream in) throws PdfAssistantPreprocessingException {
		try {
			// le tampon est vidé à chaque appel : rien d'un appel précédent, même en échec, ne passe
			m_os.reset();
			m_saxParser.parse(in, m_handler);
		} catch (IOException iEx) {
			Config.logErreur("Erreur d'IO sur le fichier XML d'entrée", iEx);
			throw new PdfAssistantPreprocessingException("002",
					"Erreur d'IO sur le fichier XML d'entrée", iEx);
		} catch (SAXException e) {
			Config.logErreur("Erreur de parsing du flux XSL", e);
			throw new PdfAssistantPreprocessingException("003",
					"Erreur de parsing du flux XML", e);
		}
		ByteData res = new ByteData();
		res.setData(m_os.toByteArray());
		return res;
	}
}
