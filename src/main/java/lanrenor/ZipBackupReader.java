package lanrenor;

import br.gov.tordetra.comum.progresso.ControleProgresso;
import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.copiaseguranca.bean.Recurso;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.SecretKey;

/**
 * Faciliade de leitura de um arquivo de backups.
 */
public class ZipBackupReader {
	
	private ZipFile zipFile=null;

	public ZipBackupReader(String arquivoOrigem) {
		try {
			zipFile = new ZipFile(arquivoOrigem);
		} catch (IOException e) {
			throw new BackupException(String.format("Erro ao abrir o arquivo de cópia de segurança (%s) ", arquivoOrigem), e);
		}
	}	

	/**
	 * @param nomeRecurso nome do recurso a ser recuperado
	 * @return InputStrem do conteudo binário do recurso
	 * @throws IOException caso algum erro ocorra ao recuperar o recurso
	 */
	public InputStream getEntryStream(String nomeRecurso) throws IOException {
		 ZipEntry zipEntry = zipFile.getEntry(nomeRecurso);
		 if(zipEntry==null){
			throw new BackupException(String.format("Recurso não encontrado (%s) ", nomeRecurso));
		}
		return zipFile.getInputStream(zipEntry);
	}

	/**
	 * @param recurso metadados do recurso a ser recuperado
	 * @return InputStrem do conteudo binário do recurso
	 */
	public ResourceInputStream openResource(Recurso recurso, SecretKey secretKey) {
		 ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		 if(zipEntry==null){
			throw new BackupException(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		try {
			return new ResourceInputStream(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize());
		} catch (Exception e) {
			throw new BackupException(String.format("Erro ao recuperar recurso (%s) ", recurso.getId()), e);
		}
	}

	/**
	 * Abre um FluxoEntrada para um recurso de backup passando outro Stream como destino dos dados lidos ( Ex. OutPutStream (HD), OutPutStream de um socket...)
	 * @param recurso metadados do recurso a ser recuperado
	 * @param secretKey chave secreta para decriptografia do recurso recuperado
	 * @param fluxosSaida fluxo de saída
	 * @return InputStrem do conteudo binário do recurso
	 */
	public ResourceInputStream openResource(Recurso recurso, SecretKey secretKey, OutputStream fluxosSaida) {
		 ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		 if(zipEntry==null){
			throw new BackupException(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		try {
			return new ResourceInputStream(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize(), fluxosSaida);
		} catch (Exception e) {
			throw new BackupException(String.format("Erro ao recuperar recurso (%s) ", recurso.getId()), e);
		}
	}	
	
	/* Copia recurso de um backup para os OutPutStreams e fecha todos os streams ao final
	 * @param recurso o metadados do recurso a ser restaurado
	 * @param secretKey chave secreta para decriptografia do recurso
	 * @param outputStreans destinos dos dados a serem copiados 
	 * @throws IOException caso algum erro ocorra ao recuperar o recurso
	 */
	public void copyResource(Recurso recurso, SecretKey secretKey, OutputStream... outputStreans) throws IOException {
		ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		if(zipEntry==null){
			throw new BackupException(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		ResourceInputStream inputStream = new ResourceInputStream(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize());

		try {
			byte[] bufferArray = new byte[BackupConstants.BUFFER_SIZE];
			int bytesLidos=0; 
			while ((bytesLidos = inputStream.read(bufferArray)) != -1) {
				for (OutputStream outputStream : outputStreans) {
					outputStream.write(bufferArray, 0, bytesLidos);
				}	
			}
		} finally {
			//fecha streams
			inputStream.close();
			for (OutputStream outputStream : outputStreans) {
				outputStream.close();
			}	
		}

	}		
	
	
	/* Copia recurso de um backup para os OutPutStreams mostrando o progresso da cópia
	 * @param recurso o metadados do recurso a ser restaurado
	 * @param secretKey chave secreta para decriptografia do recurso
	 * @param mostrarProgresso barra de progresso para visualização do percentual cópiado
	 * @param outputStreans destinos dos dados a serem copiados 
	 * @throws IOException caso algum erro ocorra ao recuperar o recurso
	 * @throws ProcessingException caso algum erro ocorra durante o processamento da cópia
	 * @throws ProgressCancelledException caso a operação seja cancelada
	 */
	public void copyResourceWithProgress(Recurso recurso, SecretKey secretKey, IMostrarProgresso mostrarProgresso, OutputStream... outputStreans) throws IOException, ProcessingException, ProgressCancelledException {
		ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		if(zipEntry==null){
			throw new BackupException(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		ResourceInputStream inputStream = new ResourceInputStream(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize());

		ResourceCopyTask copiaStreamAcaoProgressiva = new ResourceCopyTask(recurso, inputStream, outputStreans);
		ControleProgresso controleProgresso = new ControleProgresso(copiaStreamAcaoProgressiva,mostrarProgresso);
		controleProgresso.executar();
	}		
	
	
	/**
	 * Retorna verdadeiro se o arquivo de backup possui um recurso com o id especificado
	 */
	public boolean hasResource(Recurso recurso) {
		 ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		 if(zipEntry==null){
			 return false;
		 }
		 return true;
	}

	/**
	 * Finaliza leitura e fecha o arquivo de backup
	 */
	public void close() throws IOException {
		zipFile.close();
	}	


}
