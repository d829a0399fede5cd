/*
 * Checks the repository that KPRepositoryMetadataBuilder made from example/library.ecore, opened
 * through TestRepository, and that the builder refuses a metamodel with multiple inheritance.
 */
package lv.lu.mii.repository.wcore.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import lv.lu.mii.repository.Repository;
import lv.lu.mii.repository.wcore.TestRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KPRepositoryMetadataBuilderTest {

    @Test
    void buildsTheMetamodelOfTheEcoreFile() throws Exception {
        Repository r = TestRepository.open();
        long item = r.getClassIdByName("library::Item");
        long book = r.getClassIdByName("library::Book");
        long library = r.getClassIdByName("library::Library");
        // Besides the .ecore's classes, the repository holds general::Changes and ecore::EObject.
        assertTrue(r.getClassIdByName("general::Changes") != 0 && r.getClassIdByName("ecore::EObject") != 0);
        assertEquals("library::Book", r.getClassName(book));
        assertEquals("library", r.getPackageName(book));
        assertEquals(r.getPackageIdByName("library"), r.getPackageId(library));

        long title = r.getAttributeIdByName(item, "title");
        assertNotEquals(0, title);
        // title, declared on Item, is found through Book with the same id, so Book inherits Item's
        // attributes.
        assertEquals(title, r.getAttributeIdByName(book, "title"));
        // The genre attribute is named "Genre" in the repository, not after the EMF feature
        // "genre".
        assertNotEquals(0, r.getAttributeIdByName(book, "Genre"));
        assertEquals(0, r.getAttributeIdByName(book, "genre"));

        long books = r.getAssociationIdByName(library, "books");
        long bookLibrary = r.getAssociationIdByName(book, "library");
        assertTrue(books != 0 && bookLibrary != 0 && books != bookLibrary);
        // An end is found only from its own side: "books" from Library, not from Book.
        assertEquals(0, r.getAssociationIdByName(book, "books"));
        assertNotEquals(0, r.getAssociationIdByName(book, "related"));

        // books and library are the two ends of one association
        long libraryObject = r.createObject(library);
        long bookObject = r.createObject(book);
        r.associateObjects(books, libraryObject, bookObject);
        // Linking through one end makes the link readable through the other.
        assertEquals(libraryObject, r.getAssociatedObject(bookObject, bookLibrary));
    }

    @Test
    void refusesMultipleInheritance(@TempDir Path dir) {
        // The builder throws, and its message names class C as the problematic one.
        Exception e = assertThrows(Exception.class, () -> KPRepositoryMetadataBuilder
                .main(new String[] { dir.resolve("multiple.kp").toString(), "src/test/resources/multiple-inheritance.ecore" }));
        assertTrue(e.getMessage().contains("problematic class: C"), e.getMessage());
    }
}
