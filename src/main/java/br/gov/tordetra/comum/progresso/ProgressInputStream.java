package br.gov.tordetra.comum.progresso;

import java.io.InputStream;

/**
 * Fluxo de entrada que informa o progresso da sua leitura
 */
public abstract class ProgressInputStream extends InputStream implements ProgressoLeitura {

	/**
	 * @return percentual lido do fluxo, de 0 a 100
	 */
	public abstract int getProgress();

	/**
	 * @see br.gov.tordetra.comum.progresso.ProgressoLeitura#getPercentual()
	 */
	public int getPercentual() {
		return getProgress();
	}

}
