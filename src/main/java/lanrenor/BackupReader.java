/*
 * Opens a backup archive, restores its key store with the password, decrypts the encrypted control
 * file and indexes the listed resources by id. Each later call looks up the id, fetches a key only
 * for encrypted resources and hands the resource to the archive. Close releases the archive.
 */
package lanrenor;

import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.copiaseguranca.bean.Metadados;
import br.gov.tordetra.copiaseguranca.bean.Recurso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

public class BackupReader {

	/**
	 * Filled only in the constructor; any id not listed here is reported as not found.
	 */
	private Map<String, Recurso> resources = new HashMap<String, Recurso>();

	private ZipBackupReader archive;
	
	private KeyStoreManager keyStore;

	public BackupReader( String caminhoOrigem, char[] senha ) throws IOException {
		this.archive = new ZipBackupReader( caminhoOrigem );		
		Metadados metadados;
		try {
			// On failure the archive is closed before rethrowing, because the caller never
			// receives an object it could close.
			metadados = readMetadata( senha );
		} catch( IOException | RuntimeException e ) {
			this.archive.close();
			throw e;
		}
		// If an id repeats, the later entry replaces the earlier one.
		for( Recurso recurso : metadados.getRecursos() ) {
			this.resources.put( recurso.getId(), recurso);
		}
	}
	
	private Metadados readMetadata( char[] senha) throws IOException {
		
		try {
			InputStream inputStreamKs = this.archive.getEntryStream(BackupConstants.METADATA_KS_SUFFIX);
			// The key store must be loaded first, because the control file's own key is read from
			// it.
			this.keyStore = new KeyStoreManager( senha, inputStreamKs);
			
			Recurso recurso = new Recurso();
			recurso.setId(BackupConstants.METADATA_CTG_SUFFIX);
			recurso.setCriptografado(true);
			SecretKey secretKey = this.keyStore.getKey(recurso.getId());
			ResourceInputStream inputStream = this.archive.openResource(recurso, secretKey );
			// The Recurso built here has no hash set, so validation would compare against null and
			// fail at end of stream.
			inputStream.setValidateHash(false);
			JAXBContext jaxbContext = JAXBContext.newInstance(Metadados.class);
			Unmarshaller umaUnmarshaller = jaxbContext.createUnmarshaller();
			Metadados metadados = (Metadados) umaUnmarshaller.unmarshal( inputStream );
			inputStream.close();	
			return metadados;
		} catch (JAXBException e) {
			throw new BackupException("Erro ao recuperar arquivo de controle.", e);
		} 
	}
	
	public BackupReader( String caminhoArquivo ) throws IOException {
		this( caminhoArquivo, BackupConstants.EMPTY_CHARS );
	}
	
	public Recurso getResource( String id ) {
		return this.resources.get(id);
	}
	
	public Collection<Recurso> getResources(){
		// A live view of the map's values, in no fixed order.
		return this.resources.values();
	}
	
	/**
	 * An unknown id throws BackupException; a plain resource is opened with a null key.
	 */
	public InputStream openResource( String id ) {
		Recurso recurso = this.resources.get(id);
		if (recurso == null ) {
			throw new BackupException( String.format("Recurso não encontrado. (%s)", id ));
		}
		SecretKey secretKey = null;
		if( recurso.isCriptografado() ) {
			secretKey = this.keyStore.getKey(recurso.getId());
		}
		return this.archive.openResource(recurso, secretKey );
		
		}
	
	/**
	 * Lookup and key rules match openResource; the only difference is the extra outputStream
	 * passed to the archive.
	 */
	public InputStream openAndCopy(String id, OutputStream outputStream) {
		Recurso recurso = this.resources.get(id);
		if (recurso == null ) {
			throw new BackupException( String.format("Recurso não encontrado. (%s)", id ));
		}
		SecretKey secretKey = null;
		if( recurso.isCriptografado() ) {
			secretKey = this.keyStore.getKey(recurso.getId());
		}
		
		return this.archive.openResource(recurso, secretKey, outputStream );
		
	}
	
	public void extractResource( String id, String caminhoSaida ) throws IOException {
		byte[] buffer = new byte[BackupConstants.BUFFER_SIZE];
		File file = new File( caminhoSaida);
		// Both streams close even if a read or write fails, and an existing file at caminhoSaida
		// is truncated.
		try (InputStream inputStream = openResource(id); FileOutputStream output = new FileOutputStream(file)) {
			int bytesLidos;
			while ((bytesLidos = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, bytesLidos);
			}
		}
	}
	
	/**
	 * Returns nothing; the archive receives every stream in outputStreans at once, with a key only
	 * for encrypted resources.
	 */
	public void writeResource(String id, OutputStream... outputStreans   ) throws IOException {
		Recurso recurso = this.resources.get(id);
		if (recurso == null ) {
			throw new BackupException( String.format("Recurso não encontrado. (%s)", id ));
		}
		SecretKey secretKey = null;
		if( recurso.isCriptografado() ) {
			secretKey = this.keyStore.getKey(recurso.getId());
		}
		this.archive.copyResource(recurso, secretKey, outputStreans);
	}
	
	public void writeResourceWithProgress(String id, IMostrarProgresso mostrarProgresso, OutputStream... outputStreans ) throws IOException, ProcessingException, ProgressCancelledException { 
		Recurso recurso = this.resources.get(id);
		if (recurso == null ) {
			throw new BackupException( String.format("Recurso não encontrado. (%s)", id ));
		}
		SecretKey secretKey = null;
		if( recurso.isCriptografado() ) {
			secretKey = this.keyStore.getKey(recurso.getId());
		}
		this.archive.copyResourceWithProgress(recurso, secretKey, mostrarProgresso, outputStreans );
	}
	
	/**
	 * Returns false for an unknown id without touching the archive; otherwise the answer comes
	 * from archive.hasResource.
	 */
	public boolean verifyResource( String id ) {
		Recurso recurso = this.resources.get(id);
		if (recurso == null ) {
			return false;
		}
		return this.archive.hasResource( recurso );
	}
	
	public void close() throws IOException {
		this.archive.close();
	}
	
	
}
