/*
 * A class with no members, storable in a Contexte through IPdfAssistantBean.
 */
package fr.ixneria.pdfassistant;

public class CNAMBean implements IPdfAssistantBean {
}
