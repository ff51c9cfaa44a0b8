// Stand-in for the platform (not part of the module): VO interface of entity MSDPerfil (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface MSDPerfilVO extends DynamicVO {
	BigDecimal getCODPER();

	String getENVULT();

	char[] getQUERYLISTADEST();

	String getUSAQUERYLISTA();
}
