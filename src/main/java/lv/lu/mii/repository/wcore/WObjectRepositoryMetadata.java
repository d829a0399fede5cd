package lv.lu.mii.repository.wcore;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The repository metadata model for the object.
 * 
 */
public class WObjectRepositoryMetadata {

    /**
     * Repository class id, resolved from the package-qualified class name; zero until setClassID
     * is called.
     */
    private long classID;

    private Map<EStructuralFeature, Long> featureMap = new HashMap<EStructuralFeature, Long>();

    private long packageID;

    private Map<EStructuralFeature, Method> enumeratorMethodMap = new HashMap<EStructuralFeature, Method>();

    /**
     * Adds a method for enumerating the EMF-list of the given feature
     * 
     * @param feature
     *            The involved feature.
     * @param method
     *            The enumerator method.
     */
    public void addEnumeratorMethod(EStructuralFeature feature, Method method) {
        enumeratorMethodMap.put(feature, method);
    }

    /**
     * Maps a specified {@link EStructuralFeature} with the typeId.
     * 
     * @param feature
     *            The associated {@link EStructuralFeature}
     * @param typeId
     *            The specified type Id
     */
    public void addFeatureMapping(EStructuralFeature feature, Long typeId) {
        // A later mapping for the same feature replaces the earlier one.
        featureMap.put(feature, typeId);
    }

    public long getClassID() {
        return classID;
    }

    /**
     * Retrieves the enumerator's method for a given feature.
     * 
     * @param feature
     *            The involved feature.
     * @return The method.
     */
    public Method getEnumeratorMethod(EStructuralFeature feature) {
        return enumeratorMethodMap.get(feature);
    }

    /**
     * @return The map containing references to enumerator methods.
     */
    public Map<EStructuralFeature, Method> getEnumeratorMethodMap() {
        // Returns the live map, not a copy; changes made through it alter this metadata.
        return enumeratorMethodMap;
    }

    /**
     * Retrieves the feature's map.
     * 
     * @return The map of features to their type ids.
     */
    public Map<EStructuralFeature, Long> getFeatureMap() {
        // Returns the live map, not a copy; changes made through it alter this metadata.
        return featureMap;
    }

    /**
     * Retrieves the specified feature's mapped type id.
     * 
     * @param feature
     *            The feature that should be mapped.
     * @return The mapped type id.
     */
    public long getFeatureMapping(EStructuralFeature feature) {
        // The stored value is unboxed, so a feature that was never mapped throws
        // NullPointerException instead of returning a default.
        return featureMap.get(feature);
    }

    public long getPackageID() {
        return packageID;
    }

    public void setClassID(long classID) {
        this.classID = classID;
    }

    /**
     * Keeps the given map by reference; later addEnumeratorMethod calls write into the caller's
     * map.
     */
    public void setEnumeratorMethodMap(Map<EStructuralFeature, Method> enumeratorMethods) {
        enumeratorMethodMap = enumeratorMethods;
    }

    /**
     * Sets the metadata feature map.
     * 
     * @param featureMap
     *            The specified featureMap.
     */
    public void setFeatureMap(Map<EStructuralFeature, Long> featureMap) {
        // Keeps the given map by reference; later addFeatureMapping calls write into the caller's
        // map.
        this.featureMap = featureMap;
    }

    public void setPackageID(long packageID) {
        this.packageID = packageID;
    }
}
