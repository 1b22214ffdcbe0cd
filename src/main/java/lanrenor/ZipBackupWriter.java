package lanrenor;

import br.gov.tordetra.comum.progresso.ControleProgresso;
import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.copiaseguranca.bean.ResourceData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

/**
 * Gerenciador de arquivo para criação de backups, agrupa funcionalidades para manipulação e codificação de conteúdo
 */

public class ZipBackupWriter {
	private ZipOutputStream zipStream = null;
	private boolean outputOpen =false;


	/**
	 * retonra o estado do fluxo de saida
	 * @return true se existe um outPutStream aberto e false caso contrário
	 */
	public boolean isOutputOpen() {
		return outputOpen;
	}


	/**
	 * Informa se existe um outPutStream aberto
	 * @param outPutStreamAberto estado da classe
	 */
	public void setOutputOpen(boolean outPutStreamAberto) {
		this.outputOpen = outPutStreamAberto;
	}


	/**
	 * Contrutor para manipular o arquivo de backup
	 * @param caminhoDestino local onde será criado o arquivo de backup
	 * @throws FileNotFoundException caso não seja possível criar o arquivo em caminhoDestino
	 */
	public ZipBackupWriter(String caminhoDestino) throws FileNotFoundException {
		zipStream =  new ZipOutputStream(new FileOutputStream(caminhoDestino,false));
	}
 
	/**
	 * Abre o fluxo de saida para escrever um metadado
	 * @param recurso recurso do backup a ser escrito
	 * @return OutPutStream para escrever dados de um metadado no arquivo de backup
	 * @throws IOException caso não seja possível adcionar um recurso no backup
	 */
	public EncryptingOutputStream openEntry(ResourceData recurso) throws IOException {
		if ( isOutputOpen()) {
			throw new BackupException("Existe um outputStream aberto. O mesmo deve ser fechado antes da solicitação de um novo outputStream");
		} else {
			setOutputOpen(true);
			return new EncryptingOutputStream(this, zipStream, recurso);
		} 		
	}
	
	/**
	 * Escreve um metadado no backup
	 * @param recurso recurso do backup a ser escrito ( deve ter o fluxo de entrada aberto)
	 * @throws IOException caso ocorra algum erro ao adcionar metadado do backup
	 */
	public void writeResource(ResourceData recurso) throws IOException  {
		if ( recurso.getInputStream()!=null) {
			EncryptingOutputStream outPutStream = openEntry(recurso);
			byte[] bufferArray = new byte[BackupConstants.BUFFER_SIZE];
			int bytesLidos=0; 
			InputStream streamEntrada = recurso.getInputStream();
			while ((bytesLidos = streamEntrada.read(bufferArray)) != -1) {
				outPutStream.write(bufferArray, 0, bytesLidos); 
			}
			outPutStream.close();
		}
	}	
	

	
	/**
	 * 
	 * @param recurso
	 * @param mostrarProgresso
	 * @throws IOException
	 * @throws ProcessingException
	 * @throws ProgressCancelledException
	 */
	public void writeResourceWithProgress(ResourceData recurso, IMostrarProgresso mostrarProgresso) throws IOException, ProcessingException, ProgressCancelledException  {
		InputStream streamEntrada = recurso.getInputStream();
		if ( streamEntrada!=null) {
			EncryptingOutputStream outPutStream = openEntry(recurso);
			ResourceCopyTask copiaStreamAcaoProgressiva = new ResourceCopyTask(recurso, recurso.getInputStream(), outPutStream);
			ControleProgresso controleProgresso = new ControleProgresso(copiaStreamAcaoProgressiva,mostrarProgresso);
			controleProgresso.executar();	
		}
	}
	

	
	/**
	 * Finaliza o fluxo de saida e fecha o arquivo de backup
	 * @throws IOException caso ocorra algum erro ao fechar o arquivo de backup
	 */
	public void close() throws IOException {
		zipStream.close();
	}	

	
	
}
