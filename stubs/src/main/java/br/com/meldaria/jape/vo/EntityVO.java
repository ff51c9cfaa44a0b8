// Stand-in for the platform (not part of the module): base type of jape's value objects.
package br.com.meldaria.jape.vo;

import java.io.Serializable;

public interface EntityVO extends Serializable {
}
