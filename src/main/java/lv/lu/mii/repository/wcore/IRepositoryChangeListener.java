package lv.lu.mii.repository.wcore;

import lv.lu.mii.repository.Repository;

/**
 * Notifies listeners about repository changes.
 * 
 */
public interface IRepositoryChangeListener {

    /**
     * Framework call to notify part about a change in repository.
     * 
     * @param rootContainer
     *            {@link Repository} with changes.
     */
    public void notifyChanged(Repository rootContainer);

}
