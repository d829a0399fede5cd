/*
 * Tests W-Core's controller on the library model, each test against a fresh repository from
 * TestRepository with one new Changes object. Class, attribute and association-end ids are looked
 * up by name before each test. W-objects come from the controller, or are bound to existing
 * repository objects with bound. Each test checks one direction: repository to EMF, EMF to
 * repository, a transformation seen in EMF, or listener notifications.
 */
package lv.lu.mii.repository.wcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lv.lu.mii.repository.KPImpl.KPRepository;
import lv.lu.mii.repository.wcore.example.LibraryExample.Genre;
import lv.lu.mii.repository.wcore.impl.WObjectImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * W-Core's jobs on the example's model, with W-objects made by the example's factory.
 */
class WRepositoryControllerTest {

    /**
     * Opened anew before each test from the shared built file and never saved, so no test sees
     * another's objects.
     */
    private KPRepository r;
    /**
     * Ids from the repository: changes is an object, changesEnd, books, bookLibrary and sequels
     * are association ends, and the rest are classes and attributes; genre holds the attribute
     * named "Genre".
     */
    private long libraryClass, bookClass, changes, changesEnd, books, bookLibrary, sequels, name, title, pages, price, available, genre;

    @BeforeEach
    void open() throws Exception {
        r = TestRepository.open();
        libraryClass = r.getClassIdByName("library::Library");
        bookClass = r.getClassIdByName("library::Book");
        long changesClass = r.getClassIdByName("general::Changes");
        changesEnd = r.getAssociationIdByName(changesClass, "changes");
        books = r.getAssociationIdByName(libraryClass, "books");
        bookLibrary = r.getAssociationIdByName(bookClass, "library");
        sequels = r.getAssociationIdByName(bookClass, "sequels");
        name = r.getAttributeIdByName(libraryClass, "name");
        title = r.getAttributeIdByName(bookClass, "title");
        pages = r.getAttributeIdByName(bookClass, "pages");
        price = r.getAttributeIdByName(bookClass, "price");
        available = r.getAttributeIdByName(bookClass, "available");
        genre = r.getAttributeIdByName(bookClass, "Genre");
        // Made in r before any controller is asked for; the second repository in
        // bindsObjectsAndSingletons skips this step and gets null from getInstance.
        changes = r.createObject(changesClass);
    }

    private WRepositoryController controller() {
        return WRepositoryController.getInstance(r);
    }

    private static EStructuralFeature feature(EObject object, String featureName) {
        return object.eClass().getEStructuralFeature(featureName);
    }

    /** A W-object bound to an object that is in the repository already. */
    private WObject bound(long classId, long objectId) {
        WObject object = controller().createObject(classId);
        object.wSetObjectID(objectId);
        return object;
    }

    @SuppressWarnings("unchecked")
    private static List<EObject> booksOf(EObject library) {
        return (List<EObject>) library.eGet(feature(library, "books"));
    }

    @Test
    void bindsObjectsAndSingletons() throws Exception {
        // A second repository opened on the same file, in which no Changes object was made, gets
        // no controller.
        assertNull(WRepositoryController.getInstance(TestRepository.open()));
        WObject book = controller().createObject(bookClass);
        assertEquals("Book", book.eClass().getName());
        assertEquals(bookClass, book.wGetMetadata().getClassID());

        EPackage library = book.eClass().getEPackage();
        EClass libraryEClass = (EClass) library.getEClassifier("Library");
        // No Library object yet gives null; after two are made the result is still null.
        assertNull(controller().getSingletonObject((WFactory) library.getEFactoryInstance(), libraryEClass));
        r.createObject(libraryClass);
        r.createObject(libraryClass);
        assertNull(controller().getSingletonObject((WFactory) library.getEFactoryInstance(), libraryEClass));
    }

    @Test
    void loadsValuesAndLinksFromTheRepository() {
        // Links are made from both sides, first through books from the library and second through
        // library from the book, and both show up in the library's books.
        long library = r.createObject(libraryClass);
        long first = r.createObject(bookClass);
        long second = r.createObject(bookClass);
        r.setObjectAttribute(library, name, "City");
        r.setObjectAttribute(first, title, "Dune");
        r.setObjectAttribute(first, pages, "412");
        r.setObjectAttribute(first, available, "true");
        // Values are stored as strings; through EMF they read as 412, true and Genre.POETRY, the
        // last by the literal bindings registerPackages made.
        r.setObjectAttribute(first, genre, "POETRY");
        r.associateObjects(books, library, first);
        r.associateObjects(bookLibrary, second, library);

        WObject book = bound(bookClass, first);
        assertEquals("Dune", book.eGet(feature(book, "title")));
        assertEquals(412, book.eGet(feature(book, "pages")));
        assertEquals(true, book.eGet(feature(book, "available")));
        assertEquals(Genre.POETRY, book.eGet(feature(book, "genre")));

        // Following a reference binds W-objects for the linked objects.
        WObject libraryObject = (WObject) book.eGet(feature(book, "library"));
        assertEquals(library, libraryObject.wGetObjectID());
        assertEquals("City", libraryObject.eGet(feature(libraryObject, "name")));
        List<EObject> loaded = booksOf(libraryObject);
        assertEquals(2, loaded.size());
        // The controller reuses the W-object already bound to first rather than making another,
        // and keeps link order: first, then second.
        assertSame(book, loaded.get(0));
        assertEquals(second, ((WObject) loaded.get(1)).wGetObjectID());
    }

    @Test
    @SuppressWarnings("unchecked")
    void writesEmfChangesBackToTheRepository() {
        WObject library = bound(libraryClass, r.createObject(libraryClass));
        WObject other = bound(libraryClass, r.createObject(libraryClass));
        long id = library.wGetObjectID();
        // An eSet outside a non-user change is written to the repository at once; eUnset deletes
        // the stored value.
        library.eSet(feature(library, "name"), "City");
        assertEquals("City", r.getPropertyValue(id, name));
        library.eUnset(feature(library, "name"));
        assertNull(r.getPropertyValue(id, name));
        // Between the start and stop of a non-user change, eSet changes the EMF object only, and
        // the repository keeps null.
        library.wStartNonUserChange();
        assertFalse(library.wIsUserChangeInProgress());
        library.eSet(feature(library, "name"), "Not written");
        library.wStopNonUserChange();
        assertNull(r.getPropertyValue(id, name));

        // After the add to a library's books, this new W-object has a nonzero id, the Book class,
        // its values and the link.
        WObject book = controller().createObject(bookClass);
        book.eSet(feature(book, "title"), "Odes");
        book.eSet(feature(book, "pages"), 96);
        book.eSet(feature(book, "genre"), Genre.POETRY);
        booksOf(library).add(book);
        long bookId = book.wGetObjectID();
        assertTrue(bookId != 0 && r.areAssociated(books, id, bookId));
        assertEquals(bookClass, r.getObjectClassId(bookId));
        assertEquals("Odes", r.getPropertyValue(bookId, title));
        assertEquals("96", r.getPropertyValue(bookId, pages));
        // available was never set, yet "false" is stored after the add.
        assertEquals("false", r.getPropertyValue(bookId, available));
        assertEquals("POETRY", r.getPropertyValue(bookId, genre));
        book.eSet(feature(book, "price"), 9.5);
        assertEquals("9.5", r.getPropertyValue(bookId, price));

        // Setting the single-valued library end moves the book: it is linked to other and no
        // longer to library.
        book.eSet(feature(book, "library"), other);
        assertEquals(other.wGetObjectID(), r.getAssociatedObject(bookId, bookLibrary));
        assertEquals(0, r.getAssociatedObjectCount(id, books));

        // Removing from the books side also removes the link seen from the book's side.
        booksOf(other).remove(book);
        assertEquals(0, r.getAssociatedObjectCount(bookId, bookLibrary));

        WObject changesObject = bound(r.getObjectClassId(changes), changes);
        List<EObject> changed = (List<EObject>) changesObject.eGet(feature(changesObject, "changes"));
        changed.add(library);
        // Replaces the entry just added: the link to library is removed and one to other made.
        changed.set(0, other);
        assertFalse(r.areAssociated(changesEnd, changes, id));
        assertTrue(r.areAssociated(changesEnd, changes, other.wGetObjectID()));
    }

    @Test
    void showsTheChangesOfATransformation() {
        long library = r.createObject(libraryClass);
        long kept = r.createObject(bookClass);
        long deleted = r.createObject(bookClass);
        r.associateObjects(books, library, kept);
        r.associateObjects(books, library, deleted);
        // Three new books become sequels of deleted; their prequel is checked after the deletion.
        for (int i = 0; i < 3; i++) {
            r.associateObjects(sequels, deleted, r.createObject(bookClass));
        }
        WObject libraryObject = bound(libraryClass, library);
        // Loading follows association order, so index 0 is kept and 1 is deleted.
        List<EObject> loaded = booksOf(libraryObject);
        WObject keptObject = (WObject) loaded.get(0);
        WObject deletedObject = (WObject) loaded.get(1);
        // Copied before the deletion, so the sequels stay reachable afterwards.
        List<?> deletedSequels = new ArrayList<>((List<?>) deletedObject.eGet(feature(deletedObject, "sequels")));
        // pages has no stored value yet and reads as 0.
        assertEquals(0, keptObject.eGet(feature(keptObject, "pages")));
        List<WObject> deletions = new ArrayList<>();
        List<Object> completions = new ArrayList<>();
        controller().addDeletionListener(deletions::add);
        controller().addPostExecutionListener(completions::add);

        // The repository is edited directly; library and kept are marked as changed through the
        // Changes object, while deleted is only deleted.
        r.setObjectAttribute(library, name, "Renamed");
        r.setObjectAttribute(kept, pages, "500");
        r.setObjectAttribute(kept, price, "12.5");
        r.deleteObject(deleted);
        r.associateObjects(changesEnd, changes, library);
        r.associateObjects(changesEnd, changes, kept);
        // One call brings the marked changes into EMF and fires the deletion and post-execution
        // listeners.
        controller().notifyRepositoryChanges();

        assertEquals("Renamed", libraryObject.eGet(feature(libraryObject, "name")));
        assertEquals(500, keptObject.eGet(feature(keptObject, "pages")));
        assertEquals(12.5, keptObject.eGet(feature(keptObject, "price")));
        // The live list drops deleted, and the deletion listener got its W-object once.
        assertEquals(List.of(keptObject), booksOf(libraryObject));
        assertEquals(List.of(deletedObject), deletions);
        // Each sequel's prequel, which pointed at the deleted book, now reads null.
        for (Object sequel : deletedSequels) {
            assertNull(((EObject) sequel).eGet(feature((EObject) sequel, "prequel")));
        }
        // The post-execution listener ran once and received the repository.
        assertEquals(List.of(r), completions);
    }

    @Test
    void notifiesChangeListenersOfWriteBacks() {
        WObject library = bound(libraryClass, r.createObject(libraryClass));
        EStructuralFeature libraryName = feature(library, "name");
        int[] count = { 0 };
        // Counts change notifications; of the four writes below only "A" and "D" are counted.
        controller().addChangeListener(repository -> count[0]++);
        library.eSet(libraryName, "A");
        assertEquals(1, count[0]);

        // With WObjectImpl listed, writes of W-objects of that class give no notification; the
        // empty list restores them.
        controller().setChangeIgnoreObjects(List.of(WObjectImpl.class));
        library.eSet(libraryName, "B");
        assertEquals(1, count[0]);
        controller().setChangeIgnoreObjects(new ArrayList<>());

        // A write while notifications are stopped gives none, and starting again does not deliver
        // the missed one.
        controller().stopNotifyingRepositoryHasChanged();
        library.eSet(libraryName, "C");
        assertEquals(1, count[0]);
        controller().startNotifyingRepositoryHasChanged();
        library.eSet(libraryName, "D");
        assertEquals(2, count[0]);
        // The last write reached the repository.
        assertEquals("D", r.getPropertyValue(library.wGetObjectID(), name));
    }
}
