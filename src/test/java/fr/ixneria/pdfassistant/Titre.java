package fr.ixneria.pdfassistant;

/**
 * Bean de libellé de test, lu par les balises ixneria:labelBean.
 */
public class Titre implements ILabelBean {
    private String libelle;

    public Titre(String libelle) {
        this.libelle = libelle;
    }

    public String getLibelle() {
        return libelle;
    }

    /**
     * This text is what a labelBean tag without property inserts, for example "Titre R&D
     * <Relevé>".
     */
    public String toString() {
        return "Titre " + libelle;
    }
}
