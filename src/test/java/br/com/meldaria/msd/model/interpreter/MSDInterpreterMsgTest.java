/*
 * Calls MSDInterpreterMsg.validate directly on template texts and expects "ok" for three texts.
 * They mix plain variables, period indexes, field access, masks, nested filtered loops and tab{}
 * tables with and without column lists. Then one text per brace or table error must give its exact
 * error message.
 */
package br.com.meldaria.msd.model.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** MSDInterpreterMsg.validate (job 17): "ok" for the template constructs, else the first error. */
class MSDInterpreterMsgTest {

	@Test
	void validateAceitaOsConstrutosERecusaCadaErro() {
		// The constructor argument is null here, and validate still answers, so no database setup
		// is needed.
		MSDInterpreterMsg msg = new MSDInterpreterMsg(null);
		assertEquals("ok", msg.validate("Qtd: $qtd, anterior $qtd[mes(-1)], valor $qtd.valor, total masc($total, \"#,##0.00\")"));
		assertEquals("ok", msg.validate("repita para $regioes { $regioes.NOME repita para $vendas filtrando $vendas.VALOR > 10 { $vendas.VENDEDOR } }"));
		assertEquals("ok", msg.validate("A: tab{$vendas} B: tab{$vendas (VENDEDOR, VALOR)} C: tab{$vendas (VALOR) [retorne mes(-1);]}"));

		// tab{} over a variable's field rather than over a whole variable is refused.
		assertEquals("Erro: Sintaxe incorreta na tabela!", msg.validate("tab{$vendas.VALOR}"));
		assertEquals("Erro: \u00C9 esperado vari\u00E1veis entre chaves.", msg.validate("repita para $x {}"));
		assertEquals("Erro: N\u00E3o \u00E9 permitido a utiliza\u00E7\u00E3o de chaves aninhadas!", msg.validate("repita para $a { repita para $b { x }}"));
		// There is one brace of each kind, but the closing one comes first.
		assertEquals("Erro: N\u00famero incorreto de pares de chaves.", msg.validate("a } b {"));
		// The number in the message is the count of unclosed braces, here one.
		assertEquals("Erro: Faltou fechar 1 chave(s).", msg.validate("repita para $x { a"));
	}
}
