package fr.ixneria.pdfassistant;

/**
 * Bean de test imbriqué dans {@link Client}.
 */
public class Adresse implements IPdfAssistantBean {
    private String ville;

    public Adresse(String ville) {
        this.ville = ville;
    }

    /**
     * The getter name becomes the VILLE element, or the ville attribute when useAttributs is on.
     */
    public String getVille() {
        return ville;
    }
}
