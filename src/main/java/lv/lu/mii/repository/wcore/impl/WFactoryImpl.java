package lv.lu.mii.repository.wcore.impl;

import lv.lu.mii.repository.Repository;
import lv.lu.mii.repository.wcore.WFactory;
import lv.lu.mii.repository.wcore.WObject;

import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * An EMF Factory that returns WObject implementations.
 */
public class WFactoryImpl extends EFactoryImpl implements WFactory {
	
	/**
	 * The encapsulated Repository.
	 */
	private Repository repository;
	
	/**
	 * Constructs a new instance.
	 * 
	 * @param repository the encapsulated Repository.
	 */
	public WFactoryImpl(Repository repository) {
		super();
		this.repository = repository;
	}

	/**
	 * Returns the encapsulated Repository.
	 * 
	 * @return the encapsulated Repository.
	 */
	public Repository wGetRepository() {
		return repository;
	}
	
	/**
	 * Makes sure the newly created instances are already associated with a Repository.
	 * It is not yet stored or populated with data. 
	 */
	protected void wInitializeObject(final WObject object, final Repository repository) {
		// Every object created by this factory must be a WObjectImpl; any other WObject fails this
		// cast.
		WObjectImpl eObjectWImpl = (WObjectImpl)object;
		eObjectWImpl.wSetRepository(repository);
		// The repository must be set first, because wInitializeMetadata does nothing while it is
		// null.
		eObjectWImpl.wInitializeMetadata();
		// Attached last, once the object has both its repository and its metadata.
		eObjectWImpl.eAdapters().add(new WObjectChangeObserver());
	}
	
}
