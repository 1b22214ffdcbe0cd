package br.gov.tordetra.comum.progresso;

/**
 * Exibição do progresso de uma ação, fornecida por quem usa o componente
 */
public interface IMostrarProgresso {

	/**
	 * Exibe o progresso da ação
	 * @param objeto objeto sobre o qual a ação é executada
	 * @param percentual percentual concluído, de 0 a 100
	 */
	void mostrarProgresso(Object objeto, int percentual);

	/**
	 * @return true se o usuário cancelou a ação
	 */
	boolean isCancelado();

}
