package lanrenor;

/**
 * Exceção lançada por operação de backup
 */

public class BackupRuntimeException extends RuntimeException {
 
	private static final long serialVersionUID = -7825896758653358770L;

	/**
	 * BackupRuntimeException Construtor.
	 */
	public BackupRuntimeException() {}

	/**
	 * BackupRuntimeException
	 * <p>
	 * 
	 * @param mensagem
	 *            mensagem da exceção.
	 */
	public BackupRuntimeException(final String mensagem) {
		super(mensagem);
	}

	/**
	 * BackupRuntimeException
	 * <p>
	 * 
	 * @param mensagem
	 *            mensagem da exceção.
	 * @param causa
	 *            causa da exceção.
	 */
	public BackupRuntimeException(final String mensagem, final Throwable causa) {
		super(mensagem, causa);
	}
 
}
