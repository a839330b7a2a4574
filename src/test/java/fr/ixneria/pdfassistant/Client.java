/*
 * Test bean with a string, a date, a nested Adresse and a raw list, each read through a getter;
 * ImpressionTest places it in the context to check how each kind of property becomes XML.
 */
package fr.ixneria.pdfassistant;

import java.util.Date;
import java.util.List;

/**
 * Bean de test : propriétés simples, date, bean imbriqué et liste de beans.
 */
public class Client implements IPdfAssistantBean {
    private String nom;
    private Date naissance;
    private Adresse adresse;
    /**
     * Raw List, so elements of any type can be stored; ImpressionTest mixes an Adresse with a
     * plain string to show that non-bean elements are dropped.
     */
    private List adresses;

    public Client(String nom, Date naissance, Adresse adresse, List adresses) {
        this.nom = nom;
        this.naissance = naissance;
        this.adresse = adresse;
        this.adresses = adresses;
    }

    public String getNom() {
        return nom;
    }

    public Date getNaissance() {
        return naissance;
    }

    public Adresse getAdresse() {
        return adresse;
    }

    public List getAdresses() {
        return adresses;
    }
}
