/*
 * Reads one resource from a source stream, decrypting with DES when the resource is marked
 * encrypted. It computes SHA-1 over the plain bytes and compares it with the stored hash when the
 * source ends. Reads go through fillBuffer, which serves bytes from outputBuffer and calls
 * refillBuffer to pull and decode the next block. Each byte handed to the caller is counted for
 * progress and, if a copy target was given, written there too. To skip the check, call
 * setValidateHash(false) before the final read.
 */
package lanrenor;

import br.gov.tordetra.comum.progresso.ProgressInputStream;
import br.gov.tordetra.copiaseguranca.bean.Recurso;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

public class ResourceInputStream extends ProgressInputStream {

	private InputStream source;

	private OutputStream copyTarget;
	
	private Recurso resource;

	private DesCipher cipher;
	
	private DigestCalculator digest;
	
	/**
	 * The expected total supplied by the caller; only available and getProgress use it.
	 */
	private float totalBytes = 0;	
	
	private int bytesRead = 0;
	
	private boolean validateHash = true;

	private static final int OUTPUT_BUFFER_SIZE = 6144;
	
	/**
	 * Leaves 1024 spare bytes in outputBuffer. A cipher update may emit up to 7 held-back bytes
	 * beyond its input, so 5120 + 7 = 5127 still fits in 6144.
	 */
	private static final int INPUT_BUFFER_SIZE = OUTPUT_BUFFER_SIZE - 1024;
	
	public ResourceInputStream( InputStream inputStream, Recurso recurso, SecretKey secretKey, long totalbytes ) {
		this.totalBytes = totalbytes;
		this.source = inputStream;
		this.resource = recurso;
		this.digest = new DigestCalculator(DigestCalculator.PROVIDER_SUN, DigestCalculator.ALGORITHM_SHA1);
		if (this.resource.isCriptografado()) {
			this.cipher = new DesCipher();
			this.cipher.initDecrypt(secretKey);
		}
	}
	
	public ResourceInputStream( InputStream inputStream, Recurso recurso, SecretKey secretKey, long totalbytes, OutputStream outputStream  ) {
		this( inputStream, recurso, secretKey, totalbytes );
		this.copyTarget = outputStream;
	}

	public int read() throws IOException {
		byte[] buffer = new byte[1];
		int bytesLidos = read(buffer);
		// Masks to 0..255 so that a 0xFF byte is not mistaken for the -1 end marker.
		if (bytesLidos > 0 ) {
			return buffer[0] & 0xFF;
		}
		return -1;
	}

	public int available() throws IOException {
		return (int) this.totalBytes - this.bytesRead;
	}

	public void close() throws IOException {
		this.source.close();
		if (this.copyTarget != null) {
			this.copyTarget.close();
		}
	}

	public synchronized void mark(int readlimit) {
		this.source.mark(readlimit);
	}

	public boolean markSupported() {
		return false;
	}

	public int read(byte[] bufferDestino, int inicioDestino, int qtdBytesDestino) throws IOException {
		int qtdbytes = fillBuffer(bufferDestino, inicioDestino, qtdBytesDestino );
		if (qtdbytes  > 0 ) {
			this.bytesRead += qtdbytes;
			if (this.copyTarget != null) {
				// Only bytes actually delivered are copied, so the target holds plain bytes up to
				// the point reading reached.
				this.copyTarget.write(bufferDestino, inicioDestino, qtdbytes);
			}
			return qtdbytes; 
		}
		// A zero-length request returns 0; otherwise getting no bytes means end of stream.
		return qtdBytesDestino == 0 ? 0 : -1;		
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset não suportado.");
	}

	public long skip(long n) throws IOException {
		return super.skip(n);
	}

	public boolean equals(Object obj) {
		return this.source.equals(obj);
	}

	public int hashCode() {
		return this.source.hashCode();
	}

	public String toString() {
		return this.source.toString();
	}
	
	@Override
	public int getProgress() {
		try {
			// bytesRead is promoted to float; for example, 1536 of 6144 bytes gives 0.25, which
			// returns 25.
			float f = this.bytesRead / this.totalBytes;
			return (int) ( f * 100);
		}catch(Exception e ) {
			e.printStackTrace();
			return 100;
		}
	}
	
	private byte[] outputBuffer = new byte[OUTPUT_BUFFER_SIZE];
	private byte[] inputBuffer = new byte[INPUT_BUFFER_SIZE];
	private int bufferOffset = 0;
	private int bufferAvailable = 0;
	private boolean endOfStream = false;
	
	// copia os dados do buffer para o destino, reabastecendo o buffer a partir da origem quando preciso
	private int fillBuffer( byte[] bufferDestino, int inicioDestino, int qtdBytesDestino ) throws IOException {
		if (  this.bufferAvailable >= qtdBytesDestino ) {
			System.arraycopy(this.outputBuffer, this.bufferOffset, bufferDestino, inicioDestino, qtdBytesDestino);
			this.bufferAvailable -= qtdBytesDestino;
			this.bufferOffset += qtdBytesDestino;
			return qtdBytesDestino;
		} else {
			// Once the source is exhausted, leftover bytes are returned first and then 0, which
			// read turns into -1.
			if( this.endOfStream ) {
				if (this.bufferAvailable > 0 ) {
					System.arraycopy(this.outputBuffer, this.bufferOffset, bufferDestino, inicioDestino, this.bufferAvailable);
					int qtdBytesTemp = this.bufferAvailable;
					this.bufferAvailable = 0;
					this.bufferOffset = 0;
					return qtdBytesTemp;
				}
				return 0;
			}
			// Example: with 100 bytes buffered and a 250-byte request, 100 are copied, a new block
			// is loaded and the recursive call copies the remaining 150, repeating until the
			// request is met or the source ends.
			System.arraycopy(this.outputBuffer, this.bufferOffset, bufferDestino, inicioDestino, this.bufferAvailable);
			int qtdBytesCopiados = this.bufferAvailable;
			refillBuffer();
			return qtdBytesCopiados + fillBuffer( bufferDestino, inicioDestino + qtdBytesCopiados	, qtdBytesDestino - qtdBytesCopiados);
		}
	}
	
	// lê o próximo bloco (decifrando-o se preciso), atualiza o SHA-1 e o confere no fim do fluxo
	private void refillBuffer() throws IOException {
		this.bufferOffset = 0;
		if (this.resource.isCriptografado()) {
			// A source read of 0 bytes is treated as end of stream, the same as -1.
			int bytesLidos = this.source.read(this.inputBuffer, 0 , this.inputBuffer.length);
			
			if (bytesLidos > 0) {
				int bytesDecrip = this.cipher.updateInto(this.inputBuffer, 0, bytesLidos, this.outputBuffer, 0);
				this.digest.update(this.outputBuffer, 0, bytesDecrip);
				this.bufferAvailable = bytesDecrip;
			} else {
				this.endOfStream = true;
				// finish runs once, at the end; its bytes go into the digest before the check.
				byte[] bufferFinal =  this.cipher.finish();
				System.arraycopy(bufferFinal, 0, this.outputBuffer, 0, bufferFinal.length );
				this.digest.update(bufferFinal, 0, bufferFinal.length);
				// The check uses the decrypted bytes, not the ciphertext; a resource with no
				// stored hash fails unless validation is off.
				if ( this.validateHash && ! this.digest.hexDigest().equals(this.resource.getHashSha1())) {
					throw new BackupRuntimeException( String.format("Hash inválido.(%s)", this.resource.getId()));
				}
				this.bufferAvailable = bufferFinal.length ;
			}
		} else {
			int bytesLidos = this.source.read(this.outputBuffer,  0, this.outputBuffer.length);
			if (bytesLidos <= 0 ) {
				this.endOfStream = true;
				
				if ( this.validateHash && ! this.digest.hexDigest().equals(this.resource.getHashSha1())) {
					throw new BackupRuntimeException( String.format("Hash inválido.(%s)", this.resource.getId()));
				}
			} else {				
				this.digest.update(this.outputBuffer,  0, bytesLidos);
			}
			// At end of stream this stores a count of zero or less, which fillBuffer never copies
			// because it checks endOfStream first.
			this.bufferAvailable = bytesLidos;
		}
	}

	public boolean isValidateHash() {
		return validateHash;
	}

	public void setValidateHash( boolean validarHash ) {
		this.validateHash = validarHash;
	}


}
