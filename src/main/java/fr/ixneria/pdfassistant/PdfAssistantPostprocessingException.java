/*
 * A checked exception for postprocessing failures, built from an error code, message and cause.
 */
package fr.ixneria.pdfassistant;

public class PdfAssistantPostprocessingException extends PdfAssistantException {
    public PdfAssistantPostprocessingException(String errorCode, String message,
            Throwable cause) {
        super(errorCode, message, cause);
    }
}
