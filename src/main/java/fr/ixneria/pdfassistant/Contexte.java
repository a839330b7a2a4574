/*
 * Wraps a HashMap from String keys to beans. put accepts only IContexteBean values, and a repeated
 * key replaces the old value. get and getBean do the same lookup, returning Object, or null when
 * the key is absent.
 */
package fr.ixneria.pdfassistant;

import java.util.HashMap;
import java.util.Iterator;

public class Contexte {

    private HashMap m_Map = new HashMap();

    public Contexte() {
        // Rien à faire
    }

    public Iterator getIterator() {
        return m_Map.keySet().iterator();
    }

    public boolean isEmpty() {
        return m_Map.isEmpty();
    }

    public Object get(String key) {
        return m_Map.get(key);
    }

    public void put(String key, IContexteBean value) {
        m_Map.put(key, value);
    }

    public void deleteBean(String key) {
        m_Map.remove(key);
    }

    public Object getBean(String key) {
        return m_Map.get(key);
    }
}
