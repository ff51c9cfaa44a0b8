// Stand-in for the platform (not part of the module): VO interface of entity MSDFilaMensagem (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface MSDFilaMensagemVO extends DynamicVO {
	String getASSUNTO();

	BigDecimal getCODFILA();

	BigDecimal getCODMSG();

	BigDecimal getCODSMTP();

	BigDecimal getCODUSU();

	String getEMAIL();

	BigDecimal getMAXTENTENVIO();

	char[] getMENSAGEM();

	String getMIMETYPE();

	BigDecimal getNUANEXO();

	String getREENVIAR();

	String getSTATUS();

	BigDecimal getTENTENVIO();

	String getTIPOENVIO();

	DynamicVO getMSDDestinatario();

	DynamicVO getMSDMensagem();

	void setREENVIAR(String valor);

	void setSTATUS(String valor);

	void setTENTENVIO(BigDecimal valor);
}
