package br.gov.tordetra.comum.progresso;

import lanrenor.ProcessingException;

/**
 * Ação executada sob um {@link ControleProgresso}, que informa o seu percentual e pode ser cancelada
 * @param <T> tipo do objeto sobre o qual a ação é executada
 * @param <R> tipo do resultado da ação
 */
public abstract class AcaoProgressiva<T, R> implements Runnable {

	private ProcessingException erro;

	/**
	 * @return objeto sobre o qual a ação é executada
	 */
	public abstract T getObjeto();

	/**
	 * @return percentual concluído da ação, de 0 a 100
	 */
	public abstract int getPercent();

	/**
	 * Cancela a ação
	 */
	public abstract void cancel();

	/**
	 * @return erro ocorrido na execução, ou null
	 */
	public ProcessingException getErro() {
		return this.erro;
	}

	/**
	 * Registra o erro ocorrido na execução
	 * @param erro erro ocorrido
	 */
	protected void setErro(ProcessingException erro) {
		this.erro = erro;
	}

}
