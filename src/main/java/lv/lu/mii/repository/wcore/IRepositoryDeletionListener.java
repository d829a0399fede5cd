package lv.lu.mii.repository.wcore;

/**
 * A listener interface for repository deletions.
 * 
 */
public interface IRepositoryDeletionListener {

    /**
     * Framework call to notify about a deleted object.
     * 
     * @param deletedObject
     *            The deleted object.
     */
    void notifyDeleted(WObject deletedObject);

}
