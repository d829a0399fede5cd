/*
 * A small replacement for the API of the maker's in-memory metamodel repository, which can't be had here.
 * It is written from this project's calls and holds only the members that they use.
 */
package lv.lu.mii.repository;

/**
 * A repository of packages, classes, attributes, associations and the objects of those classes.
 * Every element has its own positive identifier; 0 means none, so a look-up that finds nothing answers 0
 * (null for a name or a value, false for a test).
 */
public interface Repository {

    /**
     * @return true while the repository is open.
     */
    public boolean isOpen();

    /**
     * Saves the repository to its file and closes it.
     */
    public void closeRepository();

    public long createPackage(String name);

    public long getPackageIdByName(String name);

    public void setPackage(long classId, long packageId);

    public long getPackageId(long classId);

    /**
     * @return The name of the package of the given class.
     */
    public String getPackageName(long classId);

    public long createClass(String name);

    public long createClass(long superclassId, String name);

    /**
     * @param qualifiedName
     *            "package::Class", or the bare name of a class in no package.
     */
    public long getClassIdByName(String qualifiedName);

    /**
     * @return The qualified name of the class, as {@link #getClassIdByName(String)} takes it.
     */
    public String getClassName(long classId);

    /**
     * @param type
     *            0 string, 1 int, 3 boolean, 7 enumeration.
     */
    public long createAttribute(String name, char type);

    public void attachClassAttribute(long classId, long attributeId);

    public void createEnumerationLiteral(long attributeId, String name, int value);

    /**
     * Finds an attribute attached to the class or to one of its superclasses.
     */
    public long getAttributeIdByName(long classId, String name);

    /**
     * Creates an association with two ends: <code>name</code>, from objects of <code>classId</code> to objects of
     * <code>otherClassId</code>, and <code>inverseName</code> the other way.
     * 
     * @return The identifier of the end <code>name</code>.
     */
    public long createAssociation(String name, String inverseName, long classId, char cardinality, char role, long otherClassId, char otherCardinality,
            char otherRole);

    /**
     * Finds the association end of that name starting at the class or at one of its superclasses.
     */
    public long getAssociationIdByName(long classId, String name);

    public long createObject(long classId);

    public long getObjectClassId(long objectId);

    /**
     * @return The number of objects of the class and of its subclasses.
     */
    public int getObjectCount(long classId);

    /**
     * @return The object of the class or of its subclasses at that index, in the order the objects were made.
     */
    public long getObjectIdByIndex(long classId, int index);

    /**
     * Sets the attribute's value; a null value unsets it.
     */
    public void setObjectAttribute(long objectId, long attributeId, String value);

    public String getPropertyValue(long objectId, long attributeId);

    public void deleteProperty(long objectId, long attributeId);

    /**
     * Links two objects through an association end; the link is seen from the other object through the opposite end.
     */
    public void associateObjects(long endId, long objectId, long otherObjectId);

    public boolean areAssociated(long endId, long objectId, long otherObjectId);

    public void deleteAssociation(long endId, long objectId, long otherObjectId);

    /**
     * Removes every link of the object through the end.
     */
    public void deleteAssociation(long endId, long objectId);

    public int getAssociatedObjectCount(long objectId, long endId);

    /**
     * @return The object linked at that index, in the order the links were made.
     */
    public long getAssociatedObjectIdByIndex(long objectId, long endId, int index);

    /**
     * @return The first object linked through the end.
     */
    public long getAssociatedObject(long objectId, long endId);

    /**
     * @return The identifiers of the objects deleted since the previous call.
     */
    public long[] getTransformationDeletions();
}
