/*
 * A marker interface with no methods; Contexte.put accepts only its implementations.
 */
package fr.ixneria.pdfassistant;

public interface IContexteBean {
}
