package lv.lu.mii.repository.wcore.impl;

import java.util.Iterator;
import java.util.List;

import lv.lu.mii.repository.Repository;
import lv.lu.mii.repository.wcore.WCoreException;
import lv.lu.mii.repository.wcore.WObject;
import lv.lu.mii.repository.wcore.WRepositoryController;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An {@link Adapter} that propagates changes in metamodel instances back to
 * the underlying Repository.  
 */
@SuppressWarnings("rawtypes")
public class WObjectChangeObserver implements Adapter {

	/**
	 * {@link #getTarget()}.
	 */
	private Notifier target;
	
	/**
	 * {@inheritDoc}
	 */
	public Notifier getTarget() {
		return target;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isAdapterForType(final Object type) {
		return (type instanceof WObject);
	}	
	
	/**
	 * Notifies that the observed object has changed.
	 */
	public void notifyChanged(final Notification msg) {
		// Every observed notifier must be a WObjectImpl; the cast fails for any other notifier.
		WObjectImpl notifier = (WObjectImpl) msg.getNotifier();
		if (!notifier.wIsUserChangeInProgress()) {
			return;
		}
		EStructuralFeature changedFeature = (EStructuralFeature) msg.getFeature();
	
		// check if the object has been properly stored in the database first
		if (notifier.wGetObjectID() == WObject.UNSET) {
			return;
		}
	
		// if the object-state is dirty or the feature state is loaded or storing set it to storing state
		if (!notifier.wIsDirty(changedFeature) && 
				notifier.wGetState(changedFeature) != WObjectImpl.STATE_LOADED && 
				notifier.wGetState(changedFeature) != WObjectImpl.STATE_STORING){
			// Reached only for a LOADING feature. The eSet calls made during load end here and are
			// not written back.
			return;
		}
	
		// wSetState waits while a feature is STORING. wStoreAll sets STORING and then notifies on
		// the same thread, so calling it here in that case would never return.
		if (notifier.wGetState(changedFeature) != WObjectImpl.STATE_STORING) { 
			notifier.wSetState(changedFeature, WObjectImpl.STATE_STORING);
		}

		// we have to going to add a try..catch block here as if we
		// throw the exception to the setXXX method it will not be cougth anywhere in a reliable way
		try {
			// ADD, REMOVE and UNSET leave the feature in STORING; only handleSet returns it to
			// LOADED.
			switch (msg.getEventType()) {
				case Notification.ADD:
					handleAdd(notifier, (EReference) changedFeature, msg.getNewValue());
					break;
				case Notification.ADD_MANY:
					handleAddMany(notifier, (EReference) changedFeature, msg.getNewValue());
					break;
				case Notification.REMOVE:
					handleRemove(notifier, (EReference) changedFeature, msg.getOldValue());
					break;
				case Notification.REMOVE_MANY:
					handleRemoveMany(notifier, (EReference) changedFeature, msg.getOldValue());
					break;
				case Notification.SET:
					handleSet(notifier, changedFeature, msg.getOldValue());
					break;
				case Notification.UNSET:
					handleUnset(notifier, changedFeature);
					break;
				default:
					System.out.println("Unhandled event type: " + msg.getEventType());
					break;
			}
		} catch (Throwable e) {
			notifier.wSetDirty(changedFeature);
			e.printStackTrace();
		}
		
		// Sent after every change that passes the checks above, including failed and unhandled
		// ones.
		WRepositoryController.getInstance(notifier.wGetRepository()).notifyRepositoryHasChanged(notifier);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTarget(final Notifier newTarget) {
		target = newTarget;
	}
	
	/**
	 * Stores the changes when a new instance is added to a reference.
	 * 
	 * @param notifier the Notifier for the observed WObjectImpl.
	 * @param feature the changed feature.
	 * @param newValue the new value to be appended.
	 * @throws WCoreException if a problem occurs while saving.
	 */
	protected void handleAdd(final WObjectImpl notifier, final EReference feature, 
			final Object newValue) throws WCoreException {
		storeReference(notifier, notifier.wGetRepository(), notifier.wGetMetadata().getFeatureMapping(feature), (WObjectImpl) newValue);
	}
	
	/**
	 * Stores the changes when a list of new instances is added to a reference.
	 * 
	 * @param notifier the Notifier for the observed WObjectImpl.
	 * @param feature the changed feature.
	 * @param newValue the new value to be appended.
	 * @throws WCoreException if a problem occurs while saving.
	 */
	protected void handleAddMany(final WObjectImpl notifier, final EReference feature, 
			final Object newValue) throws WCoreException {
		// Elements are stored in list order. An unsaved element is created and written in full
		// before its association is made.
		for (Object singleNewVal : (List) newValue) {
			storeReference(notifier, notifier.wGetRepository(), notifier.wGetMetadata().getFeatureMapping(feature), (WObjectImpl) singleNewVal);
		}
	}
	
	/**
	 * Removes an instance from a reference, and updates the database.
	 * 
	 * @param notifier the Notifier for the observed WObjectImpl.
	 * @param feature the changed feature.
	 * @param oldValue the value to be removed from the reference.
	 */
	protected void handleRemove(final WObjectImpl notifier, final EReference feature, 
			final Object oldValue) {
	
		Repository r = notifier.wGetRepository();
		// Only the association is removed; the removed object itself is not deleted here.
		r.deleteAssociation(notifier.wGetMetadata().getFeatureMapping(feature), 
				notifier.wGetObjectID(), ((WObjectImpl) oldValue).wGetObjectID());
	}
	
	/**
	 * Removes instances from a reference, and updates the database.
	 * 
	 * @param notifier the Notifier for the observed WObjectImpl.
	 * @param feature the changed feature.
	 * @param oldValue the list of values to be removed from the reference.
	 */
	protected void handleRemoveMany(final WObjectImpl notifier, final EReference feature, 
			final Object oldValue) {
		for (Object oldObject : (List) oldValue) {
			Repository r = notifier.wGetRepository();
			r.deleteAssociation(notifier.wGetMetadata().getFeatureMapping(feature), 
					notifier.wGetObjectID(), ((WObjectImpl) oldObject).wGetObjectID());
		}
	}
	
	/**
	 * Removes all instances from a reference, and updates the database.
	 * 
	 * @param notifier the Notifier for the observed WObjectImpl.
	 * @param feature the changed feature.
	 */
	protected void handleUnset(final WObjectImpl notifier, EStructuralFeature feature) {
		Repository r = notifier.wGetRepository();
		if (feature instanceof EReference) {
			r.deleteAssociation(notifier.wGetMetadata().getFeatureMapping(feature), notifier.wGetObjectID()); 
		} else {
			r.deleteProperty(notifier.wGetObjectID(), notifier.wGetMetadata().getFeatureMapping(feature));
		}
	}
	
	/**
	 * Updates the database when a feature is set.
	 * 
	 * @param notifier the modified WObjectImpl.
	 * @param feature the changed feature.
	 * @param oldValue the previous value for the feature.
	 * @throws WCoreException if a problem occurs while saving.
	 */
	private void handleSet(final WObjectImpl notifier, final EStructuralFeature feature, final Object oldValue) throws WCoreException {
		Repository r = notifier.wGetRepository();

		if (feature instanceof EReference) {
			EReference ref = (EReference) feature;
			long assocID = notifier.wGetMetadata().getFeatureMapping(ref);
			
			long assocObjectID;
			// Every element of the current list goes through storeReference again, so elements
			// that are already associated are associated once more.
			if (ref.getUpperBound() != 1) {
				if (oldValue instanceof WObject) { // one element replaced; wStoreAll passes the whole list
					handleRemove(notifier, ref, oldValue);
				}
				Iterator<?> it = ((List) notifier.eGet(feature)).iterator();
				while (it.hasNext()) {
					WObjectImpl newVal = (WObjectImpl) it.next();
					storeReference(notifier, r, assocID, newVal);
				}
			} else {
				// The old association is removed only if it still exists, and then the new value
				// is associated. A null new value leaves no association.
				if (oldValue instanceof WObject) {
					assocObjectID = ((WObject)oldValue).wGetObjectID();
				
					if (r.areAssociated(assocID, notifier.wGetObjectID(), assocObjectID)) {
						r.deleteAssociation(assocID, notifier.wGetObjectID(), assocObjectID);
					}
				}
				storeReference(notifier, r, assocID, (WObjectImpl) notifier.eGet(feature));
			}
		} else if (feature.getEType() instanceof EEnum) {
			// An enum is stored as its toString text, and loadAttribute reads it back through the
			// enum class's static get(String).
			String value = notifier.eGet(feature).toString();
			r.setObjectAttribute(notifier.wGetObjectID(), notifier.wGetMetadata().getFeatureMapping(feature), value);
		} else if ("EString".equals(feature.getEType().getName())) {
			r.setObjectAttribute(notifier.wGetObjectID(), notifier.wGetMetadata().getFeatureMapping(feature), (String) notifier.eGet(feature));
		} else if ("EBoolean".equals(feature.getEType().getName())) {
			// Booleans are stored as "true" or "false"; loadAttribute maps any other stored text
			// to false.
			r.setObjectAttribute(notifier.wGetObjectID(), notifier.wGetMetadata().getFeatureMapping(feature), ((Boolean) notifier.eGet(feature)).booleanValue() ? "true" : "false");
		} else if ("EInt".equals(feature.getEType().getName())) {
			// A null Integer is stored as null, which loadAttribute turns back into 0.
			r.setObjectAttribute(notifier.wGetObjectID(), notifier.wGetMetadata().getFeatureMapping(feature), 
					notifier.eGet(feature) == null ? null : notifier.eGet(feature).toString());
		} else {
			// Other data types round-trip through EcoreUtil.convertToString here and
			// createFromString in loadAttribute.
			r.setObjectAttribute(notifier.wGetObjectID(), notifier.wGetMetadata().getFeatureMapping(feature), EcoreUtil.convertToString((EDataType) feature.getEType(), notifier.eGet(feature)));
		}
	
		// Mark as LOADED
		notifier.wSetLoaded(feature);
	}
	
	/**
	 * Stores a new reference to another object. If the instance is 
	 * not yet saved in the database, it is stored accordingly.
	 * 
	 * @param notifier the initial notifier for the action.
	 * @param r the underlying Repository.
	 * @param assocID the StoreID of the reference.
	 * @param newValue the instance for the new reference.
	 * @throws WCoreException if a problem occurs while saving.
	 */
	private void storeReference(final WObjectImpl notifier, final Repository r,
			final long assocID, final WObjectImpl newValue) throws WCoreException {
		// A null target adds no association, so setting a single reference to null only removes
		// the old one.
		if (newValue == null) {
			return;
		}
		
		long newID;
	
		// save the object if it has not been saved already.
		if (newValue.wGetObjectID() == WObject.UNSET) {
			// Order matters here. The repository must be set before wGetMetadata and wSetObjectID
			// use it. The ID must be set before wStoreAll, since the observer skips objects whose
			// ID is UNSET.
			newValue.wSetRepository(r);
			newID = r.createObject(newValue.wGetMetadata().getClassID());
			newValue.wSetObjectID(newID);
			newValue.wStoreAll();
		} else {
			newID = newValue.wGetObjectID();
		}
		
		// The association is made last, after the target exists in the repository with all its
		// features.
		r.associateObjects(assocID, notifier.wGetObjectID(), newID);
	}
}
