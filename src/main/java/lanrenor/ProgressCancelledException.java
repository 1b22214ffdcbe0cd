package lanrenor;

/**
 * Exceção lançada quando o usuário cancela a operação na exibição do progresso
 */

public class ProgressCancelledException extends Exception {

	private static final long serialVersionUID = -2871305560149925216L;

	/**
	 * ProgressCancelledException
	 * <p>
	 * 
	 * @param mensagem
	 *            mensagem da exceção.
	 */
	public ProgressCancelledException(final String mensagem) {
		super(mensagem);
	}

}
