package br.com.meldaria.msd.model.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 
 * Classe para carregar<br>
 * recursos do classpath.
 * 
 */
public class ResourceLoader {

	/**
	 * Retorna o conteúdo de um recurso do classpath como texto UTF-8.
	 * 
	 * @param nome Caminho do recurso, ex.: "br/com/meldaria/msd/model/resources/funcoes.txt"
	 * @return O texto do recurso
	 * @throws IOException Quando o recurso não existe ou não pode ser lido
	 */
	public String getResource(String nome) throws IOException {
		InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(nome);
		if (in == null) {
			throw new IOException("Recurso não encontrado: " + nome);
		}
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
