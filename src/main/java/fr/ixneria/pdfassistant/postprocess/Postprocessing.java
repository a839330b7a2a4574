/*
 * Stamps overlays described by an XML template onto every page of a PDF, and separately fills and
 * flattens AcroForm fields from a map. The template is parsed into a DOM, and XPath keeps the
 * element children of /root/first-page and /root/all-pages in two shared node lists. A reader and
 * writer pass then copies each source page and dispatches each template element to a drawing
 * helper: page counts, page numbers, lines, images, centred text and composite labels. Watermarks
 * are set on the output document before the pages they cover are opened. The result goes to an
 * output file (constructors) or is returned as bytes (doPostprocessing).
 */
package fr.ixneria.pdfassistant.postprocess;

import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Watermark;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import fr.ixneria.pdfassistant.Config;
import fr.ixneria.pdfassistant.PdfAssistantPostprocessingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Post-traitement d'un fichier PDF via un XML de gabarit
 *
 */

public class Postprocessing {

    /**
     * pdfInFile is the source path used when no byte stream is given; pdfOutFile is where the
     * constructors write the result.
     */
    String pdfInFile, pdfOutFile, xmlFile;
    /**
     * Total page count of the source PDF, set by readPdf/doReadPdf before any page is processed,
     * so page-count elements and labels show this value.
     */
    private int numberOfPages;
    private File tmpFile;
    /**
     * Element children of /root/first-page and /root/all-pages, filled once per run and read by
     * the prepare and process methods; both must be set before readPdf or doReadPdf runs.
     */
    NodeList premierePage, toutesPages;
    Document docXml;
    /**
     * Source PDF bytes; when non-null they take priority over pdfInFile as the input of readPdf
     * and doReadPdf.
     */
    byte[] stream;
    /**
     * When stream is null, pdfInFile is read only if this flag is set.
     */
    boolean useTmpFile = true;


 /**
  * Constructeur "vide"
  */
    public Postprocessing(){
    }


 /**
  * Remplit les champs du formulaire PDF avec les valeurs de la map et écrit le résultat dans un fichier
  */
     public void doFieldsProcessing(Map  map, String input, String output) throws PdfAssistantPostprocessingException {
         Config.logInfo("Début du postprocessing : doFieldsProcessing [file]");
         // Builds the flattened PDF in memory first, then writes it to the output path, so a
         // failure in filling leaves no partial output file.
         byte[] buffer=doFieldsProcessing(map,input);
         Config.dumpStreamToFile(output, new ByteArrayInputStream(buffer));
     }


     public byte[] doFieldsProcessing(Map  map, String input) throws PdfAssistantPostprocessingException {
            Config.logInfo("Début du postprocessing : doFieldsProcessing [flux]");
            // The stamper writes into this buffer; its bytes are complete only after stamp.close()
            // below.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                PdfReader reader = new PdfReader(input);
                PdfStamper stamp = new PdfStamper(reader, baos);
                AcroFields form = stamp.getAcroFields();
                // Remplissage des champs à partir de la map
                Set set= map.entrySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                     //traitement de l'instance courante
                     Map.Entry me = (Map.Entry)it.next();
                     // Key and value are cast to String, so a non-String entry raises
                     // ClassCastException, which the catch below reports as code 055.
                     form.setField((String)me.getKey(), (String)me.getValue());
                     Config.logInfo("Processed : "+me.getKey()+" : "+me.getValue());
                }
                // Flattening turns the filled fields into static page content, so the output has
                // no editable fields left.
                stamp.setFormFlattening(true);
                // Closing the stamper writes the finished PDF into baos; reading the buffer before
                // this would give an incomplete document.
                stamp.close();

            } catch (Exception e) {
                  Config.logErreur("Erreur dans la lecture du flux en entrée.", e);
                  // Every failure (unreadable input, unknown field handling, cast errors) is
                  // wrapped under the single code 055.
                  throw new PdfAssistantPostprocessingException("055","Erreur dans le traitement du flux en entrée",e);
            }
            return baos.toByteArray();
     }


 /**
  * Le post-traitement sur 1 gabarit XML d'un flux PDF, renvoie le flux PDF résultant
  *
  * @param pdf
  * @param xml
  * @throws PdfAssistantPostprocessingException
  */
     public byte[] doPostprocessing(byte[] pdf, String xml) throws PdfAssistantPostprocessingException {
         // Input comes from memory here; pdfInFile stays null, so doReadPdf reads these bytes and
         // no input file is ever deleted by this path.
         this.stream=pdf;

         Config.logInfo("Début du postprocessing :doPostprocessing [1]");

         try {
            // Any parse or XPath failure in this block is reported as code 051 with the template
            // path in the log.
            docXml = readXML(xml);
            Element racine = (Element)docXml.getChildNodes().item(0);

            // on isole la section concernant la première page.
            premierePage=XPathAPI.selectNodeList(docXml,"/root/first-page/*");
            toutesPages=XPathAPI.selectNodeList(docXml,"/root/all-pages/*");

            } catch (Exception e) {
                PdfAssistantPostprocessingException pape = new PdfAssistantPostprocessingException("051","Erreur lecture gabarit",e);
                Config.logErreur("Impossible de lire le gabarit " + xml, e);
                throw pape;
            }
            // A template is accepted when at least one of the two sections has elements; e.g. only
            // all-pages present means page 1 is treated like every other page.
            if ((premierePage.getLength()<=0) && (toutesPages.getLength()<=0)){
                PdfAssistantPostprocessingException pape = new PdfAssistantPostprocessingException("052","Manque au moins first-page ou all-pages dans le gabarit",new Exception("XML Syntax"));
                Config.logErreur("Manque au moins first-page ou all-pages dans le gabarit"+xml, pape);
                throw pape;
            }

            // The rendered PDF is returned as bytes; nothing is written to disk.
            return doReadPdf();
     }




  /**
   * Le post-traitement sur 1 gabarit XML avec PDF de sortie (purement optionnel)
   * et un flux PDF
   *
   * @param pdf
   * @param out
   * @param xml
   * @throws PdfAssistantPostprocessingException
   */
    public Postprocessing(byte[] pdf, String out, String xml) throws PdfAssistantPostprocessingException {
        // Byte input with file output: stream is set, so readPdf ignores pdfInFile and
        // deleteTmpFile has nothing to remove.
        this.stream=pdf;
        this.pdfOutFile=out;

        Config.logInfo("Début du postprocessing :doPostprocessing [2]");

        try {
           docXml = readXML(xml);
           Element racine = (Element)docXml.getChildNodes().item(0);

           // on isole la section concernant la première page.
           premierePage=XPathAPI.selectNodeList(docXml,"/root/first-page/*");
           toutesPages=XPathAPI.selectNodeList(docXml,"/root/all-pages/*");

           } catch (Exception e) {
               PdfAssistantPostprocessingException pape = new PdfAssistantPostprocessingException("051","Erreur lecture gabarit",e);
               Config.logErreur("Impossible de lire le gabarit " + xml, e);
               throw pape;
           }
           if ((premierePage.getLength()<=0) && (toutesPages.getLength()<=0)){
               PdfAssistantPostprocessingException pape = new PdfAssistantPostprocessingException("052","Manque au moins first-page ou all-pages dans le gabarit",new Exception("XML Syntax"));
               Config.logErreur("Manque au moins first-page ou all-pages dans le gabarit"+xml, pape);
               throw pape;
           }

           // Writes the result to pdfOutFile; the whole job runs inside the constructor, so
           // building the object is the call.
           readPdf();
           deleteTmpFile();
    }



 /**
  * Le post-traitement sur 1 gabarit XML avec PDF de sortie (purement optionnel)
  *
  * @param in
  * @param out
  * @param xml
  * @throws PdfAssistantPostprocessingException
  */
    public Postprocessing(String in, String out, String xml) throws PdfAssistantPostprocessingException {
        // File input and output: pdfInFile is read by readPdf because stream stays null.
        this.pdfInFile=in;
        this.pdfOutFile=out;

        Config.logInfo("Début du postprocessing :doPostprocessing [3]");

        try {
          docXml = readXML(xml);
          Element racine = (Element)docXml.getChildNodes().item(0);

          // on isole la section concernant la première page.
          premierePage=XPathAPI.selectNodeList(docXml,"/root/first-page/*");
          toutesPages=XPathAPI.selectNodeList(docXml,"/root/all-pages/*");

          } catch (Exception e) {
              Config.logErreur("Impossible de lire le gabarit " + xml, e);
              throw new PdfAssistantPostprocessingException("051","Erreur lecture gabarit",e);
          }
          // Rejects a template where neither first-page nor all-pages has any element, with code
          // 052.
          if ((premierePage.getLength()<=0) && (toutesPages.getLength()<=0)){
              Config.logErreur("Manque au moins first-page ou all-pages dans le gabarit", new Exception("XML Syntax"));
              throw new PdfAssistantPostprocessingException("052","Manque au moins first-page ou all-pages dans le gabarit",new Exception("XML Syntax"));
          }

          readPdf();
          // Runs only after readPdf succeeded; when Config.getDeleteTmpFile() is true this removes
          // the input file pdfInFile itself.
          deleteTmpFile();
    }


 /**
  * Utilise le contenu du XML pour déterminer quoi placer où dans le flux PDF
  * et renvoie le résultat sous forme de flux.
  */
     private byte[] doReadPdf()throws PdfAssistantPostprocessingException {
         // Byte-returning twin of readPdf; the two must stay in step since they share the page
         // loop and the call order of the prepare and process methods.
         Config.logInfo("Début du postprocessing :doReadPdf [1]"+stream+"-"+useTmpFile+"-"+pdfInFile);
         PdfReader reader = null;
         com.lowagie.text.Document document = null;

         try{
            // Byte input wins; otherwise the source path is read when useTmpFile is set.
            if (stream == null){
                    if (useTmpFile) reader = new PdfReader(pdfInFile);
            }else  reader = new PdfReader(this.stream);

                // Récupérer le nombre de pages du document, et le format du placard
            numberOfPages = reader.getNumberOfPages();
            // The size of page 1 is used for the whole output document, so every output page has
            // the dimensions of the first source page.
            Rectangle pagesize = reader.getPageSize(1);
            float pagew = pagesize.width();
            float pageh = pagesize.height();

            // Init document result
            Config.logInfo("Dimensions de la page w*h="+pagew+"*"+pageh);
            document = new com.lowagie.text.Document(pagesize, 50,50,50,50);
            // je vais travailler sur un flux
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PdfWriter writer = PdfWriter.getInstance(document, baos);
            // Watermarks for the first page must be registered before open(), since the document
            // applies its current watermark when a page starts.
            prepareFirstPage(document);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            int i=0;
            // Page 1 gets the first-page elements only if that section is non-empty; otherwise i
            // stays 0 and the loop below handles page 1 with the all-pages elements.
            if ((numberOfPages>0) && (premierePage.getLength()>0)){
                document.newPage();
                PdfImportedPage page = writer.getImportedPage(reader, 1); // Récupération de la page
                cb.createTemplate(pagew, pageh);
                // The imported source page is drawn at the origin without scaling, and the
                // overlays drawn afterwards land on top of it.
                cb.addTemplate(page, 0, 0);
                            // Traiter la première page
                processFirstPage(cb,document);
                // i now counts pages already emitted, so the loop resumes at source page 2.
                i++;
            }
            // Called after page 1 is drawn and before the next newPage, so the all-pages watermark
            // (or its removal) governs only the pages created by the loop.
            prepareLastPages(document);
            // Ajout des autres pages s'il y en a
            while ((i<numberOfPages)){
                document.newPage();
                i++;
                // i was incremented first, so it is both the 1-based index for getImportedPage and
                // the number shown by page-number elements.
                PdfImportedPage page = writer.getImportedPage(reader, i); // Récupération de la page
                cb.createTemplate(pagew, pageh);
                cb.addTemplate(page, 0, 0);
                // Traiter les autres pages.
                processLastPages(cb,document,i);
            }
            // Closing the document finishes the PDF in baos; toByteArray before this would return
            // a truncated file.
            document.close();
            return baos.toByteArray();

         } catch (Exception e){
             // Any failure while reading, importing or drawing surfaces as code 055, except
             // PdfAssistantPostprocessingException from the helpers, which is also caught here and
             // wrapped again.
             PdfAssistantPostprocessingException papp = new PdfAssistantPostprocessingException("055","Erreur dans le traitement du flux en entrée",e);
             Config.logErreur("Erreur dans la lecture du flux en entrée.", e);
             throw papp;
         }
     }


 /**
  * Utilise le contenu du XML pour déterminer quoi placer où dans le flux PDF
  */
     private void readPdf() throws PdfAssistantPostprocessingException{
         // Same pass as doReadPdf, but writes straight to pdfOutFile through a FileOutputStream.
         Config.logInfo("Début du postprocessing :readPdf [1]"+stream+"-"+useTmpFile+"-"+pdfInFile);
         PdfReader reader = null;
         com.lowagie.text.Document document = null;
         FileOutputStream out = null;

         try{
                if (stream == null){
                    if (useTmpFile) reader = new PdfReader(pdfInFile);
                }else  reader = new PdfReader(this.stream);

                // Récupérer le nombre de pages du document, et le format du placard
            numberOfPages = reader.getNumberOfPages();
            // Output page size follows source page 1 for all pages.
            Rectangle pagesize = reader.getPageSize(1);
            float pagew = pagesize.width();
            float pageh = pagesize.height();

            // Init document result
            Config.logInfo("Dimensions de la page w*h="+pagew+"*"+pageh);
            document = new com.lowagie.text.Document(pagesize, 50,50,50,50);

            // The output file is created here, before any page is processed, so a later failure
            // can leave a partial file at pdfOutFile.
            out = new FileOutputStream(pdfOutFile);
            PdfWriter writer = PdfWriter.getInstance(document, out);

            // First-page watermarks must be added before open() so they apply to the first page.
            prepareFirstPage(document);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            int i=0;
            // Page 1 uses the first-page section only when it has elements; otherwise it is
            // handled by the loop with the all-pages section.
            if ((numberOfPages>0) && (premierePage.getLength()>0)){
                document.newPage();
                PdfImportedPage page = writer.getImportedPage(reader, 1); // Récupération de la page
                cb.createTemplate(pagew, pageh);
                cb.addTemplate(page, 0, 0);
                            // Traiter la première page
                processFirstPage(cb,document);
                i++;
            }
            // Swaps in the all-pages watermark after page 1 and before the remaining pages are
            // started.
            prepareLastPages(document);
            // Ajout des autres pages s'il y en a
            while ((i<numberOfPages)){
                document.newPage();
                i++;
                PdfImportedPage page = writer.getImportedPage(reader, i); // Récupération de la page
                cb.createTemplate(pagew, pageh);
                cb.addTemplate(page, 0, 0);
                // Traiter les autres pages.
                processLastPages(cb,document,i);
            }

            // Closing the document flushes the finished PDF to the output file.
            document.close();
            return;

         } catch (Exception e){
             PdfAssistantPostprocessingException papp = new PdfAssistantPostprocessingException("055","Erreur dans le traitement du flux en entrée",e);
             Config.logErreur("Erreur dans la lecture du flux en entrée.", e);
             // le fichier de sortie n'est pas laissé ouvert
             try { if (out != null) out.close(); } catch (Exception ex) { }
             throw papp;
         }
     }






  /**
   * lecture du fichier XML dans un DOM
   */
     private Document readXML(String file) throws Exception {
         // Parses the template file into a DOM; the caller wraps any exception as code 051.
         Document docXml;
         Config.logInfo("Début du postprocessing :readXML [1]");
         try {
          DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
          // pas de résolution d'entités externes dans le gabarit
          dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          DocumentBuilder b = dbFactory.newDocumentBuilder();
          // The template is read from a file path, not from the classpath or a URL.
          docXml = b.parse(new FileInputStream(new File(file)));
       } catch (Exception e) {
           Config.logWarn("Impossible de créer un document DOM depuis le XML de gabarit ."+file);
           // Rethrows unchanged after the warning so the caller can attach the template name and
           // error code.
           throw e;
       }
       return docXml;
     }



 /**
  * Rajoute les objets du gabarit XFA sur la première page du flux PDF
  */
     private void processFirstPage(PdfContentByte cb, com.lowagie.text.Document doc) throws PdfAssistantPostprocessingException {
         // Walks the first-page elements in document order, so later elements are drawn over
         // earlier ones; watermark and unknown names fall through all tests and draw nothing here.
         int i=0;
         int length=premierePage.getLength();
         Node node;
         String name;
         while (i<length ){
            node=premierePage.item(i);
            name=node.getNodeName();
            if ("page-count".equals(name)) addPageCount(cb, node.getAttributes());
            // The first-page section always prints 1 as the current page number.
            if ("page-number".equals(name)) addPageNumber(cb, node.getAttributes(),1);
            if ("line".equals(name)) addLine(cb, node.getAttributes());
            if ("logo".equals(name)) addImage(cb, node.getAttributes());
            if ("text".equals(name)) addText(cb, node.getAttributes());
            if ("label".equals(name)) addLabel(cb, node.getAttributes(),node,1);
            i++;
         }
     }


    /**
    * Rajoute le filigranne, si nécessaire, pour la première page
    */
        private void prepareFirstPage(com.lowagie.text.Document doc) throws PdfAssistantPostprocessingException {
            // Only watermark elements are handled here; the other first-page elements are drawn
            // later by processFirstPage once the page exists.
            int i=0;
            int length=premierePage.getLength();
            Node node;
            String name;
            while (i<length ){
               node=premierePage.item(i);
               name=node.getNodeName();
               // Several watermark elements are applied in order, each replacing the previous one,
               // so the last one wins.
               if ("watermark".equals(name)) addWatermark(doc, node.getAttributes());
               i++;
            }
        }


    /**
   * Rajoute le filigranne, si nécessaires, pour les autres pages
   */
       private void prepareLastPages(com.lowagie.text.Document doc) throws PdfAssistantPostprocessingException {
           // Sets the watermark for pages 2 onward, or for every page when there is no first-page
           // section.
           int i=0;
           boolean existWatermark=false;

           int length=toutesPages.getLength();
           Node node;
           String name;
           while (i<length ){
              node=toutesPages.item(i);
              name=node.getNodeName();
              if ("watermark".equals(name)) {
                  addWatermark(doc, node.getAttributes());
                  existWatermark=true;
              }
              i++;
           }
           // Without an all-pages watermark, the first-page watermark is removed so it does not
           // carry over to the following pages.
           if (!existWatermark) doc.removeWatermark();
       }


 /**
  * Rajoute les objets du gabarit XFA sur les autres pages du flux PDF
  */
     private void processLastPages(PdfContentByte cb, com.lowagie.text.Document doc, int currentPageNumber)throws PdfAssistantPostprocessingException {
         // Same dispatch as processFirstPage but over the all-pages section, receiving the real
         // 1-based page number from the page loop.
         int i=0;
         int length=toutesPages.getLength();
         Node node;
         String name;
         while (i<length ){
            node=toutesPages.item(i);
            name=node.getNodeName();
            if ("page-count".equals(name)) addPageCount(cb, node.getAttributes());
            // currentPageNumber comes from the loop counter in readPdf/doReadPdf.
            if ("page-number".equals(name)) addPageNumber(cb, node.getAttributes(),currentPageNumber);
            if ("line".equals(name)) addLine(cb, node.getAttributes());
            if ("logo".equals(name)) addImage(cb, node.getAttributes());
            if ("text".equals(name)) addText(cb, node.getAttributes());
            if ("label".equals(name)) addLabel(cb, node.getAttributes(),node,currentPageNumber);
            i++;
         }
     }



     /**
      * Draws the current page number centred on posx at baseline posy; defaults are (0,0), size 12
      * and Helvetica, and unlike the other helpers it does not warn about unknown attributes.
      */
     private void addPageNumber(PdfContentByte cb, NamedNodeMap map, int pageNumber) throws PdfAssistantPostprocessingException{
         int x=0, y=0, size=12;
         String font="Helvetica";
         Node attribute=null;
         try {
            attribute=map.getNamedItem("posx");
            if (attribute!=null) {
                 // A non-numeric posx, posy or size throws NumberFormatException, reported as code
                 // 053.
                 x=Integer.parseInt(attribute.getNodeValue());
            }
            attribute=map.getNamedItem("posy");
            if (attribute!=null) {
                 y=Integer.parseInt(attribute.getNodeValue());
            }
             attribute=map.getNamedItem("size");
             if (attribute!=null) {
                 size=Integer.parseInt(attribute.getNodeValue());
             }
             attribute=map.getNamedItem("font");
             if (attribute!=null) font=attribute.getNodeValue();
          } catch (Exception e) {
              PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("053","Coordonnées invalides", e);
              Config.logErreur("Coordonnées invalides", e);
              throw pape;
          }
        BaseFont bf=null;
        try{
             // The font name is passed to BaseFont with the Cp1252 encoding and without embedding;
             // an unknown name fails here with code 053.
             bf = BaseFont.createFont(font, "Cp1252", false); //la fonte par défaut
         } catch (Exception ex) {
             Config.logErreur("<page-number> Erreur sur la création de la fonte "+font, ex);
             throw new PdfAssistantPostprocessingException("053","Fonte invalide : "+font, ex);
         }
         cb.beginText();
         cb.setFontAndSize(bf, size);
         // The number is converted to text by concatenation with an empty string and centred
         // horizontally on x, with no rotation.
         cb.showTextAligned(PdfContentByte.ALIGN_CENTER, ""+pageNumber, x, y, 0);
         cb.endText();
     }




     /**
      * Prints the total page count of the source PDF; count tallies recognised attributes to
      * detect unknown ones.
      */
     private void addPageCount(PdfContentByte cb, NamedNodeMap map) throws PdfAssistantPostprocessingException{
         int x=0, y=0, count=0, size=12;
         String font="Helvetica";
         Node attribute=null;
         try {
             attribute=map.getNamedItem("posx");
             if (attribute!=null) {
                  x=Integer.parseInt(attribute.getNodeValue());
                  // Each recognised attribute adds one to count; with posx, posy and an unknown
                  // color attribute, getLength() is 3 and count 2, so a warning is logged.
                  count++;
             }
             attribute=map.getNamedItem("posy");
             if (attribute!=null) {
                  y=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("size");
             if (attribute!=null) {
                  size=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("font");
             if (attribute!=null) {
                 font=attribute.getNodeValue();
                 count++;
             }
          } catch (Exception e) {
              PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("053","Coordonnées invalides", e);
              Config.logErreur("Coordonnées invalides", e);
              throw pape;
          }
         // Unknown attributes only log a warning; drawing still goes ahead with the recognised
         // ones.
         if (map.getLength()>count) Config.logWarn("<page-count> Attention : Au moins un paramètre a été ignoré.");
         BaseFont bf=null;
         try{
              // Font is created with Cp1252 and no embedding; an unavailable font aborts the run
              // with 053.
              bf = BaseFont.createFont(font, "Cp1252", false); //la fonte par défaut
          } catch (Exception ex) {
              Config.logErreur("<page-count> Erreur sur la création de la fonte "+font, ex);
              throw new PdfAssistantPostprocessingException("053","Fonte invalide : "+font, ex);
          }

         cb.beginText();
         cb.setFontAndSize(bf, size);
         // numberOfPages was set from the source reader before any page was drawn, so every page
         // shows the same total.
         cb.showTextAligned(PdfContentByte.ALIGN_CENTER, ""+numberOfPages, x, y, 0);
         cb.endText();
     }




     /**
      * Registers an image watermark on the output document; it affects pages started after this
      * call, not the page currently being drawn.
      */
     private void addWatermark(com.lowagie.text.Document doc,NamedNodeMap map) throws PdfAssistantPostprocessingException{
         int x=0, y=0, count=0, dpix=0, dpiy=0;
         String src="";
         // percent 0 means the image keeps its natural size.
         float percent=0L;
         Node attribute=null;
         try {
             attribute=map.getNamedItem("posx");
             if (attribute!=null) {
                  x=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("posy");
             if (attribute!=null) {
                  y=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("src");
             if (attribute!=null) {
                  src=attribute.getNodeValue();
                  count++;
             }
             attribute=map.getNamedItem("percent");
             if (attribute!=null) {
                  // percent is parsed as a float, so values such as 50.5 are accepted, while the
                  // other numeric attributes must be integers.
                  percent=Float.parseFloat(attribute.getNodeValue());
                  count++;
              }
             attribute=map.getNamedItem("dpix");
             if (attribute!=null) {
                  dpix=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("dpiy");
             if (attribute!=null) {
                  dpiy=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             // Here the unknown-attribute check is inside the try, after all attributes parsed
             // successfully.
             if (map.getLength()>count) Config.logWarn("<watermark> Attention : Au moins un paramètre a été ignoré.");
          } catch (Exception e) {
            PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("053","Coordonnées invalides", e);
            Config.logErreur("Coordonnées invalides", e);
            throw pape;
          }
          // la valeur "null" pour src supprime le filigranne
          if (src.equals("null")) {doc.removeWatermark(); return;}
          try {
            Image logo = Image.getInstance(src);
           // Scaling applies only when percent is non-zero; e.g. percent 50 halves both
           // dimensions.
           if (percent!=0L) logo.scalePercent(percent);
           // DPI is changed only when both dpix and dpiy are non-zero; giving just one leaves the
           // image DPI untouched.
           if ((dpix!=0) && (dpiy!=0)) logo.setDpi(dpix,dpiy);
           // The watermark image is placed at absolute (x, y) on each affected page.
           doc.add(new Watermark(logo,x,y));
      } catch (Exception e) {
          Config.logErreur("Filigranne. Fichier : '"+src+"' introuvable ?", e);
          // Image loading or watermark failures use code 054, distinct from attribute parsing
          // errors (053).
          throw new PdfAssistantPostprocessingException("054","Erreur sur filigranne", e);
      }
     }




     /**
      * Draws a straight solid line from (srcx, srcy) to (destx, desty); default colour is 0,0,0
      * and default width 1.
      */
     private void addLine(PdfContentByte cb, NamedNodeMap map) throws PdfAssistantPostprocessingException{
         int srcx=0, srcy=0, destx=0, desty=0, red=0, green=0, blue=0, width=1, count=0;
         Node attribute=null;
         try {
             attribute=map.getNamedItem("srcx");
             if (attribute!=null) {
                  // Coordinates are PDF user-space units with the origin at the bottom-left of the
                  // page, as in the PDF standard.
                  srcx=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("srcy");
             if (attribute!=null) {
                  srcy=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("destx");
             if (attribute!=null) {
                  destx=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("desty");
             if (attribute!=null) {
                  desty=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("width");
             if (attribute!=null) {
                  width=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("red");
             if (attribute!=null) {
                  // Colour components are passed as ints to setRGBColorStroke, so they are on a
                  // 0–255 scale.
                  red=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
            attribute=map.getNamedItem("green");
            if (attribute!=null) {
                 green=Integer.parseInt(attribute.getNodeValue());
                 count++;
            }
            attribute=map.getNamedItem("blue");
            if (attribute!=null) {
                blue=Integer.parseInt(attribute.getNodeValue());
                count++;
            }
            if (map.getLength()>count) Config.logWarn("<line> Attention : Au moins un paramètre a été ignoré.");
         } catch (Exception e) {
             PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("053","Coordonnées invalides", e);
             Config.logErreur("Coordonnées invalides", e);
             throw pape;
         }
         // Stroke colour is reset and set again for each line so that settings from a previous
         // element do not leak into this one.
         cb.resetRGBColorStroke();
         cb.setRGBColorStroke(red,green,blue);
         // A dash value of 0 gives a solid line, in case an earlier drawing left a dash pattern
         // active.
         cb.setLineDash(0);
         cb.setLineWidth(width);
         cb.moveTo(srcx, srcy);
         cb.lineTo(destx, desty);
         // The path is only painted by stroke(); without it moveTo and lineTo would leave nothing
         // visible.
         cb.stroke();
     }



     /**
      * Places an image at absolute (posx, posy), optionally fitted into a width × height box.
      */
     private void addImage(PdfContentByte cb, NamedNodeMap map) throws PdfAssistantPostprocessingException{
         String src="";
         Image logo=null;
         int x=0, y=0, w=0, h=0, count=0;
         Node attribute=null;
         try {
             attribute=map.getNamedItem("src");
             if (attribute!=null) {
                  src=attribute.getNodeValue();
                  // The image is loaded as soon as src is read, so a missing or unreadable image
                  // is reported as 053 together with the coordinate errors.
                  logo = Image.getInstance(src);
                  count++;
             }
             attribute=map.getNamedItem("posx");
             if (attribute!=null) {
                  x=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("posy");
             if (attribute!=null) {
                  y=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
             attribute=map.getNamedItem("width");
             if (attribute!=null) {
                  w=Integer.parseInt(attribute.getNodeValue());
                  count++;
             }
            attribute=map.getNamedItem("height");
            if (attribute!=null) {
                 h=Integer.parseInt(attribute.getNodeValue());
                 count++;
            }
            if (map.getLength()>count) Config.logWarn("<logo> Attention : Au moins un paramètre a été ignoré.");
           } catch (Exception e) {
             PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("053","Coordonnées invalides", e);
             Config.logErreur("Coordonnées invalides", e);
             throw pape;
          }
          // Without a src attribute logo stays null and the element is rejected with code 056
          // instead of drawing nothing.
          if (logo==null) {
              PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("056","Image inexistante", new Exception());
              Config.logErreur("Image/logo inexistante", pape);
              throw pape;
          }


          logo.setAbsolutePosition(x, y);
          // scaleToFit keeps the aspect ratio; e.g. a 200×200 image with width 100 and height 50
          // is drawn at 50×50, and scaling is skipped unless both values are positive.
          if ((w>0) && (h>0)) logo.scaleToFit( w, h);
          try{
            // Errors while adding the image to the page content are reported as code 057.
            cb.addImage(logo);
          }catch (Exception e) {
              PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("057","Erreur sur placement de l'image " + src, e);
              Config.logErreur("Logo : erreur addImage()", pape);
              throw pape;
          }

     }



    /**
     * Draws the text attribute centred on posx at baseline posy, with size 12 and Helvetica when
     * not given.
     */
    private void addText(PdfContentByte cb, NamedNodeMap map) throws PdfAssistantPostprocessingException{
        int x=0, y=0, count=0, size=12;
        String font="Helvetica", text="", value="";
        Node attribute=null;
        try {
            attribute=map.getNamedItem("posx");
            if (attribute!=null) {
                 x=Integer.parseInt(attribute.getNodeValue());
                 count++;
            }
            attribute=map.getNamedItem("posy");
            if (attribute!=null) {
                 y=Integer.parseInt(attribute.getNodeValue());
                 count++;
            }
            attribute=map.getNamedItem("size");
            if (attribute!=null) {
                 size=Integer.parseInt(attribute.getNodeValue());
                 count++;
            }
            attribute=map.getNamedItem("font");
            if (attribute!=null) {
                font=attribute.getNodeValue();
                count++;
            }
            // l'attribut value est accepté mais seul l'attribut text est affiché
            attribute=map.getNamedItem("value");
            if (attribute!=null) {
                value=attribute.getNodeValue();
                count++;
            }
            attribute=map.getNamedItem("text");
            if (attribute!=null) {
                text=attribute.getNodeValue();
                count++;
            }
            // Only the six listed attributes are counted; any other attribute triggers a warning
            // but not a failure.
            if (map.getLength()>count) Config.logWarn("<text> Attention : Au moins un paramètre a été ignoré.");
         } catch (Exception e) {
             PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("053","Coordonnées invalides", e);
             Config.logErreur("Coordonnées invalides", e);
             throw pape;
         }
         BaseFont bf=null;
         try{
              // Same font rule as the other text helpers: Cp1252 encoding, not embedded, failure
              // gives 053.
              bf = BaseFont.createFont(font, "Cp1252", false); //la fonte par défaut
          } catch (Exception ex) {
              Config.logErreur("<text> Erreur sur la création de la fonte "+font, ex);
              throw new PdfAssistantPostprocessingException("053","Fonte invalide : "+font, ex);
          }
         cb.beginText();
         cb.setFontAndSize(bf, size);
         // An element without a text attribute draws an empty string, which leaves no visible
         // mark.
         cb.showTextAligned(PdfContentByte.ALIGN_CENTER, text, x, y, 0);
         cb.endText();
     }



     /**
      * Builds one string from the child tags of a label element and draws it centred on posx; the
      * attributes give position, size and font.
      */
     private void addLabel(PdfContentByte cb, NamedNodeMap map, Node father, int currentPage) throws PdfAssistantPostprocessingException{
         int x=0, y=0, count=0, size=12, i=0;
         String font="Helvetica", val="";
         Node item=null, attribute=null;
         try {
             item=map.getNamedItem("posx");
             if (item!=null) {
                  x=Integer.parseInt(item.getNodeValue());
                  count++;
             }
             item=map.getNamedItem("posy");
             if (item!=null) {
                  y=Integer.parseInt(item.getNodeValue());
                  count++;
             }
             item=map.getNamedItem("size");
             if (item!=null) {
                  size=Integer.parseInt(item.getNodeValue());
                  count++;
             }
             item=map.getNamedItem("font");
             if (item!=null) {
                 font=item.getNodeValue();
                 count++;
             }
            }   catch (Exception e) {
                PdfAssistantPostprocessingException pape= new PdfAssistantPostprocessingException("053","Coordonnées invalides", e);
                Config.logErreur("<label> Erreur dans le traitement du paramètre." + item.getNodeValue(), e);
                throw pape;
            }
            // The attribute check counts only posx, posy, size and font, so any other attribute on
            // label is reported as ignored.
            if (count < map.getLength()) Config.logWarn("<label> Attention : Au moins un attribut a été ignoré.");
             // Unlike the XPath selections, getChildNodes() also returns text nodes, so whitespace
             // between child tags shows up here as #text.
             NodeList list=father.getChildNodes(); // les tags fils.
              // count is reused to tally recognised child nodes for the ignored-tag warning below.
              count=0;
              i=0;
             while (i<list.getLength()){
                 // father and map are reused to hold the current child and its attributes.
                 father=list.item(i);
                 // Pieces are appended in document order; e.g. text value "Page ", page-number,
                 // text value " / ", page-count on page 2 of 5 gives "Page 2 / 5".
                 if ("page-count".equals(father.getNodeName())) {val+=numberOfPages; count++;}
                 if ("page-number".equals(father.getNodeName())) {val+=currentPage; count++;}
                 // Text nodes are counted so that whitespace does not trigger a warning, but their
                 // content is never added to the label.
                 if ("#text".equals(father.getNodeName())) count++;
                 if ("text".equals(father.getNodeName())) {
                     map=father.getAttributes();
                     attribute=map.getNamedItem("value");
                     // Only the value attribute of a nested text tag is used, unlike a top-level
                     // text element, which displays its text attribute.
                     if (attribute!=null) {val+=attribute.getNodeValue();}
                     else Config.logWarn("<label> <text> Attention : Aucune valeur pour <text>.");
                     count++;
                 }
                i++;
             }
             // Comments or unknown child tags are not counted, so they raise this warning and add
             // nothing to the label.
             if (count<list.getLength()) Config.logWarn("<label> Attention : Au moins un tag a été ignoré.");

          BaseFont bf=null;
          try{
               // Font creation happens after the label is assembled; an invalid font aborts with
               // 053.
               bf = BaseFont.createFont(font, "Cp1252", false); //la fonte par défaut
           } catch (Exception ex) {
               Config.logErreur("<label> Erreur sur la création de la fonte "+font, ex);
               throw new PdfAssistantPostprocessingException("053","Fonte invalide : "+font, ex);
           }
          cb.beginText();
          cb.setFontAndSize(bf, size);
          // The assembled label is centred horizontally on x at baseline y, with no rotation.
          cb.showTextAligned(PdfContentByte.ALIGN_CENTER, val, x, y, 0);
          cb.endText();
      }

  /**
   * Deletes the input PDF only when the configuration asks for it and the run used a file path;
   * the result of delete() is not checked.
   */
  private void deleteTmpFile() throws PdfAssistantPostprocessingException{
        if (Config.getDeleteTmpFile() && (pdfInFile!=null)) {
              tmpFile=new File(pdfInFile);
              tmpFile.delete();
        }
   }


}
