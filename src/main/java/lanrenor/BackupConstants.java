package lanrenor;

/**
 * Constantes do componente de Backup
 */

public class BackupConstants {

	/**Version*/
	@SuppressWarnings("nls")
	public static final String VERSION = "1.0.0";
	
	/**Sufixo do nome do arquivo de backup de metadados do componente de backup quando gerado em xml.*/
	@SuppressWarnings("nls")
	public static final String METADATA_XML_SUFFIX = ".metadados.xml";
	
	/**Sufixo do nome do arquivo de backup de metadados do componente de backup*/
	@SuppressWarnings("nls")
	public static final String METADATA_CTG_SUFFIX = ".metadados.ctg";
	
	/**Sufixo do nome do arquivo de backup de metadados do componente de backup*/
	@SuppressWarnings("nls")
	public static final String METADATA_KS_SUFFIX = ".metadados.ks";
	
	public static final char[] EMPTY_CHARS = new char[0];
	 
	public static final int BUFFER_SIZE = 1024;
	
	   
	
}
