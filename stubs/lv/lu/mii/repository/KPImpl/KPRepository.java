/*
 * A small replacement for the maker's in-memory metamodel repository (KPImpl), which can't be had here.
 * It is written from this project's calls: everything lives in memory while the repository is open,
 * and its state is saved to the repository's file with Java serialization.
 */
package lv.lu.mii.repository.KPImpl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lv.lu.mii.repository.Repository;

/**
 * The in-memory repository, kept in a file while it is closed.
 */
public class KPRepository implements Repository {

    private static final class MetaClass implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final long superclassId;
        private long packageId;
        private final List<Long> attributeIds = new ArrayList<>();

        private MetaClass(String name, long superclassId) {
            this.name = name;
            this.superclassId = superclassId;
        }
    }

    private static final class Attribute implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final char type;
        private final Map<String, Integer> literals = new LinkedHashMap<>();

        private Attribute(String name, char type) {
            this.name = name;
            this.type = type;
        }
    }

    /** One end of an association: the way from objects of its class to the objects at the opposite end. */
    private static final class End implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final long classId;
        private final char cardinality;
        private final char role;
        private long oppositeId;

        private End(String name, long classId, char cardinality, char role) {
            this.name = name;
            this.classId = classId;
            this.cardinality = cardinality;
            this.role = role;
        }
    }

    private record Link(long endId, long objectId) implements Serializable {
    }

    private static final class Instance implements Serializable {
        private static final long serialVersionUID = 1L;
        private final long classId;
        private final Map<Long, String> values = new HashMap<>();
        /** The links of this object, each through one of the ends starting at its class, in the order they were made. */
        private final List<Link> links = new ArrayList<>();

        private Instance(long classId) {
            this.classId = classId;
        }
    }

    private static final class Store implements Serializable {
        private static final long serialVersionUID = 1L;
        private long lastId;
        private final Map<Long, String> packages = new HashMap<>();
        private final Map<Long, MetaClass> classes = new HashMap<>();
        private final Map<Long, Attribute> attributes = new HashMap<>();
        private final Map<Long, End> ends = new HashMap<>();
        private final Map<Long, Instance> objects = new LinkedHashMap<>();
        private final List<Long> deletions = new ArrayList<>();
    }

    private Store store;

    private String location;

    /**
     * Writes an empty repository to the file at the location.
     */
    public static void createRepository(String location) throws IOException {
        write(new Store(), location);
    }

    /**
     * Reads the repository from the file at the location and keeps it in memory until it is closed.
     */
    public void openRepository(String location) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(location))) {
            store = (Store) in.readObject();
        }
        this.location = location;
    }

    @Override
    public void closeRepository() {
        try {
            write(store, location);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        store = null;
    }

    private static void write(Store store, String location) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(location))) {
            out.writeObject(store);
        }
    }

    @Override
    public boolean isOpen() {
        return store != null;
    }

    @Override
    public long createPackage(String name) {
        store.packages.put(++store.lastId, name);
        return store.lastId;
    }

    @Override
    public long getPackageIdByName(String name) {
        return store.packages.entrySet().stream().filter(e -> e.getValue().equals(name)).mapToLong(Map.Entry::getKey).findFirst().orElse(0);
    }

    @Override
    public void setPackage(long classId, long packageId) {
        store.classes.get(classId).packageId = packageId;
    }

    @Override
    public long getPackageId(long classId) {
        MetaClass c = store.classes.get(classId);
        return c == null ? 0 : c.packageId;
    }

    @Override
    public String getPackageName(long classId) {
        return store.packages.get(getPackageId(classId));
    }

    @Override
    public long createClass(String name) {
        return createClass(0, name);
    }

    @Override
    public long createClass(long superclassId, String name) {
        store.classes.put(++store.lastId, new MetaClass(name, superclassId));
        return store.lastId;
    }

    @Override
    public long getClassIdByName(String qualifiedName) {
        return store.classes.keySet().stream().filter(id -> qualifiedName.equals(getClassName(id))).mapToLong(Long::longValue).findFirst().orElse(0);
    }

    @Override
    public String getClassName(long classId) {
        MetaClass c = store.classes.get(classId);
        if (c == null) {
            return null;
        }
        return c.packageId != 0 ? store.packages.get(c.packageId) + "::" + c.name : c.name;
    }

    @Override
    public long createAttribute(String name, char type) {
        store.attributes.put(++store.lastId, new Attribute(name, type));
        return store.lastId;
    }

    @Override
    public void attachClassAttribute(long classId, long attributeId) {
        store.classes.get(classId).attributeIds.add(attributeId);
    }

    @Override
    public void createEnumerationLiteral(long attributeId, String name, int value) {
        store.attributes.get(attributeId).literals.put(name, value);
    }

    @Override
    public long getAttributeIdByName(long classId, String name) {
        for (long c : superclassChain(classId)) {
            for (long attributeId : store.classes.get(c).attributeIds) {
                if (store.attributes.get(attributeId).name.equals(name)) {
                    return attributeId;
                }
            }
        }
        return 0;
    }

    @Override
    public long createAssociation(String name, String inverseName, long classId, char cardinality, char role, long otherClassId, char otherCardinality,
            char otherRole) {
        End end = new End(name, classId, cardinality, role);
        End inverse = new End(inverseName, otherClassId, otherCardinality, otherRole);
        long endId = ++store.lastId;
        long inverseId = ++store.lastId;
        end.oppositeId = inverseId;
        inverse.oppositeId = endId;
        store.ends.put(endId, end);
        store.ends.put(inverseId, inverse);
        return endId;
    }

    @Override
    public long getAssociationIdByName(long classId, String name) {
        for (long c : superclassChain(classId)) {
            for (Map.Entry<Long, End> e : store.ends.entrySet()) {
                if (e.getValue().classId == c && e.getValue().name.equals(name)) {
                    return e.getKey();
                }
            }
        }
        return 0;
    }

    @Override
    public long createObject(long classId) {
        store.objects.put(++store.lastId, new Instance(classId));
        return store.lastId;
    }

    @Override
    public long getObjectClassId(long objectId) {
        Instance o = store.objects.get(objectId);
        return o == null ? 0 : o.classId;
    }

    private List<Long> objectsOf(long classId) {
        return store.objects.entrySet().stream().filter(e -> superclassChain(e.getValue().classId).contains(classId)).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * @return The class and its superclasses, nearest first; empty for an unknown class.
     */
    private List<Long> superclassChain(long classId) {
        List<Long> chain = new ArrayList<>();
        for (long c = classId; store.classes.containsKey(c); c = store.classes.get(c).superclassId) {
            chain.add(c);
        }
        return chain;
    }

    @Override
    public int getObjectCount(long classId) {
        return objectsOf(classId).size();
    }

    @Override
    public long getObjectIdByIndex(long classId, int index) {
        List<Long> objects = objectsOf(classId);
        return index < objects.size() ? objects.get(index) : 0;
    }

    @Override
    public void setObjectAttribute(long objectId, long attributeId, String value) {
        if (value == null) {
            deleteProperty(objectId, attributeId);
        } else {
            store.objects.get(objectId).values.put(attributeId, value);
        }
    }

    @Override
    public String getPropertyValue(long objectId, long attributeId) {
        Instance o = store.objects.get(objectId);
        return o == null ? null : o.values.get(attributeId);
    }

    @Override
    public void deleteProperty(long objectId, long attributeId) {
        store.objects.get(objectId).values.remove(attributeId);
    }

    @Override
    public void associateObjects(long endId, long objectId, long otherObjectId) {
        if (!areAssociated(endId, objectId, otherObjectId)) {
            store.objects.get(objectId).links.add(new Link(endId, otherObjectId));
            store.objects.get(otherObjectId).links.add(new Link(store.ends.get(endId).oppositeId, objectId));
        }
    }

    @Override
    public boolean areAssociated(long endId, long objectId, long otherObjectId) {
        Instance o = store.objects.get(objectId);
        return o != null && o.links.contains(new Link(endId, otherObjectId));
    }

    @Override
    public void deleteAssociation(long endId, long objectId, long otherObjectId) {
        store.objects.get(objectId).links.remove(new Link(endId, otherObjectId));
        Instance other = store.objects.get(otherObjectId);
        if (other != null) {
            other.links.remove(new Link(store.ends.get(endId).oppositeId, objectId));
        }
    }

    @Override
    public void deleteAssociation(long endId, long objectId) {
        for (long otherObjectId : associated(objectId, endId)) {
            deleteAssociation(endId, objectId, otherObjectId);
        }
    }

    private List<Long> associated(long objectId, long endId) {
        Instance o = store.objects.get(objectId);
        if (o == null) {
            return List.of();
        }
        return o.links.stream().filter(l -> l.endId() == endId).map(Link::objectId).collect(Collectors.toList());
    }

    @Override
    public int getAssociatedObjectCount(long objectId, long endId) {
        return associated(objectId, endId).size();
    }

    @Override
    public long getAssociatedObjectIdByIndex(long objectId, long endId, int index) {
        List<Long> objects = associated(objectId, endId);
        return index < objects.size() ? objects.get(index) : 0;
    }

    @Override
    public long getAssociatedObject(long objectId, long endId) {
        return getAssociatedObjectIdByIndex(objectId, endId, 0);
    }

    /**
     * Deletes the object with its values and its links, the way a transformation does, and records its identifier for
     * {@link #getTransformationDeletions()}.
     */
    public void deleteObject(long objectId) {
        Instance o = store.objects.get(objectId);
        if (o == null) {
            return;
        }
        for (Link link : new ArrayList<>(o.links)) {
            deleteAssociation(link.endId(), objectId, link.objectId());
        }
        store.objects.remove(objectId);
        store.deletions.add(objectId);
    }

    @Override
    public long[] getTransformationDeletions() {
        long[] deletions = store.deletions.stream().mapToLong(Long::longValue).toArray();
        store.deletions.clear();
        return deletions;
    }
}
