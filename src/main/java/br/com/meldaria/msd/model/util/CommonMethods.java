package br.com.meldaria.msd.model.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * 
 * Métodos comuns entre todos os processos da integração
 * 
 */
public final class CommonMethods {

	/**
	 * Inclui uma entidade na base
	 * @param prop Campos e valores da entidade
	 * @param voClass Classe VO da entidade a ser criada
	 * @param nome Nome da tabela da entidade a ser criada
	 * @return EntityVO
	 * @throws Exception Falha ao incluir a entidade
	 */
	public static EntityVO incluirEntidade(Map prop, Class voClass, String nome)
			throws Exception {
		ValueObjectManager voManager = ValueObjectManager.getSingleton();
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		// Starts from the entity's default instance, so fields missing from prop keep their
		// defaults.
		EntityVO novaEntidade = entityFacade.getDefaultValueObjectInstance(nome);
		voManager.updateValueObject((DynamicVO) novaEntidade, prop);
		
		PersistentLocalEntity entidade = entityFacade.createEntity(nome, novaEntidade);

		return entidade.getValueObject();
	}
	
	/**
	 * Exclui uma entidade na base
	 * @param codigo
	 * @param nome
	 * @throws Exception
	 */
	public static void removerEntidade(BigDecimal codigo, String nome) 
			throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		entityFacade.removeEntity(nome, new Object[]{codigo});
	}

	/**
	 * Altera uma entidade na base	
	 * @param prop
	 * @param voClass
	 * @param name
	 * @param nomeChave
	 * @return EntityVO
	 * @throws Exception
	 */
	public static EntityVO alterarEntidade(Map prop, Class voClass, String name,
			String nomeChave) throws Exception {
		Object[] pkValues = null;
		// A comma marks a composite key. "CODA, CODB" reads prop values for CODA and then CODB, in
		// that order, with names trimmed. A name absent from prop goes in as null.
		if(nomeChave.lastIndexOf(',') > -1){		
			Collection keyValues = new ArrayList();
			StringTokenizer keyToken = new StringTokenizer(nomeChave, ",");			
			while (keyToken.hasMoreTokens()) {
				keyValues.add(prop.get(keyToken.nextToken().trim()));
			}
			pkValues = keyValues.toArray();
		}else{
			pkValues = new Object[]{prop.get(nomeChave)};
		}
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity entidade = entityFacade.findEntityByPrimaryKey(name, pkValues);
		
		EntityVO vo = entidade.getValueObject();
		
		ValueObjectManager.getSingleton().updateValueObject((DynamicVO) vo, prop);
		
		// Writes the merged VO back, then reads it again so the caller gets the stored state.
		entidade.setValueObject(vo);
		return entidade.getValueObject();
	}
	
	/**
	 * Ordena um vetor
	 * @param x
	 */
	public static void bubbleSort(int[] x) {
	    // Sorts ascending in place. Empty and one-element arrays never enter the loop.
	    int newLowest = 0;
	    int newHighest = x.length - 1;
	    while (newLowest < newHighest) {
	        int highest = newHighest;
	        int lowest = newLowest;
	        // A pass with no swap leaves newLowest at x.length, which ends the loop.
	        newLowest = x.length;
	        for (int i = lowest; i < highest; i++) {
	            if (x[i] > x[i + 1]) {
	                int temp = x[i];
	                x[i] = x[i + 1];
	                x[i + 1] = temp;
	                if (i < newLowest) {
	                    // The next pass starts one position before the first swap, clamped at
	                    // zero.
	                    newLowest = i - 1;
	                    if(newLowest < 0) newLowest = 0;
	                } else if (i > newHighest) {
	                    newHighest = i + 1;
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Embaralha um vetor
	 * @param vet
	 */ 
	public static void embaralha(int[] vet) {
		  int i, r, temp;
		  // Swaps every position with a random index from itself to the end of the array. A new
		  // Random is created on each call.
		  Random rnd = new Random();   
		  for (i = 0; i < vet.length; i++)
		  {
		    r = i + rnd.nextInt(vet.length - i);    
		    temp = vet[i];
		    vet[i] = vet[r];
		    vet[r] = temp;
		  }
	}
}
