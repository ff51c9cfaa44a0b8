// Stand-in for the platform (not part of the module): VO interface of entity MSDMensagem (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface MSDMensagemVO extends DynamicVO {
	String getATIVA();

	String getASSUNTO();

	String getCFGDTRESOL();

	BigDecimal getCODMSG();

	BigDecimal getCODSMTP();

	char[] getCONDICAO();

	String getINDICACAO();

	char[] getMENSAGEM();

	BigDecimal getTENTATIVAS();

	String getTIPOCONTEUDO();

	void setPROXRESOL(Timestamp valor);

	void setULTRESOL(Timestamp valor);
}
