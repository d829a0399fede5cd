package lv.lu.mii.repository.wcore;

import lv.lu.mii.repository.Repository;

import org.eclipse.emf.ecore.EFactory;

/**
 * Factory interface that allows to get access to Malacca repository.
 * 
 */
public interface WFactory extends EFactory {

    /**
     * Obtain the {@link Repository} instance.
     * 
     * @return {@link Repository} instance.
     */
    public Repository wGetRepository();

}
