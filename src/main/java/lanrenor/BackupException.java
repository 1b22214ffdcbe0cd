/*
 * Unchecked wrapper for backup failures, so callers need not declare it; it carries a message and
 * an optional cause.
 */
package lanrenor;

public class BackupException extends RuntimeException {
	private static final long serialVersionUID = -7825896758653358770L;

	public BackupException() {
		super();
	}

	public BackupException(String mensagem) {
		super(mensagem);
	}

	public BackupException(String mensagem, Throwable causa ) {
		super(mensagem, causa);
	}

}
