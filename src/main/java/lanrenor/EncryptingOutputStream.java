package lanrenor;

import br.gov.tordetra.copiaseguranca.bean.ResourceData;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

/**
 *  Uma saída de dados ( OutPutStream) para gravar um metadado do backup
 */
public class EncryptingOutputStream extends OutputStream {

	private ZipOutputStream zipStream;
	private ResourceData resource;
	private ZipBackupWriter writer;
	private DigestCalculator digest;
	private DesCipher cipher = null;
	private int totalBytes=0;	
	private  byte[] buffer = new byte[BackupConstants.BUFFER_SIZE];
	private boolean closed = false;


	/**
	 * 
	 * @param compactadorZip gerenciador do arquivo de backup
	 * @param zipOutputStream fluxo de saída do arquivo de backup
	 * @param recurso recurso a ser gravado
	 * @throws IOException 
	 */
	public EncryptingOutputStream(ZipBackupWriter compactadorZip, ZipOutputStream zipOutputStream, ResourceData recurso) throws IOException {
		this.zipStream = zipOutputStream;
		this.resource = recurso;
		this.writer = compactadorZip;
		ZipEntry ze = new ZipEntry(resource.getId());
		ze.setMethod(ZipEntry.DEFLATED);
		this.digest = new DigestCalculator(DigestCalculator.PROVIDER_SUN, DigestCalculator.ALGORITHM_SHA1); 
		if (recurso.isCriptografado()) {
			this.cipher = new DesCipher();
			SecretKey secretKey = this.cipher.generateEncryptionKey();
			resource.setSecretKey(secretKey);
		} 
		zipStream.putNextEntry(ze);
	}


	@Override
	public void close() throws IOException {
		if (this.closed) {
			return;
		}
		this.closed = true;
		// persiste os bytes finais da criptografia
		if (this.resource.isCriptografado()) { 
			byte[] bytesFinal = cipher.finish();
			zipStream.write(bytesFinal, 0, bytesFinal.length);
		}

		this.resource.setTamanho(totalBytes);
		this.resource.setHashSha1(digest.hexDigest());
		writer.setOutputOpen(false); 
		zipStream.closeEntry();
	}

	

	
	@Override
	public void flush() throws IOException {
		this.zipStream.flush();
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}


	@Override
	public void write(int b) throws IOException {
		byte[] buffer = new byte[1];
		buffer[0] = (byte) b;
		write(buffer,0,1);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (!this.resource.isCriptografado()) {
			  zipStream.write(b, off,len);
		 } else {
			 // a cifra devolve também os bytes (menos de um bloco de 8) retidos das escritas anteriores
			 byte bufferEncArray[] = ensureBuffer(len + 8);
			 int bytesEnc = cipher.updateInto(b, off, len,bufferEncArray,0); 
			 zipStream.write(bufferEncArray, 0, bytesEnc);
		 }	
		digest.update(b, off, len);
		totalBytes+=len;
	}



 
	private byte[] ensureBuffer(int tamanho) {
		if ( buffer.length < tamanho) {buffer = new byte[tamanho];}
		return buffer;
	}




}
