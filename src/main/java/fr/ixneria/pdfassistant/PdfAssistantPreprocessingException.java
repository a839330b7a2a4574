/*
 * A checked exception that Impression's parsing steps throw with codes 012, 016, 017 and 018.
 */
package fr.ixneria.pdfassistant;

public class PdfAssistantPreprocessingException extends PdfAssistantException {
    public PdfAssistantPreprocessingException(String errorCode, String message,
            Throwable cause) {
        super(errorCode, message, cause);
    }
}
