package fr.ixneria.pdfassistant.preprocess;

import fr.ixneria.pdfassistant.Config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Cette classe encapsule un tableau de byte {@link Serializable} et permet
 * d'en obtenir un flux de lecture.
 * 
 * 
 */
class ByteData implements Serializable {
	/**
	 * The array is as long as the file and read in full; it stays null if opening the file fails.
	 */
	private byte[] m_data;

	private static final long serialVersionUID = 2814966135124679552L;

	public ByteData(File f) {

		InputStream fis = null;

		try {
			fis = new FileInputStream(f);
			m_data = new byte[(int) f.length()];
			new DataInputStream(fis).readFully(m_data);
		} catch (IOException e) {
			// Read errors are only logged, so the object can be left with a null or partly filled
			// array instead of failing.
			Config.logErreur("Erreur de lecture sur ByteData", e);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				Config.logErreur("Erreur de lecture sur ByteData", e);
			}
		}

	}

	public ByteData() {
	}

	public void setData(byte[] data) {
		this.m_data = data;
	}

	public byte[] getData() {
		return this.m_data;
	}

	/**
	 * Each call returns a new stream that starts at offset 0 of the shared array, so callers can
	 * read the data again independently.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(this.m_data);
	}
}
