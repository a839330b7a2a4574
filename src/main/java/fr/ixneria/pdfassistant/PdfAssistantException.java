/*
 * Abstract base for both pipeline exceptions; the message reads code, space, colon, space, text,
 * such as 016 : Fichier pas trouvé.
 */
package fr.ixneria.pdfassistant;

abstract class PdfAssistantException extends Exception {
    public PdfAssistantException(String errorCode, String message,
            Throwable cause) {
        super(errorCode + " : " + message);
    }

    public PdfAssistantException() {
        super("Erreur fonctionnelle");
    }
}
