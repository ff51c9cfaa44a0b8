// Stand-in for the platform (not part of the module): VO interface of entity MSDVarsResolvidas (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface MSDVarsResolvidasVO extends DynamicVO {
	BigDecimal getCODVAR();

	Timestamp getDTREF();

	String getVALOR();

	DynamicVO getMSDVariavel();

	void setCODVAR(BigDecimal valor);

	void setDTALTER(Timestamp valor);

	void setDTREF(Timestamp valor);

	void setVALOR(String valor);

	void setVALORNUMERICO(BigDecimal valor);
}
