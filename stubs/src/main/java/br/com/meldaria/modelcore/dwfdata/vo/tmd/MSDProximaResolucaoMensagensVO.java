// Stand-in for the platform (not part of the module): VO interface of entity MSDProximaResolucaoMensagens (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public interface MSDProximaResolucaoMensagensVO extends DynamicVO {
	Timestamp getPROXRESOL();
}
