import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.copiaseguranca.bean.Recurso;
import lanrenor.BackupReader;
import lanrenor.BackupWriter;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Exemplo de uso do componente: grava uma cópia de segurança dos arquivos informados (o primeiro sem
 * criptografia, os demais criptografados), lê a cópia com a mesma senha, lista os recursos e os extrai
 * para a pasta de saída mostrando o progresso.
 * Uso: java -cp "target/classes:target/dependency/*" exemplo/Exemplo.java senha pastaSaida arquivo...
 */
public class Exemplo {

	public static void main(String[] args) throws Exception {
		char[] senha = args[0].toCharArray();
		File saida = new File(args[1]);
		saida.mkdirs();
		String caminho = new File(saida, "copia-" + System.currentTimeMillis() + ".zip").getPath();

		BackupWriter writer = new BackupWriter(caminho, senha);
		for (int i = 2; i < args.length; i++) {
			File arquivo = new File(args[i]);
			writer.addFile(arquivo.getPath(), "arquivo", arquivo.getName(), i > 2);
		}
		writer.save(null);
		System.out.println("Cópia gravada em " + caminho);

		IMostrarProgresso mostrarProgresso = new IMostrarProgresso() {
			public void mostrarProgresso(Object objeto, int percentual) {
				System.out.println("  " + ((Recurso) objeto).getId() + ": " + percentual + "%");
			}

			public boolean isCancelado() {
				return false;
			}
		};
		BackupReader reader = new BackupReader(caminho, senha);
		for (Recurso recurso : reader.getResources()) {
			System.out.printf("%s tipo=%s tamanho=%d criptografado=%b sha1=%s%n", recurso.getId(), recurso.getTipo(),
					recurso.getTamanho(), recurso.isCriptografado(), recurso.getHashSha1());
			File destino = new File(saida, recurso.getId());
			reader.writeResourceWithProgress(recurso.getId(), mostrarProgresso, new FileOutputStream(destino));
			System.out.println("  extraído em " + destino.getPath());
		}
		reader.close();
	}
}
