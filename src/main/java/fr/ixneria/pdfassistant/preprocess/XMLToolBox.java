package fr.ixneria.pdfassistant.preprocess;

/**
 * Cette classe permet de normaliser toute string en format XML correct, pour
 * compatible avec le parser associé au fichier XSL
 * 
 * 
 */
class XMLToolBox {

	public XMLToolBox() {
	}

	/**
	 * Cette méthode permet de normaliser une chaine de caractère pour la rendre
	 * compatible XML selon le tableau suivant :<br>
	 * < ---> &lt;<br/>
	 * > ---> &gt;<br/>
	 * & ---> &amp;<br/>
	 * " ---> &quot;<br/>
	 * ' ---> &apos;<br/>
	 * 
	 * @param _value
	 *            la valeur commune à normaliser en format XML
	 * @return la chaine de caractère normalisée.
	 */
	public static String getXMLNormedString(final String _value) {

		// Throws NullPointerException on null; callers pass a non-null string.
		StringBuffer value = new StringBuffer(_value);

		// & must be escaped first, otherwise the '&' in the entities added below would be escaped
		// again. The i++ in the loop moves past the inserted entity so it is not scanned again.
		for (int i = -1; (i = value.toString().indexOf("&", i + 1)) != -1; i++)
			value.replace(i, i + 1, "&amp;");

		for (int i = -1; (i = value.toString().indexOf("<", i + 1)) != -1; i++)
			value.replace(i, i + 1, "&lt;");

		for (int i = -1; (i = value.toString().indexOf(">", i + 1)) != -1; i++)
			value.replace(i, i + 1, "&gt;");

		for (int i = -1; (i = value.toString().indexOf("\"", i + 1)) != -1; i++)
			value.replace(i, i + 1, "&quot;");

		for (int i = -1; (i = value.toString().indexOf("'", i + 1)) != -1; i++)
			value.replace(i, i + 1, "&apos;");

		return value.toString();
	}
}
