/*
 * Copies one input stream into one or more output streams in chunks of BackupConstants.BUFFER_SIZE
 * bytes, as a progress-reporting action, then closes the input and the outputs. Progress is read
 * from the input when it is a ProgressoLeitura, and cancel stops the copy loop. Read, write and
 * close failures are recorded through setErro instead of being thrown.
 */
package lanrenor;

import br.gov.tordetra.comum.progresso.AcaoProgressiva;
import br.gov.tordetra.comum.progresso.ProgressoLeitura;
import br.gov.tordetra.copiaseguranca.bean.Recurso;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResourceCopyTask extends AcaoProgressiva<Recurso, Integer> {
	
	private Recurso recurso;
	private  InputStream inputStream;
	private  OutputStream[] outputStreams;
	/**
	 * Checked only after each read, so once set, the chunk just read is dropped rather than
	 * written.
	 */
	private  boolean cancelled = false;

	public ResourceCopyTask(Recurso recurso, InputStream inputStream, OutputStream... outputStreans) {
		this.recurso = recurso;
		this.outputStreams = outputStreans;
		this.inputStream = inputStream;
	}

	/**
	 * Leaves recurso null, so getObjeto returns null for tasks built this way.
	 */
	public ResourceCopyTask(InputStream inputStream, OutputStream... outputStreans) {
		this.outputStreams = outputStreans;
		this.inputStream = inputStream;
	}

	/**
	 * Cancela a operação
	 */
	public void cancel(){
		this.cancelled = true;
	}
	
	/**
	 * retorna o recurso que está sendo copiado
	 * @see br.gov.tordetra.comum.progresso.AcaoProgressiva#getObjeto()
	 */
	@Override
	public Recurso getObjeto() {
		return this.recurso;
	}
	

	/**
	 *  Retorna percentual do processo de leitura ( baseado na leitura do stream de entrada )
	 */
	@Override
	public int getPercent() {
		if(inputStream instanceof ProgressoLeitura){
			return ((ProgressoLeitura)inputStream).getPercentual();
		}
		// Without a ProgressoLeitura input, progress is reported as complete at once.
		return 100;
	}

	/**
	 * Executa cópia
	 */
	public void run() {
		try {
			int bytesLidos=0; 
			byte[] bufferArray = new byte[BackupConstants.BUFFER_SIZE];
			while (((bytesLidos = inputStream.read(bufferArray)) != -1) && !cancelled) {
				for (OutputStream outputStream : outputStreams) {
					outputStream.write(bufferArray, 0, bytesLidos);
				}	
			}
		} catch (IOException e) {
			super.setErro(new ProcessingException("Erro ao copiar Stream.",e));
		} finally {
			try {
				this.inputStream.close();
				for (OutputStream outputStream : outputStreams) {
					// Closing finalizes each output; an EncryptingOutputStream writes its final
					// cipher bytes, size and SHA1 here.
					outputStream.close();
				}	
			} catch (IOException e) {
				super.setErro(new ProcessingException("Erro ao copiar Stream.",e));
			}
		}
	}

	
}
