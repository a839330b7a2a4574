/*
 * A marker interface extending IContexteBean, so its implementations can go into a Contexte.
 */
package fr.ixneria.pdfassistant;

public interface IPdfAssistantBean extends IContexteBean {
}
