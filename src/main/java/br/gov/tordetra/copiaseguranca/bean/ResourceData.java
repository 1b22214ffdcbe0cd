/*
 * Adds the data source and key that a write needs to a Recurso. Both getters are XmlTransient, so
 * marshalling a ResourceData into the metadata emits only the inherited attributes.
 */
package br.gov.tordetra.copiaseguranca.bean;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.xml.bind.annotation.XmlTransient;

public class ResourceData extends Recurso {

	private InputStream inputStream;
	private SecretKey secretKey;

	@XmlTransient
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream streamEntrada) {
		this.inputStream = streamEntrada;
	}

	@XmlTransient
	public SecretKey getSecretKey() {
		return secretKey;
	}

	public void setSecretKey( SecretKey secretKey  ) {
		this.secretKey = secretKey;
	}
	
}
