package lv.lu.mii.repository.wcore;

import lv.lu.mii.repository.Repository;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * W-Core primitives.
 * 
 */
public interface WObject extends EObject {

    /**
     * Identifies the unset object ID.
     */
    public static final long UNSET = 0;

    /**
     * Returns the object repository metadata for the class of the current object.
     * 
     * @return {@link WObjectRepositoryMetadata}
     */
    public WObjectRepositoryMetadata wGetMetadata();

    /**
     * Obtains an object identifier that identifies the object in the object repository.
     * 
     * @return The object identifier in the repository.
     */
    public long wGetObjectID();

    /**
     * Returns a reference to the repository of this object.
     * 
     * @return The repository that has this object.
     */
    public Repository wGetRepository();

    /**
     * Checks if given feature is dirty.
     * 
     * @param feature
     *            {@link EStructuralFeature} to check
     * @return True if feature is dirty.
     */
    public boolean wIsDirty(EStructuralFeature feature);

    /**
     * Indicates whether a user change of this W-object is in progress.
     * 
     * @return true if a user change is in progress, otherwise false.
     */
    public boolean wIsUserChangeInProgress();

    /**
     * notify dirty object
     */
    public void wNotifyDirty();

    /**
     * Notify dirty feature
     * 
     * @param feature
     *            {@link EStructuralFeature} to notify
     */
    public void wNotifyDirty(EStructuralFeature feature);

    /**
     * set object to dirty mode
     */
    public void wSetDirty();

    /**
     * Sets the object repository identifier. For internal use only.
     * 
     * @param id
     *            The object repository identifier.
     */
    public void wSetObjectID(long id);

    /**
     * Starts the non user change.
     */
    public void wStartNonUserChange();

    /**
     * Stops the non user change.
     */
    public void wStopNonUserChange();

}
