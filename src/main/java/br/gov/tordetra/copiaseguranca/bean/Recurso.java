/*
 * Describes one stored resource as attributes on a recurso element: its type, id, size, SHA-1 text
 * and whether it is encrypted.
 */
package br.gov.tordetra.copiaseguranca.bean;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace="br.gov.tordetra.copiaseguranca", name="RecursoType")
public class Recurso {
	private String tipo;
	private String id;
	/**
	 * An int, so the largest size it can hold is 2,147,483,647 bytes.
	 */
	private int tamanho;
	private String hashSha1;
	/**
	 * When true, the reader fetches a secret key stored under this resource's id and decrypts the
	 * data while reading it.
	 */
	private boolean criptografado;
	
	@XmlAttribute
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	
	@XmlAttribute
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@XmlAttribute
	public int getTamanho() {
		return tamanho;
	}
	public void setTamanho(int tamanho) {
		this.tamanho = tamanho;
	}
	
	@XmlAttribute
	public String getHashSha1() {
		return hashSha1;
	}
	public void setHashSha1(String hashSha1) {
		this.hashSha1 = hashSha1;
	}
	
	@XmlAttribute
	public boolean isCriptografado() {
		return criptografado;
	}
	public void setCriptografado(boolean criptografado) {
		this.criptografado = criptografado;
	}

}
