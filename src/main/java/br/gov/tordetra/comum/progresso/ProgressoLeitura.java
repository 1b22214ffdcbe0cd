package br.gov.tordetra.comum.progresso;

/**
 * Fonte de dados que informa o percentual já lido
 */
public interface ProgressoLeitura {

	/**
	 * @return percentual lido, de 0 a 100
	 */
	int getPercentual();

}
