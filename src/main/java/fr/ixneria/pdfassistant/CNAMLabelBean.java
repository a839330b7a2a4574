/*
 * A class with no members, storable in a Contexte through ILabelBean.
 */
package fr.ixneria.pdfassistant;

public class CNAMLabelBean implements ILabelBean {
}
