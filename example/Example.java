import fr.ixneria.pdfassistant.Contexte;
import fr.ixneria.pdfassistant.ILabelBean;
import fr.ixneria.pdfassistant.Impression;

/**
 * Exemple : facture XML, template XSL-FO avec un labelBean, puis gabarit (fichier en ASCII).
 * java -cp "target/classes:target/dependency/*" example/Example.java
 */
public class Example {

    /**
     * A bean that implements ILabelBean is read by the template's labelBean tags and is kept out
     * of the data XML.
     */
    public static class Titre implements ILabelBean {
        public String getLibelle() {
            return "Facture de d\u00e9monstration";
        }
    }

    public static void main(String[] args) throws Exception {
        Contexte contexte = new Contexte();
        // The key "titre" is the name that a labelBean tag in the template must use to reach this
        // bean.
        contexte.put("titre", new Titre());

        String sortie = "target/exemple.pdf";
        // The arguments are data XML, context, XSL-FO template, gabarit, base path for the dumps,
        // and output PDF path.
        new Impression().PDFAssist("example/donnees.xml", contexte, "example/modele.xsl",
                "example/gabarit.xml", "target/exemple", sortie);
        System.out.println(sortie);
    }
}
