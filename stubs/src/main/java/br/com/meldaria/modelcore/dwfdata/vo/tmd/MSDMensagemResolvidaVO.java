// Stand-in for the platform (not part of the module): VO interface of entity MSDMensagemResolvida (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface MSDMensagemResolvidaVO extends DynamicVO {
	BigDecimal getCODMSG();

	char[] getMENSAGEM();
}
