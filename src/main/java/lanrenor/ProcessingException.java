package lanrenor;

/**
 * Exceção lançada quando ocorre erro durante o processamento de uma ação progressiva
 */

public class ProcessingException extends Exception {

	private static final long serialVersionUID = 3319462216408385517L;

	/**
	 * ProcessingException
	 * <p>
	 * 
	 * @param mensagem
	 *            mensagem da exceção.
	 * @param causa
	 *            causa da exceção.
	 */
	public ProcessingException(final String mensagem, final Throwable causa) {
		super(mensagem, causa);
	}

}
