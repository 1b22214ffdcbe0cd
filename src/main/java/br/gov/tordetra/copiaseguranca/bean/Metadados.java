/*
 * JAXB root of the backup's control file. The writer fills it with a creation date, a version and
 * the full resource list, then marshals it to XML. The reader unmarshals it and indexes the
 * resources by id.
 */
package br.gov.tordetra.copiaseguranca.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="copiaseguranca")
@XmlType(namespace="br.gov.tordetra.copiaseguranca", name="MetadadosType")
public class Metadados {
	private String versao;
	private Date dataCriacão;
	/**
	 * Starts as an empty list, so a control file with no recurso elements yields an empty
	 * collection rather than null.
	 */
	private Collection<Recurso> recursos = new ArrayList<Recurso>();
		
	@XmlAttribute
	public String getVersao() {
		return versao;
	}
	public void setVersao(String versao) {
		this.versao = versao;
	}
	@XmlAttribute
	public Date getDataCriacão() {
		return dataCriacão;
	}
	public void setDataCriacão(Date dataCriacão) {
		this.dataCriacão = dataCriacão;
	}
	@XmlElement(name="recurso")
	public Collection<Recurso> getRecursos() {
		return recursos;
	}
	public void setRecursos(Collection<Recurso> recursos) {
		this.recursos = recursos;
	}
	
}
