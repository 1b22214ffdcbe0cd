/*
 * Tests the backup component only through its public API: each test builds a backup in a fresh
 * temporary folder with BackupWriter, reopens it with BackupReader and compares what comes back
 * with the bytes that were written. Content comes from dados, which returns the same bytes for the
 * same size, so a test can regenerate the expected data instead of keeping it. Mostrador and
 * FluxoComProgresso play the client's side of the progress protocol. alteraEntrada and
 * abertoNoProcesso tamper with a finished file and inspect the process's open descriptors, so the
 * tests can check hash verification and cleanup after a failure.
 */
package lanrenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.comum.progresso.ProgressInputStream;
import br.gov.tordetra.copiaseguranca.bean.Recurso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Testes do componente de backup, pelo uso que um cliente faz de BackupWriter e BackupReader.
 */
public class BackupTest {

	/**
	 * One password shared by writers and readers; readerRecusaSenhaErradaEArquivoAusente reopens
	 * with a different one to check that it is rejected.
	 */
	private static final char[] SENHA = "s3nha".toCharArray();

	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so every test can
	 * reuse names such as "falha.zip" in caminho.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private static byte[] dados(int tamanho) {
		byte[] bytes = new byte[tamanho];
		// The size is also the seed, so dados(20000) always yields the same 20000 bytes and two
		// calls compare equal with assertArrayEquals.
		new Random(tamanho).nextBytes(bytes);
		return bytes;
	}

	private static String sha1(byte[] bytes) throws Exception {
		// The signum 1 makes the digest a positive number, and %040X pads it to 40 uppercase hex
		// digits, so a digest whose first byte is zero still yields 40 characters rather than 39.
		return String.format("%040X", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
	}

	private String caminho(String nome) {
		return new File(this.pasta.getRoot(), nome).getPath();
	}

	/** Backup com "p" plano e "c" criptografado, de 20.000 bytes cada (mais que o buffer de 8 KiB de readAllBytes). */
	private String backupSimples() throws Exception {
		String caminho = caminho("simples.zip");
		BackupWriter writer = new BackupWriter(caminho, SENHA);
		writer.addStream(new ByteArrayInputStream(dados(20000)), "t", "p", false);
		writer.addStream(new ByteArrayInputStream(dados(20000)), "t", "c", true);
		writer.save(null);
		return caminho;
	}

	/** Exibição de progresso do cliente: guarda os percentuais e cancela quando pedido. */
	private static class Mostrador implements IMostrarProgresso {
		/**
		 * Every reported percentage is kept in order; the tests check only the last one, which
		 * ControleProgresso.executar sets to 100 after a run that ends without error.
		 */
		List<Integer> percentuais = new ArrayList<Integer>();
		/**
		 * Read by the polling loop in ControleProgresso; setting it to true makes the first check
		 * cancel the action.
		 */
		boolean cancelar;

		public void mostrarProgresso(Object objeto, int percentual) {
			this.percentuais.add(percentual);
		}

		public boolean isCancelado() {
			return this.cancelar;
		}
	}

	/** Fluxo de entrada do cliente que informa o progresso da leitura. */
	private static class FluxoComProgresso extends ProgressInputStream {
		private ByteArrayInputStream origem;
		private int total;

		FluxoComProgresso(byte[] bytes) {
			this.origem = new ByteArrayInputStream(bytes);
			this.total = bytes.length;
		}

		public int read() {
			return this.origem.read();
		}

		public int read(byte[] b, int inicio, int tamanho) {
			return this.origem.read(b, inicio, tamanho);
		}

		public int getProgress() {
			// total minus available is the number of bytes already consumed. Multiplying before
			// dividing keeps integer precision: 25000 of 50000 read gives 100*25000/50000 = 50.
			return 100 * (this.total - this.origem.available()) / this.total;
		}
	}

	/**
	 * Rewrites the zip with the same entry names in the same order and flips the lowest bit of
	 * byte 10 of the entry id, which must hold at least 11 bytes. Every entry is read into memory,
	 * and the ZipFile is closed before FileOutputStream truncates the same path.
	 */
	private static void alteraEntrada(String caminho, String id) throws IOException {
		Map<String, byte[]> entradas = new LinkedHashMap<String, byte[]>();
		try (ZipFile zip = new ZipFile(caminho)) {
			for (ZipEntry entrada : Collections.list(zip.entries())) {
				entradas.put(entrada.getName(), zip.getInputStream(entrada).readAllBytes());
			}
		}
		entradas.get(id)[10] ^= 1;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(caminho))) {
			for (Map.Entry<String, byte[]> entrada : entradas.entrySet()) {
				zip.putNextEntry(new ZipEntry(entrada.getKey()));
				zip.write(entrada.getValue());
				zip.closeEntry();
			}
		}
	}

	/** Diz se este processo ainda mantém o arquivo aberto (descritores em /proc, Linux). */
	private static boolean abertoNoProcesso(String caminho) throws IOException {
		// Depends on /proc/self/fd, so it works only on Linux. Each descriptor is a symbolic link
		// to the file it holds, and a prefix match also catches paths that start with caminho.
		try (Stream<Path> descritores = Files.list(Paths.get("/proc/self/fd"))) {
			return descritores.anyMatch(fd -> alvo(fd).startsWith(caminho));
		}
	}

	private static String alvo(Path ligacao) {
		// A descriptor can close between listing and reading, for example the one used by the
		// listing itself; such a link is treated as not matching.
		try {
			return Files.readSymbolicLink(ligacao).toString();
		} catch (IOException e) {
			return "";
		}
	}

	@Test
	public void criaBackupComSenhaEListaOsRecursos() throws Exception {
		File arquivo = this.pasta.newFile("origem.bin");
		Files.write(arquivo.toPath(), dados(3000));
		String caminho = caminho("copia.zip");
		BackupWriter writer = new BackupWriter(caminho, SENHA);
		writer.addFile(arquivo.getPath(), "arquivo", "plano", false);
		writer.addStream(new ByteArrayInputStream(dados(5000)), "fluxo", "cifrado", true);
		writer.save(null);

		BackupReader reader = new BackupReader(caminho, SENHA);
		assertEquals(2, reader.getResources().size());
		Recurso plano = reader.getResource("plano");
		assertEquals("arquivo", plano.getTipo());
		assertEquals(3000, plano.getTamanho());
		assertEquals(sha1(dados(3000)), plano.getHashSha1());
		assertFalse(plano.isCriptografado());
		Recurso cifrado = reader.getResource("cifrado");
		assertEquals("fluxo", cifrado.getTipo());
		assertEquals(5000, cifrado.getTamanho());
		assertEquals(sha1(dados(5000)), cifrado.getHashSha1());
		assertTrue(cifrado.isCriptografado());
		assertArrayEquals(dados(5000), reader.openResource("cifrado").readAllBytes());
		reader.close();

		try (ZipFile zip = new ZipFile(caminho)) {
			assertArrayEquals(dados(3000), zip.getInputStream(zip.getEntry("plano")).readAllBytes());
			// Only the encrypted entry must differ from its source bytes; the plain entry at the
			// line above is stored exactly as given.
			assertFalse(Arrays.equals(dados(5000), zip.getInputStream(zip.getEntry("cifrado")).readAllBytes()));
			String xml = new String(zip.getInputStream(zip.getEntry(".metadados.xml")).readAllBytes(), "UTF-8");
			// The XML is passed as the assertion message so that a failure prints the metadata
			// that was actually written.
			assertTrue(xml, xml.contains("id=\"cifrado\"") && xml.contains("dataCriacão="));
			assertTrue(zip.getEntry(".metadados.ctg") != null && zip.getEntry(".metadados.ks") != null);
		}
	}

	@Test
	public void criaBackupSemSenha() throws Exception {
		String caminho = caminho("sem-senha.zip");
		BackupWriter writer = new BackupWriter(caminho);
		// Without a password the "c" resource is still flagged as encrypted, and the round trip
		// must still return the original 100 bytes.
		writer.addStream(new ByteArrayInputStream(dados(100)), "t", "c", true);
		writer.saveQuietly();
		BackupReader reader = new BackupReader(caminho);
		assertArrayEquals(dados(100), reader.openResource("c").readAllBytes());
		reader.close();
	}

	@Test
	public void escreveRecursoPorFluxoDeSaida() throws Exception {
		String caminho = caminho("saida.zip");
		BackupWriter writer = new BackupWriter(caminho, SENHA);
		OutputStream saida = writer.createResource("t", "c", true);
		// Writes 5 + 6995 = 7000 bytes in two calls to check that the chunks are joined. The
		// double close that follows must not fail or change the stored size.
		saida.write(dados(7000), 0, 5);
		saida.write(dados(7000), 5, 6995);
		saida.close();
		saida.close();
		writer.save(null);
		BackupReader reader = new BackupReader(caminho, SENHA);
		assertEquals(7000, reader.getResource("c").getTamanho());
		assertArrayEquals(dados(7000), reader.openResource("c").readAllBytes());
		reader.close();
	}

	@Test
	public void salvaComProgressoECancela() throws Exception {
		String caminho = caminho("progresso.zip");
		BackupWriter writer = new BackupWriter(caminho, SENHA);
		writer.addProgressStream(new FluxoComProgresso(dados(50000)), "t", "c", true);
		Mostrador mostrador = new Mostrador();
		writer.save(mostrador);
		assertEquals(Integer.valueOf(100), mostrador.percentuais.get(mostrador.percentuais.size() - 1));
		BackupReader reader = new BackupReader(caminho, SENHA);
		assertArrayEquals(dados(50000), reader.openResource("c").readAllBytes());
		reader.close();

		String cancelado = caminho("cancelado.zip");
		BackupWriter cancelavel = new BackupWriter(cancelado, SENHA);
		cancelavel.addProgressStream(new FluxoComProgresso(dados(50000)), "t", "c", false);
		// The same Mostrador is reused; once cancelar is set, ControleProgresso calls cancel on
		// the action, waits for its thread and throws ProgressCancelledException. No file may
		// remain at the path.
		mostrador.cancelar = true;
		assertThrows(ProgressCancelledException.class, () -> cancelavel.save(mostrador));
		assertFalse(new File(cancelado).exists());
	}

	@Test
	public void leRecursoMaiorQueOBufferInteiro() throws Exception {
		BackupReader reader = new BackupReader(backupSimples(), SENHA);
		// Both resources are 20000 bytes, more than the 8 KiB buffer used by readAllBytes, so each
		// read goes through several refills.
		assertArrayEquals(dados(20000), reader.openResource("p").readAllBytes());
		assertArrayEquals(dados(20000), reader.openResource("c").readAllBytes());
		reader.close();
	}

	@Test
	public void extraiRecursoParaArquivo() throws Exception {
		BackupReader reader = new BackupReader(backupSimples(), SENHA);
		String saida = caminho("extraido.bin");
		reader.extractResource("c", saida);
		assertArrayEquals(dados(20000), Files.readAllBytes(new File(saida).toPath()));
		reader.close();
	}

	@Test
	public void copiaRecursoParaVariosFluxos() throws Exception {
		BackupReader reader = new BackupReader(backupSimples(), SENHA);
		ByteArrayOutputStream um = new ByteArrayOutputStream();
		ByteArrayOutputStream dois = new ByteArrayOutputStream();
		reader.writeResource("c", um, dois);
		assertArrayEquals(dados(20000), um.toByteArray());
		assertArrayEquals(dados(20000), dois.toByteArray());

		ByteArrayOutputStream copia = new ByteArrayOutputStream();
		// The bytes reach copia only as entrada is read, so copia is checked after readAllBytes.
		InputStream entrada = reader.openAndCopy("p", copia);
		assertArrayEquals(dados(20000), entrada.readAllBytes());
		entrada.close();
		assertArrayEquals(dados(20000), copia.toByteArray());
		reader.close();
	}

	@Test
	public void copiaRecursoComProgressoECancela() throws Exception {
		BackupReader reader = new BackupReader(backupSimples(), SENHA);
		Mostrador mostrador = new Mostrador();
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		reader.writeResourceWithProgress("c", mostrador, saida);
		assertArrayEquals(dados(20000), saida.toByteArray());
		assertEquals(Integer.valueOf(100), mostrador.percentuais.get(mostrador.percentuais.size() - 1));

		mostrador.cancelar = true;
		assertThrows(ProgressCancelledException.class, () -> reader.writeResourceWithProgress("p", mostrador, new ByteArrayOutputStream()));
		reader.close();
	}

	@Test
	public void verificaSeORecursoEstaNoArquivo() throws Exception {
		String caminho = caminho("verifica.zip");
		BackupWriter writer = new BackupWriter(caminho, SENHA);
		writer.addStream(new ByteArrayInputStream(dados(10)), "t", "presente", false);
		// A null stream still creates a metadata entry: the resource is counted in getResources,
		// but verifyResource reports that its content is not in the archive.
		writer.addStream(null, "t", "ausente", false);
		writer.save(null);
		BackupReader reader = new BackupReader(caminho, SENHA);
		assertEquals(2, reader.getResources().size());
		assertTrue(reader.verifyResource("presente"));
		assertFalse(reader.verifyResource("ausente"));
		reader.close();
	}

	@Test
	public void writerRecusaCaminhoExistenteIdRepetidoArquivoAusenteESegundoFluxoAberto() throws Exception {
		File existente = this.pasta.newFile("existente.zip");
		Files.write(existente.toPath(), dados(10));
		assertThrows(BackupException.class, () -> new BackupWriter(existente.getPath(), SENHA));
		assertArrayEquals(dados(10), Files.readAllBytes(existente.toPath()));

		BackupWriter writer = new BackupWriter(caminho("novo.zip"), SENHA);
		writer.addStream(new ByteArrayInputStream(dados(10)), "t", "a", false);
		assertThrows(BackupException.class, () -> writer.addStream(new ByteArrayInputStream(dados(10)), "t", "a", false));
		assertThrows(BackupException.class, () -> writer.addFile(caminho("nao-existe.bin"), "t", "b", false));
		// This stream is left open on purpose, so the next createResource call must be rejected.
		writer.createResource("t", "c", false);
		assertThrows(BackupException.class, () -> writer.createResource("t", "d", false));
	}

	@Test
	public void saveComFluxoComFalhaNaoDeixaArquivo() throws Exception {
		// Each case pairs the message of the IOException thrown by the source stream with a
		// fragment that the BackupException message must contain. The last case covers a message
		// that matches neither of the others.
		String[][] casos = { { "No space left on device", "Não há espaço suficiente" },
				{ "As informações do banco estão inconsistentes.", "Exclua a escrituração" },
				{ "falha qualquer", "Erro ao criar cópia de segurança." } };
		for (final String[] caso : casos) {
			String caminho = caminho("falha.zip");
			BackupWriter writer = new BackupWriter(caminho, SENHA);
			writer.addStream(new InputStream() {
				public int read() throws IOException {
					throw new IOException(caso[0]);
				}
			}, "t", "a", false);
			// The path can be reused in every iteration because the failed save must leave no file
			// behind.
			BackupException e = assertThrows(BackupException.class, () -> writer.save(null));
			assertTrue(e.getMessage(), e.getMessage().contains(caso[1]));
			assertFalse(new File(caminho).exists());
			// Also checks that no descriptor for the failed file remains open in this process.
			assertFalse(abertoNoProcesso(caminho));
		}
	}

	@Test
	public void readerRecusaSenhaErradaEArquivoAusente() throws Exception {
		String caminho = backupSimples();
		assertThrows(BackupException.class, () -> new BackupReader(caminho, "errada".toCharArray()));
		assertThrows(BackupException.class, () -> new BackupReader(caminho("nao-existe.zip"), SENHA));
	}

	@Test
	public void idDesconhecidoNaLeitura() throws Exception {
		BackupReader reader = new BackupReader(backupSimples(), SENHA);
		String id = "desconhecido";
		// Each of the four read paths must reject the unknown id with BackupException, while
		// verifyResource only returns false.
		assertThrows(BackupException.class, () -> reader.openResource(id));
		assertThrows(BackupException.class, () -> reader.openAndCopy(id, new ByteArrayOutputStream()));
		assertThrows(BackupException.class, () -> reader.writeResource(id, new ByteArrayOutputStream()));
		assertThrows(BackupException.class, () -> reader.writeResourceWithProgress(id, new Mostrador(), new ByteArrayOutputStream()));
		assertFalse(reader.verifyResource(id));
		reader.close();
	}

	@Test
	public void entradaAlteradaFalhaNaVerificacaoDoHash() throws Exception {
		String caminho = backupSimples();
		alteraEntrada(caminho, "p");
		alteraEntrada(caminho, "c");
		BackupReader reader = new BackupReader(caminho, SENHA);
		for (String id : new String[] { "p", "c" }) {
			// The error appears while the stream is consumed, not when it is opened, so
			// readAllBytes is inside the lambda. Both the plain and the encrypted entry must fail
			// this way.
			assertTrue(assertThrows(BackupRuntimeException.class, () -> reader.openResource(id).readAllBytes())
					.getMessage().contains("Hash inválido"));
		}
		// Here the copy runs on another thread; ControleProgresso.executar rethrows the worker's
		// RuntimeException, so the caller gets the BackupRuntimeException unwrapped.
		assertTrue(assertThrows(BackupRuntimeException.class,
				() -> reader.writeResourceWithProgress("p", new Mostrador(), new ByteArrayOutputStream()))
				.getMessage().contains("Hash inválido"));
		reader.close();
	}
}
