package lv.lu.mii.repository.wcore;

import lv.lu.mii.repository.Repository;

/**
 * An interface used to notify about repository changes. Used by WRepositoryController instances.
 * 
 */
public interface IPostExecutionListener {

    /**
     * The framework notifies listener about modifications in the repository
     * 
     * @param repo
     *            The repository that was modified.
     */
    public void notifyCompleted(Repository repo);

}
