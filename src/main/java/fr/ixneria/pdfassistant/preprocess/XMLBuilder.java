package fr.ixneria.pdfassistant.preprocess;

import fr.ixneria.pdfassistant.Config;
import fr.ixneria.pdfassistant.Contexte;
import fr.ixneria.pdfassistant.IPdfAssistantBean;
import fr.ixneria.pdfassistant.PdfAssistantPreprocessingException;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.PropertyUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Cette classe est le composant assemblant un fichie
 * XML associé à un contexte.
 * 
 * 
 * 
 */
public class XMLBuilder {
	private Contexte mContexte = null;
	private DateFormat mDateFormat = null;

	/**
	 * Constructeur simple.<br/>
	 * Dans le cas d'utilisation de ce constructeur, on lui fournit qu'un {@link Contexte}.<br/>
	 * L'utilisateur préférera choisir le constructeur {@link #XMLBuilder(Contexte, DateFormat)}
	 * 
	 * @param con
	 *            Le {@link Contexte} contenant les beans qui doivent être assemblés
	 */
	public XMLBuilder(Contexte con) {
		mContexte = con;
		mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	}

	/**
	 * Le constructeur instancie le
	 * {@link DateFormat} et associe au {@link Contexte} en cours d'utilisation
	 * 
	 * @param con
	 *            Le {@link Contexte} contenant les beans qui doivent être assemblés
	 * @param df
	 *            Le format défini pour les dates.
	 */
	public XMLBuilder(Contexte con, DateFormat df) {
		mContexte = con;
		if (df != null) {
			mDateFormat = df;
		} else {
			mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE);
		}
	}

	/**
	 * Cette méthode assemble le fichier XMl final au format Document XML
	 * 
	 * @return le fichier XML d'entrée
	 * @throws PdfAssistantPreprocessingException
	 *             Exception signifiant que la l'assemblage s'est soldé par un
	 *             échec
	 */
	public Document getXMLDocument() throws PdfAssistantPreprocessingException {
		Document doc = null;
		Element root = null;
		DocumentBuilder builder = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The DOM is not namespace-aware, so names such as Config.getRoot_tag() are used as
			// plain element names.
			factory.setNamespaceAware(false);
			builder = factory.newDocumentBuilder();

			doc = builder.newDocument();
			root = doc.createElement(Config.getRoot_tag());
			doc.appendChild(root);
			// These checks run after the root element is created, but an error here discards the
			// document.
			if (mContexte == null)
				throw new PdfAssistantPreprocessingException(
						"010",
						"Le contexte est non initialisé.", new NullPointerException());
			if (mContexte.isEmpty())
				throw new PdfAssistantPreprocessingException("011",
						"Le contexte est vide.", new NullPointerException());

			Iterator it = mContexte.getIterator();

			while (it.hasNext()) {
				String contextUId = it.next().toString();

				// Context entries that are not IPdfAssistantBean make toXMLElement return null,
				// and they are skipped without any error.
				Element elt = toXMLElement(doc, mContexte.get(contextUId), null,
						contextUId);
				if (elt != null) {
					root.appendChild(elt);
				}
			}
		} catch (ParserConfigurationException pce) {
			throw new PdfAssistantPreprocessingException("012",
					"Le parseur DOM a généré une erreur", pce);
		}
		return doc;
	}

	/**
	 * Cette méthode ajoute à l'élément le noeud XML en intégrant si besoin des sous noeuds 
	 * dont le conteu est défini par la valeur associée à la propertés de l'élément 
	 * 
	 * @param elt
	 *            L'élément XML en cours d'assemblage
	 * @param doc
	 *            Le document XML en cours d'assemblage
	 * @param bean
	 *            Le bean associé à l'élément XML
	 * @throws PdfAssistantPreprocessingException
	 *             Une exception si l'assemblage du sous-élément XML est un échec
	 *             exception
	 */
	private final void addDOMAttributesEtChildren(Element elt, Document doc,
			Object bean) throws PdfAssistantPreprocessingException {
		if (!isPdfBean(bean))
			return;

		// on parcourt les propriétés du bean
		Object value = null;
		try {
			// describe() also returns the "class" property, which intelligentToString handles on
			// its own; key order follows the returned Map, so element order is not guaranteed.
			Map m = PropertyUtils.describe(bean);
			Iterator it = m.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				value = m.get(key);
				if (value == null) {
					value = new String();
				}

				if (Config.isToUppercaseMethods())
					key = key.toUpperCase();

				if (isList(value)) {
					List values = (List) value;
					Element e0 = doc.createElement(key);
					for (Iterator it0 = values.iterator(); it0.hasNext();) {
						// List items get their element name from their class name and no
						// contextUId; items that are not beans are dropped.
						Element e1 = toXMLElement(doc, it0.next(), null, null);
						if (e1 != null)
							e0.appendChild(e1);
					}
					elt.appendChild(e0);
				} else if (isPdfBean(value)) {
					Element e1 = toXMLElement(doc, value, key, null);
					elt.appendChild(e1);

				} else {
					if (Config.isUseAttributs()) {
						// A null value was already replaced by "", so it becomes an empty
						// attribute or text node instead of being left out.
						elt.setAttribute(key, intelligentToString(key, value));
					} else {
						Element e2 = doc.createElement(key);
						Text text = doc.createTextNode(key);
						text.setNodeValue(intelligentToString(key, value));
						e2.appendChild(text);
						elt.appendChild(e2);
					}
				}
			}
		} catch (IllegalAccessException e) {
			Config.logErreur("Methode du bean inaccessible", e);
			throw new PdfAssistantPreprocessingException("013",
					"Methode du bean inaccessible", e);
		} catch (InvocationTargetException e) {
			Config.logErreur("Exception généré par une méthode du bean.", e);
			throw new PdfAssistantPreprocessingException("014",
					"Exception généré par une méthode du bean.", e);
		} catch (NoSuchMethodException e) {
			Config.logErreur("Methode du bean inexsitante", e);
			throw new PdfAssistantPreprocessingException("015",
					"Methode du bean inexsitante", e);
		}
	}

	/**
	 * Cette méthode créé un élément XML à partir d'un Bean.<br/>
	 * Si le bean est un {@link IPdfAssistantBean} alors la méthode crée
	 * l'élément et ajoute les sous éléments nécessaires, sinon elle retourne null.
	 * 
	 * @param doc
	 *            Le document XML d'entrée
	 * @param bean
	 *            Le bean pour lequel est construit l'élément XMl
	 * @param usedNode
	 *            le nom de l'élément, ou null pour le déduire du bean
	 * @param ctxUID
	 *            l'identifiant du bean dans le contexte, ou null
	 * @return L'élément XML conforme au bean
	 * @throws PdfAssistantPreprocessingException
	 *             une exception signilfiant que la construction de l'élément a
	 *             généré une erreur
	 */
	private final Element toXMLElement(Document doc, Object bean, String usedNode,
			String ctxUID) throws PdfAssistantPreprocessingException {
		Element elt = null;
		String elt_name = null;
		if (bean == null)
			return elt;

		if (!isPdfBean(bean)) {
			return elt;
		}

		if (usedNode == null) {
			// The name is taken from toString(), so it is only the class name when toString() is
			// the default Object form "pkg.Class@hash"; for "a.b.Client@1f" this gives "Client".
			// An overridden toString() is used as it is.
			elt_name = pruneBeanClassName(bean.toString());
			if (Config.isToUppercaseBeanName()) {
				elt_name = elt_name.toUpperCase();
			}
		} else {
			elt_name = usedNode;
		}
		elt = doc.createElement(elt_name);
		if (ctxUID != null)
			elt.setAttribute("contextUId", ctxUID);

		addDOMAttributesEtChildren(elt, doc, bean);
		return elt;
	}

	/**
	 * Cette méthode contrôle que le bean en cours de traitement soit du type
	 * {@link List}
	 * 
	 * @param value
	 *            le bean en cours de traitement
	 * @return true si le bean est du type {@link List}, false sinon
	 */
	private final boolean isList(Object value) {
		if (value instanceof List)
			return true;
		else
			return false;
	}

	/**
	 * Cette méthode contrôle que le bean en cours de traitement implemente
	 * l'interface {@link IPdfAssistantBean}
	 * 
	 * @param value
	 *            le bean en cours de traitement
	 * @return true si le bean implemente {@link IPdfAssistantBean}, false sinon
	 */
	private final boolean isPdfBean(Object value) {
		if (value instanceof IPdfAssistantBean)
			return true;
		else
			return false;
	}

	/**
	 * Cette méthode permet de supprimer le nom d'un paquetage et la référence
	 * d'instanciation du nom de l'objet d'entrée.
	 * 
	 * @param className
	 *            Le nom de la classe
	 * @return le nom de la classe du bean
	 */
	private final String pruneBeanClassName(String className) {
		String res = null;
		if (className == null) {
			// on retourne un nom pour eviter
			// toute NullPointerException
			res = "null";
		} else {
			// The test is > 0, not >= 0, so a string that starts with '@' is kept unchanged.
			if (className.indexOf("@") > 0) {
				String tmp = className.substring(0, className.indexOf("@"));
				res = tmp.substring(tmp.lastIndexOf(".") + 1, tmp.length());
			} else
				res = className;
		}
		return res;
	}

	/**
	 * Cette méthode retourne la chaine de caractère associclé à la propriété de
	 * l'object valueyy
	 * 
	 * @param key
	 *            le nom de la propriété
	 * @param value
	 *            l'objet valeur de la propriété
	 * @return la chaine de caractère associé à la propriété de valueyy
	 */
	private final String intelligentToString(String key, Object value) {
		// pour la classe (clé en majuscules ou non), on retire le préfixe "class "
		if ("class".equalsIgnoreCase(key))
			return value.toString().substring(6);
		else if (value instanceof java.util.Date) {
			// Dates are formatted as dd/MM/yyyy by default, or with the given DateFormat;
			// SimpleDateFormat is not thread-safe, so a builder instance should not be shared
			// between threads.
			return mDateFormat.format((Date) value);
		}
		return value.toString();
	}
}
