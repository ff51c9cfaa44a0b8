// Stand-in for the platform (not part of the module): VO interface of entity MSDProximaResolucao (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public interface MSDProximaResolucaoVO extends DynamicVO {
	Timestamp getPROXRESOL();
}
