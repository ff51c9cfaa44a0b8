// Stand-in for the platform (not part of the module): VO interface of entity MSDDestinatarioMensagem (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface MSDDestinatarioMensagemVO extends DynamicVO {
	BigDecimal getCODCON();

	BigDecimal getCODMSG();

	Timestamp getULTENVIO();
}
