// Stand-in for the platform (not part of the module): VO interface of entity MSDDestinatarioPerfil (getters/setters the module uses).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

public interface MSDDestinatarioPerfilVO extends DynamicVO {
	DynamicVO getMSDDestinatario();

	DynamicVO getMSDPerfil();
}
