package fr.ixneria.pdfassistant.preprocess;

import fr.ixneria.pdfassistant.Contexte;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Cette classe permet d'ajouter les valeurs de propriété de Bean dans le flux
 * XML en cours de génération.<br/>
 * Chaque balise ixneria:labelBean est remplacée par la valeur de la propriété
 * (attribut property) du bean dont le nom (attribut name) est recherché dans
 * le contexte.
 * 
 * 
 * 
 */
class TranslatorHandler extends DefaultHandler {
	private Writer m_outputWriter = null;
	private Contexte m_contexte;

	public TranslatorHandler(OutputStream os, Contexte con) {
		setContexte(con);
		try {
			// The output is UTF-8 to match the declaration written in startDocument; falling back
			// to the platform default would make that declaration false.
			this.m_outputWriter = new OutputStreamWriter(os, "UTF8");
		} catch (UnsupportedEncodingException e) {
			this.m_outputWriter = new OutputStreamWriter(os);
		}
	}

	public void startDocument() throws SAXException {
		emit("<?xml version='1.0' encoding='UTF-8'?>");
		nl();
	}

	public void endDocument() throws SAXException {
		try {
			nl();
			m_outputWriter.flush();
		} catch (IOException e) {
			throw new SAXException("I/O error", e);
		}
	}

	/**
	 * Elements are copied back as text; the prefix test uses the qName when the parser is not
	 * namespace-aware, which is the factory default in Translator.
	 */
	public void startElement(String namespaceURI, String lName, // local name
			String qName, // qualified name
			Attributes attrs) throws SAXException {
		String eName = lName; // element name
		if ("".equals(eName))
			eName = qName; // namespaceAware = false

		// on s'arrête aux labelBean
		if (eName.equals("ixneria:labelBean")) {
			if (attrs != null) {

				// 1 on recherche le nom du bean
				String beanName = attrs.getValue("name");
				// 2 on recherche la méthode
				String property = attrs.getValue("property");
				// 3 on verifie l'existence du nom dans le contexte
				Object label = getContexte().getBean(beanName);

				if (label == null) {
					throw new SAXException("LabelBean (" + beanName
							+ ") introuvable dans le contexte");
				}
				Object property_result;
				try {
					// An empty or missing property attribute means the bean's own toString() is
					// used as the label.
					if (property != null && !property.equals("")) {
						property_result = PropertyUtils.getSimpleProperty(label, property);
					} else
						property_result = label.toString();

				} catch (IllegalAccessException e) {
					throw new SAXException("Methode du bean (" + beanName
							+ ") inaccessible", e);
				} catch (InvocationTargetException e) {
					throw new SAXException("Exception généré par une méthode du bean  ("
							+ beanName + ") .", e);
				} catch (NoSuchMethodException e) {
					throw new SAXException("Methode du bean  (" + beanName
							+ ") inexistante", e);
				}

				if (property_result == null)
					property_result = new String();

				String strOut = property_result.toString();

				if (strOut != null) {
					// The label value is escaped because it is written into the stylesheet as raw
					// text; copied attributes and character data are escaped the same way.
					emit(XMLToolBox.getXMLNormedString(strOut));
				}
			}
		} else {
			emit("<" + eName);

			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aName = attrs.getQName(i); // Attr name

					emit(" ");
					emit(aName + "=\"" + XMLToolBox.getXMLNormedString(attrs.getValue(i)) + "\"");

				}

			}
			emit(">");
		}
	}

	public void endElement(String namespaceURI, String sName, // simple name
			String qName // qualified name
	) throws SAXException {
		String eName = sName; // element name
		if ("".equals(eName))
			eName = qName; // namespaceAware = false

		// labelBean elements are empty in the output: they are replaced on start and get no
		// closing tag.
		if (eName.equals("ixneria:labelBean")) {
			// rien à faire
		} else
			emit("</" + eName + ">");
	}

	public void characters(char buf[], int offset, int len) throws SAXException {
		emit(XMLToolBox.getXMLNormedString(new String(buf, offset, len)));
	}

	private Contexte getContexte() {
		return this.m_contexte;
	}

	public void setContexte(Contexte con) {
		this.m_contexte = con;
	}

	// Wrap I/O exceptions in SAX exceptions, to
	// suit handler signature requirements
	private void emit(String s) throws SAXException {
		try {
			m_outputWriter.write(s);
			m_outputWriter.flush();
		} catch (IOException e) {
			throw new SAXException("I/O error", e);
		}
	}

	// Start a new line
	private void nl() throws SAXException {
		String lineEnd = System.getProperty("line.separator");

		try {
			this.m_outputWriter.write(lineEnd);
		} catch (IOException e) {
			throw new SAXException("I/O error", e);
		}
	}

}
