package lv.lu.mii.repository.wcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lv.lu.mii.repository.Repository;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.util.EContentsEList;

/**
 * Provides access to the repository's meta elements.
 * 
 */
public class WRepositoryController {

    /**
     * One controller per repository; every read and write of this map holds its lock.
     */
    private static Map<Repository, WRepositoryController> controllerInstances = new HashMap<Repository, WRepositoryController>();

    private Map<EClass, WObject> singletons = new HashMap<EClass, WObject>();

    /**
     * Returns the EMF-controller of the given repository.
     * 
     * @param repository
     *            The repository.
     * @return The W-repository controller.
     */
    public static WRepositoryController getInstance(Repository repository) {
        synchronized (controllerInstances) {
            if (!controllerInstances.containsKey(repository)) {
                // The single general::Changes object and its "changes" association are where the
                // repository lists modified objects for notifyRepositoryChanges.
                long cid = repository.getClassIdByName("general::Changes");
                long aid = repository.getAssociationIdByName(cid, "changes");
                // Nothing is cached on this path, so every later call repeats the lookup and the
                // log message until exactly one Changes object exists.
                if (repository.getObjectCount(cid) != 1) {
                    EcorePlugin.INSTANCE.log("Repository does not contain the general::Changes object");
                    return null;
                }
                long oid = repository.getObjectIdByIndex(cid, 0);

                controllerInstances.put(repository, new WRepositoryController(repository, oid, aid));
            }
            return controllerInstances.get(repository);
        }
    }

    /**
     * Provides common way to recreate and access W-Framework factory.
     * 
     * @param repository
     *            The repository for which controllers need to be recreated.
     * @return New instance of {@link WRepositoryController} registered for given repository.
     */
    public static WRepositoryController getNewInstance(Repository repository) {
        synchronized (controllerInstances) {
            // The lock is reentrant, so getInstance can lock it again; removing first forces a
            // fresh controller, dropping all classes, factories, metadata and registered instances
            // cached by the old one.
            controllerInstances.remove(repository);
            return getInstance(repository);
        }
    }

    /**
     * Classes whose instances do not cause change listeners to be notified.
     */
    private List<Class<? extends WObject>> ignoredObjects;

    /**
     * List of all change listeners registered for the repository.
     */
    private List<IRepositoryChangeListener> changeListeners;

    /**
     * The underlying repository.
     */
    private Repository repository;

    /**
     * A map hashing the W-owned classes.
     */
    private Map<EClass, WObjectRepositoryMetadata> metadata = new HashMap<EClass, WObjectRepositoryMetadata>();

    /**
     * A List of listeners that will be notified when instances will be deleted from repository.
     */
    private List<IRepositoryDeletionListener> deletionListeners;

    /**
     * The cache for classes for this repository metadata.
     */
    private Map<Long, EClass> classes = new HashMap<Long, EClass>();

    /**
     * The cache of repository-bound factories.
     */
    private Map<WFactory, WFactory> factories = new HashMap<WFactory, WFactory>();

    /**
     * The cache for packages for this repository metadata.
     */
    private Map<Long, EPackage> packages = new HashMap<Long, EPackage>();

    /**
     * The registry of the instances considered by the repository.
     */
    private Map<Long, WObject> instances = new HashMap<Long, WObject>();

    /**
     * Saves factories for some domain-specific classes to access them by class ID.
     */
    private Map<Long, WFactory> factoriesForClasses = new HashMap<Long, WFactory>();

    /**
     * Listeners to be called after transformation is complete.
     */
    private List<IPostExecutionListener> postExecutionListeners;

    private long changesId;

    private long modificationsId;

    /**
     * Whether change listeners are notified about changes.
     */
    private boolean notifyingRepositoryHasChanged = true;

    /**
     * Creates a controller for the given repository.
     * 
     * @param rep
     *            The given repository.
     * @param changesID
     *            The identifier of the general::Changes object.
     * @param modificationsID
     *            The identifier of the "changes" association.
     */
    protected WRepositoryController(Repository rep, long changesID, long modificationsID) {
        // Deletion listeners may add or remove listeners while notifyDeleted iterates this
        // copy-on-write list; the other lists are plain ArrayLists and throw
        // ConcurrentModificationException if changed during their notification loops.
        deletionListeners = new CopyOnWriteArrayList<IRepositoryDeletionListener>();
        postExecutionListeners = new ArrayList<IPostExecutionListener>();
        ignoredObjects = new ArrayList<Class<? extends WObject>>();
        changeListeners = new ArrayList<IRepositoryChangeListener>();
        repository = rep;
        this.changesId = changesID;
        this.modificationsId = modificationsID;
    }

    /**
     * Adds an IRepositoyChangeListener to notify.
     * 
     * @param listener
     *            The IReposityChangeListener.
     */
    public void addChangeListener(IRepositoryChangeListener listener) {
        changeListeners.add(listener);
    }

    /**
     * Adds an instance deletion listener to be used.
     * 
     * @param listener
     *            The instance deletion listener
     */
    public void addDeletionListener(IRepositoryDeletionListener listener) {
        deletionListeners.add(listener);
    }

    /**
     * Adds a {@link IPostExecutionListener} listener to be called after transformation execution is completed
     * 
     * @param listener
     *            the listener in question
     */
    public void addPostExecutionListener(IPostExecutionListener listener) {
        postExecutionListeners.add(listener);
    }

    /**
     * For internal use only. Closes the repository this context belongs to.
     */
    public synchronized void close() {
        // Closing and removal happen under the same lock, so getInstance cannot hand out this
        // controller between the two steps.
        synchronized (controllerInstances) {
            repository.closeRepository();
            controllerInstances.remove(repository);
        }
    }

    /**
     * Creates an instance of the given class identifier
     * 
     * @param classID
     *            The class identifier.
     * @return The instance as W-Object.
     */
    public WObject createObject(long classID) {
        // The object comes from the repository-bound factory, not the package's registered one, so
        // it is created against this repository.
        return (WObject) getEFactory(classID).create(getEClass(classID));
    }

    /**
     * Retrieves an EMF class instance for a given repository class identifier. The package prefix preceding "::" is cut off
     * the repository class name.
     * 
     * @param classID
     *            The class identifier.
     * @return The EMF class.
     */
    public synchronized EClass getEClass(long classID) {
        if (!classes.containsKey(classID)) {
            String className = repository.getClassName(classID);

            // For example "general::Changes" becomes "Changes"; only the first separator is cut,
            // so "a::b::C" becomes "b::C".
            int packageSeparatorIndex = className.indexOf("::");
            if (packageSeparatorIndex > -1) {
                className = className.substring(packageSeparatorIndex + 2);
            }

            // If the package has no classifier of that name, null is cached and returned for this
            // id on every later call.
            classes.put(classID, (EClass) getPackage(classID).getEClassifier(className));
        }
        return classes.get(classID);
    }

    /**
     * Retrieves an EFactory based on hasing map of factory instances. Maps a domain-specific class id to EPackage and {@link EFactory} of the given {@link EPackage} that will create instance of
     * the given class.
     */
    public synchronized WFactory getEFactory(long classID) {
        if (!factoriesForClasses.containsKey(classID)) {
            // The package's registered factory serves only as a lookup key; getFactory maps it to
            // a copy bound to this repository.
            factoriesForClasses.put(classID, (WFactory) getPackage(classID).getEFactoryInstance());
        }
        return getFactory(factoriesForClasses.get(classID));
    }

    /**
     * Retrieves and lazily initializes an EFactory based on the specified factory's class.
     * 
     * @param factory
     *            The factory entity.
     * @return Lazily initialized factory
     */
    public synchronized WFactory getFactory(WFactory factory) {
        if (!factories.containsKey(factory)) {
            try {
                // The factory class needs a public constructor taking a Repository; if
                // construction fails, nothing is cached and null is returned.
                factories.put(factory, factory.getClass().getConstructor(Repository.class).newInstance(repository));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return factories.get(factory);
    }

    /**
     * for internal use. Returns the cached metadata of the given class, creating it on first access.
     * 
     * @param eClass
     *            The EMF class of the metadata.
     * @param repository
     *            The repository to read the metadata from.
     * @return The W-Object repository metadata.
     */
    public WObjectRepositoryMetadata getMetadata(EClass eClass, Repository repository) {
        /* The repository is allowed to be null. */
        if (repository == null) {
            // Nothing is cached for a null repository.
            return null;
        }

        synchronized (this) {
            if (!this.metadata.containsKey(eClass)) {
                WObjectRepositoryMetadata newmetadata = new WObjectRepositoryMetadata();

                String prefix = eClass.getEPackage().getName();
                // Package "general" and class "Changes" give "general::Changes"; a blank package
                // name gives just the class name.
                prefix = prefix != null && prefix.trim().length() > 0 ? prefix + "::" : "";
                long classID = repository.getClassIdByName(prefix + eClass.getName());

                newmetadata.setClassID(classID);
                newmetadata.setPackageID(repository.getPackageId(classID));

                for (Iterator<EStructuralFeature> iterator = eClass.getEAllStructuralFeatures().iterator(); iterator.hasNext();) {
                    EStructuralFeature feature = iterator.next();

                    if (feature instanceof EAttribute) {
                        // Enum attributes are looked up by the enum type's name, not the feature's
                        // name, so two attributes of the same enum type get the same id.
                        if (feature.getEType() instanceof EEnum) {
                            newmetadata.addFeatureMapping(feature, repository.getAttributeIdByName(classID, feature.getEType().getName()));
                        } else {
                            newmetadata.addFeatureMapping(feature, repository.getAttributeIdByName(classID, feature.getName()));
                        }
                    } else {
                        // Every non-attribute feature is a reference and is mapped to a repository
                        // association.
                        newmetadata.addFeatureMapping(feature, repository.getAssociationIdByName(classID, feature.getName()));
                    }
                }

                this.metadata.put(eClass, newmetadata);
            }
        }
        return this.metadata.get(eClass);
    }

    /**
     * Gets metadata related to <code>wObject</code> from internal cache.
     * 
     * @param wObject
     *            for which metadata need to be obtain
     * @return metadata obtained from <code>wObject</code>
     */
    public WObjectRepositoryMetadata getMetadata(WObject wObject) {
        if (wObject == null) {
            return null;
        }

        return getMetadata(wObject.eClass(), wObject.wGetRepository());
    }

    /**
     * Retrieves an EMF package for a given class id. The method assumes that there is only one package with that name in all loaded registries.
     * 
     * @param classID
     *            The repository class identifier.
     * @return The corresponding EMF-package.
     */
    public synchronized EPackage getPackage(long classID) {
        if (!packages.containsKey(classID)) {
            String targetPackage = repository.getPackageName(classID) + ".ecore";

            /* Extract the package from the registry. */
            String finalName = null;
            // A suffix match: a class in package "general" matches any registry key ending in
            // "general.ecore".
            for (String packageName : EPackage.Registry.INSTANCE.keySet()) {
                if (packageName.endsWith(targetPackage)) {
                    if (finalName == null) {
                        finalName = packageName;
                    } else {
                        EcorePlugin.INSTANCE.log("Registry has more than one package " + targetPackage
                                + " - could be used in different contexts. Need to be resolved manually.");
                        // The ambiguous case is not cached, so it is searched and logged again on
                        // each call.
                        return null;
                    }
                }
            }

            packages.put(classID, EPackage.Registry.INSTANCE.getEPackage(finalName));
        }
        return packages.get(classID);
    }

    /**
     * Retrieves an instance of the W-Object based on the object repository identifier. The instance should have been registered before by using
     * <code>registerInstance</code>.
     * 
     * @param objectID
     *            The object repository identifier.
     * @return The W-object.
     */
    public WObject getRegisteredInstance(long objectID) {
        // Returns null for ids never registered or already unregistered.
        return instances.get(objectID);
    }

    /**
     * Retrieves list of registered instances.
     * 
     * @return list of registered {@link WObject}s.
     */
    public List<WObject> getRegisteredInstances() {
        // A copy, so callers can change the list without affecting the registry.
        List<WObject> result = new ArrayList<WObject>();
        for (Long key : instances.keySet()) {
            result.add(instances.get(key));
        }
        return result;
    }

    /**
     * Retrieves the first instance of the given class and ensures the ID of the singleton is known.
     * 
     * @param factory
     *            Factory to use in order to create the instance
     * @param singletonClass
     *            The singleton class.
     * @return The singleton object.
     */
    public EObject getSingletonObject(WFactory factory, EClass singletonClass) {
        synchronized (this) {
            if (!singletons.containsKey(singletonClass)) {
                // The instance is created first only to read its class id from metadata; once its
                // object id is set, it becomes the cached singleton.
                WObject instance = (WObject) getFactory(factory).create(singletonClass);
                long classID = instance.wGetMetadata().getClassID();
                long objectCount = repository.getObjectCount(classID);
                // Neither error case caches anything, so the count and the log message repeat on
                // each call.
                if (objectCount > 1) {
                    EcorePlugin.INSTANCE.log("Repository contains more than one instance of the singleton " + singletonClass.getName());
                    return null;
                } else if (objectCount <= 0) {
                    EcorePlugin.INSTANCE.log("Repository does not contain the singleton " + singletonClass.getName());
                    return null;
                } else {
                    instance.wSetObjectID(repository.getObjectIdByIndex(classID, 0));
                    singletons.put(singletonClass, instance);
                }
            }
        }
        return singletons.get(singletonClass);
    }

    /**
     * This method is called by the user in order to inform the module that model changes have been done. It also updates the internal state of the objects such that the objects are aware of their
     * deleted referenced objects.
     */
    public void notifyRepositoryChanges() {
        // handle deletions of referenced objects for all classes in the model
        long[] deletedObjectIDs = repository.getTransformationDeletions();

        // Deletions are captured before these listeners run and are processed only after all
        // changed objects have been notified.
        for (IPostExecutionListener listener : postExecutionListeners) {
            listener.notifyCompleted(repository);
        }

        // Get the number of modified objects
        int counter = repository.getAssociatedObjectCount(changesId, modificationsId);

        // Used to store objects that have changed, duplicates are ok, the notification is done
        // for each object at least once
        List<WObject> tempChangedObjectList = new ArrayList<WObject>();
        for (int i = 0; i < counter; i++) {
            // Changed ids with no registered W-object are skipped.
            WObject changedObject = getRegisteredInstance(repository.getAssociatedObjectIdByIndex(changesId, modificationsId, i));
            if (changedObject != null) {
                tempChangedObjectList.add(changedObject);
                // All changed objects are marked dirty before any is notified, so each
                // notification sees every changed object already dirty.
                changedObject.wSetDirty();
            }
        }
        // notify dirty changes
        for (WObject changedObject : tempChangedObjectList) {
            changedObject.wNotifyDirty();
        }

        // notify deleted objects
        for (int i = 0; i < deletedObjectIDs.length; i++) {
            // Only registered instances are processed; other deleted ids are ignored.
            notifyDeleted(deletedObjectIDs[i]);
        }
    }

    /**
     * This method is used when the model has changed and possibly the {@link Repository} object must be notified
     * 
     * @param changedObject
     *            the changedObject to notify
     */
    public void notifyRepositoryHasChanged(WObject changedObject) {

        /**
         * no notification if notifyingRepositoryHasChanged is false
         */
        if (notifyingRepositoryHasChanged == false) {
            return;
        }

        for (IRepositoryChangeListener listener : changeListeners) {
            boolean notify = true;
            // Matching uses isInstance, so subclasses of an ignored class are ignored too; the
            // scan stops at the first match.
            for (Iterator<Class<? extends WObject>> it = ignoredObjects.iterator(); notify && it.hasNext();) {
                if (it.next().isInstance(changedObject)) {
                    notify = false;
                }
            }
            if (notify) {
                // Listeners receive the changed object's repository.
                listener.notifyChanged(changedObject.wGetRepository());
            }
        }
    }

    /**
     * Registers an instance of a W-Object identified by it's repository ID.
     * 
     * @param instance
     *            The instance to be registered.
     */
    public synchronized void registerInstance(WObject instance) {
        // Objects still at UNSET (zero) are not registered and cannot be found by id; a second
        // instance with the same id replaces the first.
        if (instance.wGetObjectID() != WObject.UNSET) {
            instances.put(instance.wGetObjectID(), instance);
        }
    }

    /**
     * Removes the given {@link IRepositoryChangeListener}.
     * 
     * @param listener
     *            The listener in question
     */
    public void removeChangeListener(IRepositoryChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Removes an instance deletion listener.
     * 
     * @param listener
     *            The instance deletion listener.
     */
    public void removeDeletionListener(IRepositoryDeletionListener listener) {
        deletionListeners.remove(listener);
    }

    /**
     * Removes the given {@link IPostExecutionListener}
     * 
     * @param listener
     *            the listener in question
     * 
     */
    public void removePostExecutionListener(IPostExecutionListener listener) {
        postExecutionListeners.remove(listener);
    }

    /**
     * Sets the list of classes that are ignored by the changeIgnoreList.
     * 
     * @param objects
     *            list of classes to be added to ignore list
     * 
     */
    public void setChangeIgnoreObjects(List<Class<? extends WObject>> objects) {
        // Keeps the caller's list by reference; later changes to it change what is ignored.
        ignoredObjects = objects;
    }

    /**
     * Starts notifying the change listeners about changes.
     */
    public void startNotifyingRepositoryHasChanged() {
        notifyingRepositoryHasChanged = true;
    }

    /**
     * Stops notifying the change listeners about changes.
     */
    public void stopNotifyingRepositoryHasChanged() {
        notifyingRepositoryHasChanged = false;
    }

    /**
     * Unregisters an instance of a W-Object identified by it's repository ID. Previously the instance needs to be registered by using <code>registerInstance</code>.
     * 
     * @param instance
     *            The instance to be unregistered.
     */
    public synchronized void unregisterInstance(WObject instance) {
        if (instance.wGetObjectID() != WObject.UNSET) {
            instances.remove(instance.wGetObjectID());
        }
    }

    /**
     * Detaches a deleted object from its container and from every opposite reference, unregisters
     * it, then informs deletion listeners.
     */
    protected void notifyDeleted(long oid) {
        WObject instance = getRegisteredInstance(oid);
        if (instance == null) {
            return;
        }

        EReference feature = (EReference) instance.eContainingFeature();
        if (feature != null) {
            WObject container = (WObject) instance.eContainer();
            // Framework edits on the container are bracketed as a non-user change.
            container.wStartNonUserChange();
            // A single-valued containment is cleared; from a many-valued one, only this instance
            // is removed.
            if (feature.getUpperBound() == 1) {
                container.eSet(feature, null);
            } else {
                ((List<?>) container.eGet(feature)).remove(instance);
            }
            container.wStopNonUserChange();
        }

        this.removeReferences(instance);

        for (IRepositoryDeletionListener listener : deletionListeners) {
            listener.notifyDeleted(instance);
        }
    }

    /**
     * For internal use. Removes reference to the given instance.
     * 
     * @param instance
     *            The instance whose references to be removed.
     */
    protected void removeReferences(WObject instance) {
        // EMF cross-reference iterators are feature iterators, so each referenced object can be
        // paired with the reference that holds it.
        EContentsEList.FeatureIterator<EObject> iterator = ((EContentsEList.FeatureIterator<EObject>) instance.eCrossReferences().iterator());

        instance.wStartNonUserChange();

        // collected first, as removing an opposite end below also removes it from the list being iterated
        List<WObject> references = new ArrayList<WObject>();
        List<EReference> features = new ArrayList<EReference>();
        while (iterator.hasNext()) {
            references.add((WObject) iterator.next());
            // Null when the reference has no opposite; such entries are skipped below.
            features.add(((EReference) iterator.feature()).getEOpposite());
        }

        for (int i = 0; i < references.size(); i++) {
            WObject next = references.get(i);
            EReference feature = features.get(i);

            if (feature != null) {
                next.wStartNonUserChange();

                if (feature.getUpperBound() == 1) {
                    // A single-valued opposite is unset; a many-valued one loses only this
                    // instance.
                    next.eUnset(feature);
                } else {
                    ((List<?>) next.eGet(feature)).remove(instance);
                }
                next.wStopNonUserChange();
            }
        }

        instance.wStopNonUserChange();
        // Unregistered only after all opposite ends are cleared.
        this.unregisterInstance(instance);
    }
}
