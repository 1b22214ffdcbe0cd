/*
 * Holds secret keys in a JCEKS key store, either loaded from a stream with a password or created
 * empty. It exports the store back to bytes with that same password. Each key is stored under a
 * resource id with BackupConstants.EMPTY_CHARS as the entry password, so the store password is the
 * only one callers supply.
 */
package lanrenor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;

public class KeyStoreManager {
	
	public static final String PROVIDER_NAME = "SunJCE";
	public static final String KEYSTORE_TYPE = "JCEKS";
	private char[] password;
	private KeyStore keyStore;
	
	public KeyStoreManager( char[] senha, InputStream inputStream ) {
		this.password =  senha;
		try {
			this.keyStore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
			// The stream is closed here after loading, so callers must not reuse it.
			this.keyStore.load(inputStream, senha );
			inputStream.close();
		} catch (Exception e) {
			throw new BackupException( "Erro ao criar keystore.", e);
		}
	}

	public KeyStoreManager( char[] senha ) {
		try {
			this.keyStore = KeyStore.getInstance(KEYSTORE_TYPE, PROVIDER_NAME);
			this.keyStore.load(null);
			this.password =  senha ;
		} catch (Exception e) {
			throw new BackupException( "Erro ao criar keystore.", e);
		}
	}
	
	/**
	 * An existing entry with the same name is replaced.
	 */
	public void setKey( String nome, SecretKey key ) {
		try {
			this.keyStore.setKeyEntry(nome, key, BackupConstants.EMPTY_CHARS, null);
		} catch (KeyStoreException e) {
			throw new BackupException("Erro ao inserir chave.", e);
		}
	}
	
	/**
	 * Returns null when no entry has that name.
	 */
	public SecretKey getKey( String nome ) {
		try {
			return (SecretKey)this.keyStore.getKey(nome, BackupConstants.EMPTY_CHARS);
		} catch (Exception e) {
			throw new BackupException("Erro ao recuperar chave.", e);
		}
	}
	
	public InputStream exportKeyStore()  {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			keyStore.store(out, this.password);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new BackupException( "Erro ao gerar o keyStore.",e);
		}
			
	}

}
