// Stand-in for the platform (not part of the module): VO interface of entity MSDMensagemPerfil (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

public interface MSDMensagemPerfilVO extends DynamicVO {
	DynamicVO getMSDMensagem();
}
