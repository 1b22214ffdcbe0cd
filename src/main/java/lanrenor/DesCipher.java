/*
 * Wraps one DES Cipher from SunJCE. Call generateEncryptionKey or initDecrypt first, then feed
 * data through updateBytes or updateInto, and end with finish. The bare "DES" name takes the
 * provider's default mode and padding.
 */
package lanrenor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public class DesCipher {
	public static final String ALGORITHM = "DES";
	public static final String PROVIDER_NAME = "SunJCE";
	
	private int mode;
	private SecretKey key;
	private Cipher cipher;
	
	public DesCipher() {
		try {
			this.cipher = Cipher.getInstance(ALGORITHM, PROVIDER_NAME);
		} catch( Exception e ) {
			throw new BackupException("Erro ao criar encriptador.", e);
		}
	}
	
	/**
	 * Each call makes a fresh random key and re-initialises the cipher to encrypt; the caller must
	 * keep the returned key to decrypt later.
	 */
	public SecretKey generateEncryptionKey() {
		this.mode = Cipher.ENCRYPT_MODE;
		try {
			this.key = KeyGenerator.getInstance(ALGORITHM, PROVIDER_NAME).generateKey();
			this.cipher.init(this.mode, key);
			return key;
		} catch( Exception e ) {			
			throw new BackupException("Erro ao iniciar encriptador.", e);
		}
	}
	
	public void initDecrypt( SecretKey key ) {
		this.mode =  Cipher.DECRYPT_MODE;
		try {
			this.key = key;
			this.cipher.init(this.mode, this.key);
		}catch(Exception e ) {
			throw new BackupException("Erro ao iniciar encriptador.", e);
		}
	}
	
	public byte[] updateBytes( byte[] origem, int inicio, int tamanho ) {
		return this.cipher.update(origem, inicio, tamanho);
	}
	
	/**
	 * Writes into destino and returns the count; a destination too small for the output raises
	 * BackupException.
	 */
	public int updateInto( byte[] origem, int inicioOrigem, int tamanhoOrigem, byte[] destino, int inicioDestino ) {
		try {
			return this.cipher.update(origem, inicioOrigem, tamanhoOrigem, destino, inicioDestino);
		} catch (ShortBufferException e) {
			throw new BackupException("Erro ao atualizar encriptador.", e);
		}
	}
		
	/**
	 * Returns what the cipher still holds after padding is added or removed; a failure such as bad
	 * padding on decrypt becomes BackupException.
	 */
	public byte[] finish() {
		try {
			return this.cipher.doFinal();
		} catch (Exception e) {
			throw new BackupException("Erro ao finalizar encriptador.", e);
		}
	}
	
}
