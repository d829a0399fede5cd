package lv.lu.mii.repository.wcore.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.lu.mii.repository.Repository;
import lv.lu.mii.repository.wcore.WCoreException;
import lv.lu.mii.repository.wcore.WObject;
import lv.lu.mii.repository.wcore.WObjectRepositoryMetadata;
import lv.lu.mii.repository.wcore.WRepositoryController;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Represents frameworks EMF {@link org.eclipse.emf.ecore.EObject} implementation. 
 */
public class WObjectImpl extends EObjectImpl implements WObject {
	
	/**
	 * Indicates a loaded feature.
	 */
	protected static final int STATE_LOADED = 0;
	
	/**
	 * Indicates a loading feature.
	 */
	protected static final int STATE_LOADING = 1;
	
	/**
	 * Indicates a storing feature.
	 */
	protected static final int STATE_STORING = 2;
	
	/**
	 * Feature to status mappings.
	 */
	private Map<EStructuralFeature, Integer> featureStates = new HashMap<EStructuralFeature, Integer>();
	
	/**
	 * The model metadata, describing the mappings between the Repository and EMF.
	 */
	private WObjectRepositoryMetadata metadata;
	
	/**
	 * The Repository for this instance.
	 */
	private Repository repository;
	
	/**
	 * The StoreID of this instance.
	 */
	private long objectID = UNSET;
	
	/**
	 * Indicates that a change is being done on non-user request.
	 */
	private boolean nonUserChangeInProgress;
	
	/**
	 * EMF operation invoked when getting an object attribute. 
	 * This allows lazily loading of data directly before it 
	 * is requested.
	 * 
	 * @return the requested value.
	 */
	@Override
	public Object eGet(final int featureID, final boolean resolve, final boolean coreType) {
		// Every read passes through load, including the eGet calls inside the loaders. A dirty
		// feature is fetched from the repository first.
		load(featureID);
		return super.eGet(featureID, resolve, coreType);
	}
	
	/**
	 * EMF operation invoked when requesting if an object attribute has been set. 
	 * This allows lazily loading of data directly before it is requested.
	 * 
	 * @return the requested value.
	 */
	@Override
	public boolean eIsSet(final int featureID) {
		// eIsSet loads as well, so the answer reflects the stored value and not only the in-memory
		// one.
		load(featureID);
		return super.eIsSet(featureID);
	}
	
	/**
	 * Indicates if WObjectImpl instances are equal or the same instance.
	 * 
	 * @param obj the other instance.
	 * @return true if they are equal, false otherwise.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// An unsaved object equals only itself. Two saved instances of the same class are equal
		// when their StoreIDs match.
		if (objectID == UNSET) {
			return false;
		} else if (obj == null || obj.getClass() != getClass()) {
			return false;
		} else {
			if (objectID == ((WObject) obj).wGetObjectID()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns the hash-code for this instance. Currently only the
	 * StoreID is taken into account when calculating the hash-code.
	 * 
	 * @return the hash-code for this instance.
	 */
	@Override
	public int hashCode() {
		// The long ID is truncated to int, so IDs that differ by a multiple of 2^32 collide, and
		// all unsaved objects share one hash. The hash changes when wSetObjectID assigns an ID, so
		// an object put into a hash-based collection before storing may not be found there
		// afterwards.
		return (int) objectID;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public WObjectRepositoryMetadata wGetMetadata() {
		// Metadata is fetched on first use and stays null while no repository is set.
		wInitializeMetadata();
		return metadata;
	}

	/**
	 * {@inheritDoc}
	 */
	public long wGetObjectID() {
		return objectID;
	}

	/**
	 * {@inheritDoc}
	 */
	public Repository wGetRepository() {
		return repository;
	}
	
	/**
	 * Checks if the given feature is dirty.
	 * 
	 * @param feature the feature to be checked. 
	 * @return true if the feature is dirty, false otherwise.
	 */
	public synchronized boolean wIsDirty(final EStructuralFeature feature) {
		// Dirty means the feature has no state entry; a feature being loaded or stored is not
		// dirty.
		return !featureStates.containsKey(feature);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean wIsUserChangeInProgress() {
		return !nonUserChangeInProgress;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void wNotifyDirty() {
		// All states are dropped, then each feature is read so that it reloads at once rather than
		// on next access.
		wSetDirty();
		for (EStructuralFeature f : eClass().getEAllStructuralFeatures()) {
			this.eGet(f);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void wNotifyDirty(final EStructuralFeature feature) {
		if (feature instanceof EReference) {
			EReference eReference = (EReference) feature;
			// Only the object returned by getAssociatedObject drops its opposite feature, and only
			// if the controller has an instance registered for that ID.
			Long associationID = metadata.getFeatureMapping(feature);
			long associatedObjectID = repository.getAssociatedObject(objectID, associationID);
			
			if (associatedObjectID != UNSET) {
				WRepositoryController instancesController = WRepositoryController.getInstance(repository);
				WObjectImpl value = (WObjectImpl) instancesController.getRegisteredInstance(associatedObjectID);
				if (value != null) {
					value.wSetDirty(eReference.getEOpposite());
				}
			}
		}
		wSetDirty(feature);
		this.eGet(feature);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized void wSetDirty() {
		featureStates.clear();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void wSetObjectID(final long objectID) {
		// The controller drops this instance before the ID changes and registers it afterwards, so
		// it sees the old ID on removal and the new one on registration.
		WRepositoryController.getInstance(repository).unregisterInstance(this);
		this.objectID = objectID;
		WRepositoryController.getInstance(repository).registerInstance(this);
		// Every feature is dirty afterwards, so all values reload from the repository under the
		// new ID.
		wSetDirty();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void wStartNonUserChange() {
		// This is a plain flag, not a counter: after nested start calls, the first stop ends the
		// non-user change.
		nonUserChangeInProgress = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void wStopNonUserChange() {
		nonUserChangeInProgress = false;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() {

		// The instance is unregistered only while the repository is still open.
		if ((repository != null) && repository.isOpen()) {
			WRepositoryController.getInstance(repository).unregisterInstance(this);
		}
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the given feature if it is dirty.
	 * 
	 * @param featureID the ID of the feature to load. 
	 */
	@SuppressWarnings("unchecked")
	protected void load(final int featureID) {
		// An unsaved object has nothing stored, so in-memory values are returned unchanged.
		if (objectID == UNSET) {
			return;
		}
		EStructuralFeature feature = eClass().getEStructuralFeature(featureID);
		
		if (!wIsDirty(feature)) {
			return;
		}
	
		// This must come before the loaders. They call eGet, which re-enters load, and the LOADING
		// entry makes that inner call stop at the dirty check instead of recursing. It also makes
		// the observer ignore the eSet calls below.
		wSetState(feature, STATE_LOADING);
		try {
			if (feature instanceof EAttribute) {
				loadAttribute(featureID, (EAttribute) feature);
			} else if (feature instanceof EReference) {
				loadReference((EReference) feature);
			}
			wSetLoaded(feature);
		} catch (Throwable e) {
			// On failure the feature is left dirty, so the next read retries. The error is only
			// printed, and the caller gets the in-memory value.
			wSetDirty(feature);
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the specified EAttribute.
	 * 
	 * @param featureID the feature id that initiated the load.
	 * @param feature the feature to load.
	 * @throws WCoreException if a problem occurred before or during the retrieval of feature value.
	 */
	@SuppressWarnings("unchecked")
	protected void loadAttribute(int featureID, EAttribute feature) throws WCoreException {
	
		try {
			Long attributeID = metadata.getFeatureMapping(feature);
			Object oldValue = eGet(feature);
			String storedValue = repository.getPropertyValue(objectID, attributeID);
	
			if (oldValue == null && storedValue == null) {
				return;
			}
	
			if (feature.getEType() instanceof EEnum) {
				if (storedValue == null) {
					eSet(featureID, null);
				} else {
					// The enum's static get(String) is looked up once per feature and cached in
					// the metadata.
					Method m = metadata.getEnumeratorMethod(feature);
					if (m == null) {
						m = feature.getEType().getInstanceClass().getMethod("get", String.class);
						metadata.addEnumeratorMethod(feature, m);
					}
					Enumerator newValue = (Enumerator) m.invoke(null, storedValue);
					if (oldValue == null || !oldValue.equals(newValue)) {
						eSet(featureID, newValue);
					}
				}
			} else if ("EString".equals(feature.getEType().getName())) {
				if (oldValue == null || (!oldValue.equals(storedValue))) {
					eSet(featureID, storedValue);
				}
			} else if ("EBoolean".equals(feature.getEType().getName())) {
				if (oldValue == null || !oldValue.equals(storedValue)) {
					// Only the exact text "true" gives TRUE; null or any other text gives FALSE.
					eSet(featureID, "true".equals(storedValue) ? Boolean.TRUE : Boolean.FALSE);
				}
			} else if ("EInt".equals(feature.getEType().getName())) {
				if (storedValue != null && !storedValue.equals(oldValue)) {
					// Text that is not an integer throws here and is rethrown below as a
					// WCoreException.
					eSet(featureID, Integer.valueOf(storedValue));
				} else if (oldValue != null && storedValue == null) {
					// A value that is no longer stored resets the in-memory int to 0.
					eSet(featureID, Integer.valueOf(0));
				}
			} else {
				// When nothing is stored, the attribute's default value is used.
				Object newValue = (storedValue == null) ? feature.getDefaultValue() : EcoreUtil.createFromString(feature.getEAttributeType(), storedValue);
				if (oldValue == null || !oldValue.equals(newValue)) {
					eSet(featureID, newValue);
				}
			}
		} catch (Exception e) {
			// Any failure, including reflection and parse errors, reaches the caller as a
			// WCoreException.
			throw new WCoreException(e);
		} 
	}
	
	/**
	 * Loads the specified EReference.
	 * 
	 * @param feature the feature to load.
	 * @throws WCoreException if a problem occurred before or during the retrieval of feature value.
	 */
	@SuppressWarnings("unchecked")
	protected void loadReference(final EReference feature) throws WCoreException {
		WRepositoryController instancesController = WRepositoryController.getInstance(repository);
		
		Long associationID = metadata.getFeatureMapping(feature);
		if (feature.getUpperBound() == 1) { // One-to-one 
			WObjectImpl oldValue = (WObjectImpl) eGet(feature);
			long associatedObjectID = repository.getAssociatedObject(objectID, associationID);
	
			if (associatedObjectID != UNSET) {
				if (oldValue == null || oldValue.wGetObjectID() != associatedObjectID) {
					try {
						// A registered instance for this ID is reused rather than creating a
						// second object for the same StoreID.
						WObjectImpl value = (WObjectImpl) instancesController.getRegisteredInstance(associatedObjectID);
						if (value == null) { 
							long associatedObjectClassID = repository.getObjectClassId(associatedObjectID); // this assumes only 1 class is supported for each WObjectImpl instance
							value = (WObjectImpl) instancesController.createObject(associatedObjectClassID);
							value.wSetObjectID(associatedObjectID);
							// A new object gets its opposite feature set to LOADING, so the
							// observer does not write back the inverse update caused by the eSet
							// below.
							value.wSetState(feature.getEOpposite(), STATE_LOADING);
						}
						eSet(feature, value); 
						value.wSetDirty(feature.getEOpposite()); // the opposite was left LOADING: load it in full when it is read
					} catch (Throwable e) {
						wSetDirty(feature.getEOpposite());
						throw new WCoreException(e);
					}
				}
			} else {
				if (oldValue != null) {
					// The repository holds no association, so the in-memory value is cleared. The
					// feature is LOADING, so this is not written back.
					eUnset(feature);
				}
			}
		} else { // One-to-many 
			int instanceCount = repository.getAssociatedObjectCount(objectID, associationID);
			if (instanceCount > 0) {
				List<WObject> objectInstanceSet = (List<WObject>) eGet(feature);
				try {
					Set<Long> presentInstances = new HashSet<Long>();
					List<WObjectImpl> operationInstances = new ArrayList<WObjectImpl>();
	
					// drop instances that are no longer associated in the repository
					for (Object instance : objectInstanceSet) {
						WObjectImpl objectInstance = (WObjectImpl) instance;
						// Each in-memory element is checked against the repository once. Those no
						// longer associated are collected and removed together.
						if (repository.areAssociated(associationID, objectID, objectInstance.wGetObjectID())) {
							presentInstances.add(objectInstance.wGetObjectID());
						} else {
							operationInstances.add(objectInstance);
						}
					}
	
					objectInstanceSet.removeAll(operationInstances);
					operationInstances.clear();
					
					WObjectImpl value;
					long associatedObjectID;
					long associatedObjectClassID;
					
					int i = 0;
					while (i < instanceCount) {
						// Indexes run from 0 to instanceCount - 1. IDs already in the list are
						// skipped and new ones are appended at the end, so list order can differ
						// from repository index order.
						associatedObjectID = repository.getAssociatedObjectIdByIndex(objectID, associationID, i);
						if (!presentInstances.contains(associatedObjectID)) {
							value = (WObjectImpl) instancesController.getRegisteredInstance( associatedObjectID);
							if (value == null) { 
								associatedObjectClassID = repository.getObjectClassId(associatedObjectID);
								value = (WObjectImpl) instancesController.createObject(associatedObjectClassID);
								value.wSetObjectID(associatedObjectID);
								value.wSetState(feature.getEOpposite(), STATE_LOADING);
							}
							operationInstances.add(value);
						}
						i++;
					}
					// Elements are added while a new one's opposite is still LOADING. Afterwards
					// every added element's opposite is marked LOADED, so it is not fetched again
					// on read.
					objectInstanceSet.addAll(operationInstances);
					for (WObjectImpl instance : operationInstances) {
						instance.wSetLoaded(feature.getEOpposite());
					}
				} catch (Throwable e) {
					// On failure every element's opposite is made dirty, so each one reloads when
					// read.
					for (Object instance : objectInstanceSet) {
						((WObjectImpl)instance).wSetDirty(feature.getEOpposite());
					}
					throw new WCoreException(e);
				}
				// The clearing below runs only when the repository reports no associated objects.
				return;
			}
			
			List<WObject> objectInstanceSet = (List<WObject>) eGet(feature);
			if (objectInstanceSet.size() > 0) {
				eUnset(feature);
			}
		}
	}

	/**
	 * Returns the feature loading state.
	 * 
	 * @param feature the feature for which the loading state is queried.
	 * @return the feature loading state.
	 */
	protected synchronized int wGetState(final EStructuralFeature feature) {
		// -1 means the feature has no entry, that is, it is dirty.
		if (featureStates.containsKey(feature)) {
			return featureStates.get(feature);
		} else {
			return -1;
		}
	}

	/**
	 * Initializes the metadata instance if necessary.
	 */
	protected void wInitializeMetadata() {
		if (repository != null && metadata == null) {
			metadata = WRepositoryController.getInstance(repository).getMetadata(this);
		}
	}

	/**
	 * Sets the feature to be dirty.
	 * 
	 * @param feature the feature which to mark as dirty.
	 */
	protected synchronized void wSetDirty(final EStructuralFeature feature) {
		featureStates.remove(feature);
	}
	
	/**
	 * Sets the feature as loaded.
	 * 
	 * @param feature the feature to mark as loaded.
	 */
	protected synchronized void wSetLoaded(final EStructuralFeature feature) {
		featureStates.put(feature, STATE_LOADED);
		// Wakes threads waiting in wSetState for a feature to leave LOADING or STORING.
		this.notifyAll();
	}

	/**
	 * Sets the Repository for this instance.
	 * 
	 * @param r the Repository.
	 */
	protected void wSetRepository(final Repository r) {
		repository = r;
	}
	
	/**
	 * Sets the loading state for the given feature.
	 * 
	 * @param feature the feature to be loaded.
	 * @param state the new loading state.
	 */
	protected synchronized void wSetState(final EStructuralFeature feature, 
			final int state) {
		// Blocks while the feature is LOADING or STORING; wait releases the monitor until
		// wSetLoaded or wSetState calls notifyAll. A thread that re-enters on a feature it holds
		// in one of these states waits forever.
		while (featureStates.containsKey(feature) && 
				(featureStates.get(feature) == STATE_LOADING 
					|| featureStates.get(feature) == STATE_STORING)) {
			try {
				// An interrupt is only printed, and the loop keeps waiting.
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		featureStates.put(feature, state);
		this.notifyAll();
	}
	
	/**
	 * Saves all the object features, overwriting the values that 
	 * may already be stored for this object.
	 * 
	 * @throws WCoreException if a problem occurs while storing.
	 */
	protected void wStoreAll() throws WCoreException {
		for (EStructuralFeature f : eClass().getEAllStructuralFeatures()) {
			// The feature is STORING, so the eGet below does not load, and the in-memory value is
			// what gets written.
			wSetState(f, STATE_STORING);
			try {
				Object newVal = this.eGet(f);
				// Old and new value are the same object. The observer writes it through handleSet,
				// which needs the ID that storeReference sets before calling this.
				this.eNotify(new ENotificationImpl(this, Notification.SET, f, newVal, newVal));
				wSetLoaded(f);
			} catch (Throwable e) {
				wSetDirty(f);
				throw new WCoreException(e);
			}
		}
	}
}
