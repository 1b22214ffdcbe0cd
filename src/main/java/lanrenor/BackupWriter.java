/*
 * Collects resources from files, streams or entries opened for direct writing. Save then writes
 * them into a new archive and records each encrypted resource's key in a key store. It finishes
 * with the control file in plain and encrypted form plus the exported key store. Ids must be
 * unique within one writer. A failed or cancelled save deletes the destination file, and a
 * successful one closes the archive.
 */
package lanrenor;

import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.comum.progresso.ProgressInputStream;
import br.gov.tordetra.copiaseguranca.bean.Metadados;
import br.gov.tordetra.copiaseguranca.bean.Recurso;
import br.gov.tordetra.copiaseguranca.bean.ResourceData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class BackupWriter {

	private Map<String, ResourceData> resources = new HashMap<String, ResourceData>();

	private ZipBackupWriter archive;

	private String destinationPath;
	
	private KeyStoreManager keyStore;

	/**
	 * Throws if the path already exists, so an existing file is not overwritten; the key store
	 * starts empty.
	 */
	public BackupWriter( String caminhoDestino, char[] senhaKeytore ) throws FileNotFoundException {
		File file = new File(caminhoDestino);
		if (file.exists()) {
			throw new BackupException( String.format("Arquivo já existe no caminho informado (%s). ", caminhoDestino ) );
		}
		this.keyStore = new KeyStoreManager(senhaKeytore);
		this.archive = new ZipBackupWriter(caminhoDestino);
		this.destinationPath = caminhoDestino;
	}
	
	public BackupWriter( String caminhoDestino ) throws FileNotFoundException {
		this( caminhoDestino, BackupConstants.EMPTY_CHARS );
	}
	
	public Recurso getResource( String id ) {
		return this.resources.get(id);
	}
	
	/**
	 * The duplicate check runs before the file is opened, so a repeated id leaves no stream open.
	 */
	public void addFile( String caminhoArquivoOrigem, String tipo, String id, Boolean criptografado) {
		ResourceData recurso = newResource(tipo, id, criptografado);
		FileInputStream streamEntrada;
		try {
			streamEntrada = new FileInputStream(new File(caminhoArquivoOrigem));
		} catch (FileNotFoundException e) {
			throw new BackupException( String.format("Arquivo não encontrado (%s). ", caminhoArquivoOrigem) , e );
		}
		recurso.setInputStream(streamEntrada);
		this.resources.put(id, recurso);
	}

	public void addProgressStream( ProgressInputStream streamEntrada, String tipo, String id, Boolean criptografado) {
		ResourceData recurso = newResource(tipo, id, criptografado);
		recurso.setInputStream(streamEntrada);
		this.resources.put(id, recurso);
	}


	public void addStream( InputStream streamEntrada, String tipo, String id, boolean criptografado ) {
		ResourceData recurso = newResource(tipo, id, criptografado );
		recurso.setInputStream( streamEntrada);
		this.resources.put(id, recurso);
	}

	/**
	 * The resource is registered before its entry is opened, so it appears in the metadata; the
	 * caller writes its bytes through the returned stream.
	 */
	public EncryptingOutputStream createResource( String tipo, String id, Boolean criptografado )  throws IOException {
		ResourceData recurso = newResource(tipo, id, criptografado);
		this.resources.put(id, recurso);
		return this.archive.openEntry( recurso );
	}
	
	/**
	 * A null criptografado is unboxed by setCriptografado and throws NullPointerException.
	 */
	private ResourceData newResource(String tipo, String id, Boolean criptografado ) {
		if (this.resources.containsKey(id))  {
			throw new BackupException(String.format("Indenficador de recurso duplicado (%s). ", id));
		}
		ResourceData recurso = new ResourceData();
		recurso.setId(id);
		recurso.setTipo(tipo);
		recurso.setCriptografado(criptografado);
		return recurso;
	}

	public void save( IMostrarProgresso mostrarProgresso) throws ProgressCancelledException {
		boolean erroOuCancelado = false;
		try { 
			for( ResourceData recurso : this.resources.values()) {
				// A stream added through addProgressStream takes the progress path only when a
				// display is given; saveQuietly passes null, so it never reports progress.
				if (mostrarProgresso != null && recurso.getInputStream() instanceof ProgressInputStream ) {
					this.archive.writeResourceWithProgress( recurso, mostrarProgresso );
				}else {
					this.archive.writeResource( recurso );
				}
				
				if (recurso.isCriptografado() ) {
					// Stores whatever key the resource carries after its write, under its id; the
					// reader looks the key up by that same id.
					this.keyStore.setKey(recurso.getId(), recurso.getSecretKey());
				}
			}
			// Runs after every resource is written, so the resource list it serialises includes
			// all of them.
			writeMetadata();
		} catch (ProgressCancelledException e) {
			erroOuCancelado = true;
			throw e;
		} catch (Exception e) {	
			erroOuCancelado = true;
			// Disk-full errors are detected only by text in the message, so any other wording
			// falls through to the generic case.
			if( e.getMessage() != null && (e.getMessage().contains( "There is not enough space on the disk")
					|| e.getMessage().contains( "No space left on device") ) ) { 
				throw new BackupException( "Erro ao criar cópia de segurança. Não há espaço suficiente para gravar a cópia de segurança.", e);
			} else if( e.getMessage() != null && e.getMessage().contains( "As informações do banco estão inconsistentes.") ) { 
				// This case drops the original exception and replaces it with a fixed instruction
				// to the user.
				throw new BackupException( "As informações do banco estão inconsistentes. Exclua a escrituração e importe-a novamente.");				
			} else {
				throw new BackupException( "Erro ao criar cópia de segurança.", e);
			}
		} finally {
			// uma cópia com erro ou cancelada não deixa arquivo parcial
			if( erroOuCancelado ) {
				try {
					// The archive is closed before the delete, and a failure to close is ignored
					// so the delete still runs.
					this.archive.close();
				} catch( IOException e ) {
					// a cópia incompleta é apagada a seguir
				}
				File file = new File( this.destinationPath );
				if( file.exists() ) {
					file.delete();
				}
			}
		}
	}
	
	public void saveQuietly() {
		try {
			// With a null display every resource takes the plain write. The catch only prints a
			// cancellation; other failures still propagate as BackupException.
			this.save( null );
		}catch( ProgressCancelledException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters: the encrypted copy's key must be in the key store before exportKeyStore runs,
	 * and closing the archive comes last.
	 */
	private void writeMetadata() throws IOException {
		ResourceData recurso = new ResourceData();
		recurso.setId(BackupConstants.METADATA_XML_SUFFIX);
		recurso.setCriptografado(false);
		recurso.setInputStream(buildMetadata());
		this.archive.writeResource( recurso );
		
		recurso = new ResourceData();
		recurso.setId(BackupConstants.METADATA_CTG_SUFFIX);
		recurso.setCriptografado(true);
		recurso.setInputStream(buildMetadata());
		this.archive.writeResource(recurso);
		this.keyStore.setKey(recurso.getId(), recurso.getSecretKey());
		
		recurso = new ResourceData();
		recurso.setId(BackupConstants.METADATA_KS_SUFFIX);
		recurso.setCriptografado(false);
		// The key store is exported with the constructor's password and stored unencrypted; the
		// reader needs that password to open it.
		recurso.setInputStream(this.keyStore.exportKeyStore());
		this.archive.writeResource(recurso);
		
		this.archive.close();
	}
	
	/**
	 * Marshals a fresh Metadados, holding the current time and a copy of the resource list, into
	 * memory and returns it as a byte stream. Each call gets its own creation date.
	 */
	private InputStream buildMetadata() throws IOException {
		try {
			Metadados metadadosBean = new Metadados();
			metadadosBean.setDataCriacão(new Date());
			metadadosBean.setVersao( BackupConstants.VERSION );
			metadadosBean.setRecursos(new ArrayList<Recurso>(this.resources.values()));
			
			JAXBContext jContext = JAXBContext.newInstance(Metadados.class);
			Marshaller marshaller = jContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			marshaller.marshal(metadadosBean, outputStream);
			ByteArrayInputStream inputStream =  new ByteArrayInputStream( outputStream.toByteArray());
			outputStream.close();
			return inputStream;
		} catch (JAXBException e) {
			throw new BackupException("Erro ao criar arquivo de controle.", e);
		}
	}


	
}
