package br.gov.tordetra.comum.progresso;

import lanrenor.ProcessingException;
import lanrenor.ProgressCancelledException;

/**
 * Executa uma ação progressiva até o fim, exibindo o seu progresso e atendendo ao cancelamento
 */
public class ControleProgresso {

	private static final long INTERVALO_MS = 100;

	private AcaoProgressiva<?, ?> acao;

	private IMostrarProgresso mostrarProgresso;

	private volatile Throwable falha;

	/**
	 * @param acao ação a ser executada
	 * @param mostrarProgresso exibição do progresso da ação
	 */
	public ControleProgresso(AcaoProgressiva<?, ?> acao, IMostrarProgresso mostrarProgresso) {
		this.acao = acao;
		this.mostrarProgresso = mostrarProgresso;
	}

	/**
	 * Executa a ação em outra thread e exibe o seu progresso a cada intervalo, e 100 ao final
	 * @throws ProcessingException o erro registrado pela ação
	 * @throws ProgressCancelledException caso o usuário cancele a ação
	 */
	public void executar() throws ProcessingException, ProgressCancelledException {
		Thread execucao = new Thread(new Runnable() {
			public void run() {
				try {
					ControleProgresso.this.acao.run();
				} catch (Throwable t) {
					ControleProgresso.this.falha = t;
				}
			}
		});
		execucao.start();
		try {
			do {
				this.mostrarProgresso.mostrarProgresso(this.acao.getObjeto(), this.acao.getPercent());
				if (this.mostrarProgresso.isCancelado()) {
					this.acao.cancel();
					execucao.join();
					throw new ProgressCancelledException("Operação cancelada pelo usuário.");
				}
				execucao.join(INTERVALO_MS);
			} while (execucao.isAlive());
		} catch (InterruptedException e) {
			this.acao.cancel();
			Thread.currentThread().interrupt();
			throw new ProgressCancelledException("Operação interrompida.");
		}
		if (this.falha instanceof RuntimeException) {
			throw (RuntimeException) this.falha;
		}
		if (this.falha instanceof Error) {
			throw (Error) this.falha;
		}
		if (this.acao.getErro() != null) {
			throw this.acao.getErro();
		}
		this.mostrarProgresso.mostrarProgresso(this.acao.getObjeto(), 100);
	}

}
