// Stand-in for the platform (not part of the module): VO interface of entity MSDVariavel (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface MSDVariavelVO extends DynamicVO {
	String getATIVA();

	String getCFGDTRESOL();

	BigDecimal getCODVAR();

	String getEXPDTREF();

	char[] getFORMULA();

	String getNOMEVAR();

	String getNOMEEXIB();

	String getTIPO();

	String getTIPOSAIDA();

	String getVALORPADRAO();

	Timestamp getPROXRESOL();

	Timestamp getULTRESOL();

	void setPROXRESOL(Timestamp valor);

	void setULTRESOL(Timestamp valor);
}
