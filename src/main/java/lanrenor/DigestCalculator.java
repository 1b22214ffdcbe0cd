package lanrenor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Componente pra calculo digest 
 */

public class DigestCalculator {
	/**
	 * Provedor SUN
	 */
	public static final String PROVIDER_SUN = "SUN";
	/**
	 * Algoritmo SHA1
	 */
	public static final String ALGORITHM_SHA1 = "SHA1";
	/**
	 * Algoritmo MD5
	 */
	public static final String ALGORITHM_MD5 = "MD5";
	
	private MessageDigest digest;

	
	/**
	 * Constructor
	 * @param provider nome do provédor de serviço ( ex. SUN, ...)
	 * @param algoritmo nome do algoritmo a ser utilizado ( Ex SHA-1, SHA1, MD5, ...)
	 * @throws BackupException caso o algoritmo ou o provedor não seja encontrado
	 */
	public DigestCalculator(String provider, String algoritmo) {
		try {
			digest = MessageDigest.getInstance(algoritmo, provider);
		} catch (NoSuchAlgorithmException e) {
			throw new BackupException(String.format("Algoritimo não encontrado (%s).", algoritmo), e);
		} catch (NoSuchProviderException e) {
			throw new BackupException(String.format("Provedor de serviço não encontrado (%s).", provider), e);
		}		
	}
	
	/**
	 * @param bytes do digest
	 * @param inicio do digest
	 * @param tamanho do digest
	 */
	public void update(byte[] bytes, int inicio, int tamanho) {
		digest.update(bytes, inicio, tamanho);
	}

	/**
	 * @return codigo digest em hexa decimal
	 */
	public String hexDigest() {
		byte[] hash = digest.digest();
		StringBuilder buffer = new StringBuilder();
		char [] hex = new char[2];
		for (int i = 0; i < hash.length; i++) {
			toHexChars(hash[i],hex);
			buffer.append(hex);
		}
		return buffer.toString();
	}
	
	public byte[] digest(){
		return digest.digest();
	}
	 
	private void toHexChars(byte valor, char[] hex) {
		int d1 = valor  & 0x0f ;
		d1+=(d1<10)?0x30:0x37;
		int d2 = (valor & 0xf0) >> 4;
		d2+=(d2<10)?0x30:0x37;
		hex[0]=(char)d2;
		hex[1]=(char)d1;
	}

}
