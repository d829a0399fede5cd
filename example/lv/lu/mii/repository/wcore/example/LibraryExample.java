/*
 * Plays the host application's part for W-Core on the library metamodel. registerPackages loads
 * the .ecore file and gives each subpackage a ModelFactory, so each EMF object made for those
 * classes is a WObjectImpl; it also binds the Genre enumeration to the Java Genre constants. main
 * opens a repository built from that file, makes sure a Changes object and a Library object exist,
 * gets the controller for it and adds listeners. It then edits through EMF, which the controller
 * writes back to the repository. Next it edits the repository directly, marks the changed objects
 * through the Changes object's changes end and calls notifyRepositoryChanges so that EMF shows the
 * new state.
 */
package lv.lu.mii.repository.wcore.example;

import java.io.File;
import java.util.List;

import lv.lu.mii.repository.KPImpl.KPRepository;
import lv.lu.mii.repository.Repository;
import lv.lu.mii.repository.wcore.WFactory;
import lv.lu.mii.repository.wcore.WObject;
import lv.lu.mii.repository.wcore.WRepositoryController;
import lv.lu.mii.repository.wcore.impl.WFactoryImpl;
import lv.lu.mii.repository.wcore.impl.WObjectImpl;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Shows W-Core at work on example/library.ecore. It does the host's part: what generated model code (the factory and
 * the enumeration) and a transformation runner do.
 */
public final class LibraryExample {

    /**
     * The generated part of the Genre enumeration.
     */
    public enum Genre implements Enumerator {
        /**
         * getValue is the ordinal, so NOVEL is 0 and POETRY 1; reordering these constants changes
         * those values.
         */
        NOVEL, POETRY;

        public int getValue() {
            return ordinal();
        }

        public String getName() {
            return name();
        }

        /**
         * The literal is the constant's name, which is what get matches and what the repository
         * holds for a genre: the controller test reads "POETRY" back after setting Genre.POETRY.
         */
        public String getLiteral() {
            return name();
        }

        /**
         * @return The value with the given literal, or null.
         */
        public static Genre get(String literal) {
            // A linear, case-sensitive search: get("POETRY") gives POETRY, while get("poetry") or
            // an unknown literal gives null.
            for (Genre genre : values()) {
                if (genre.getLiteral().equals(literal)) {
                    return genre;
                }
            }
            return null;
        }
    }

    /**
     * The factory of a package, as it would be generated: it makes W-objects of the package's classes.
     */
    public static class ModelFactory extends WFactoryImpl {

        /**
         * registerPackages passes null here, so the factories it registers carry no repository.
         */
        public ModelFactory(Repository repository) {
            super(repository);
        }

        /**
         * EMF's EFactory.create lands here for classes of the registered packages, so each object
         * made this way is a WObjectImpl of the asked class, set up by wInitializeObject with this
         * factory's repository.
         */
        @Override
        public EObject create(EClass eClass) {
            WObjectImpl object = new WObjectImpl();
            object.eSetClass(eClass);
            wInitializeObject(object, wGetRepository());
            return object;
        }
    }

    /**
     * Only static members; no instances are made.
     */
    private LibraryExample() {
    }

    /**
     * Loads the metamodel and registers its subpackages, each with a {@link ModelFactory}, as generated code would.
     * 
     * @param metamodelLocation
     *            The .ecore file.
     * @return The package library.
     */
    public static EPackage registerPackages(String metamodelLocation) {
        // A private resource set; only the packages put into EPackage.Registry.INSTANCE below
        // outlive this method.
        ResourceSet resourceSet = new ResourceSetImpl();
        // The "*" key maps every file extension, .ecore included, to the XMI factory, so the
        // metamodel is parsed as XMI.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
        // The path is made absolute to form a file URI; passing true loads the resource now, so a
        // missing or unreadable file fails here.
        Resource resource = resourceSet.getResource(URI.createFileURI(new File(metamodelLocation).getAbsolutePath()), true);

        // The first root object is taken as the top package; only its direct subpackages are
        // registered, not the top package itself nor deeper ones.
        for (EPackage subpackage : ((EPackage) resource.getContents().get(0)).getESubpackages()) {
            subpackage.setEFactoryInstance(new ModelFactory(null));
            // The global registry is keyed by namespace URI, so later lookups in this JVM, like
            // the one below, find these packages.
            EPackage.Registry.INSTANCE.put(subpackage.getNsURI(), subpackage);
        }

        EPackage library = EPackage.Registry.INSTANCE.getEPackage("http://example/library.ecore");
        EEnum genre = (EEnum) library.getEClassifier("Genre");
        // With Genre.class as the instance class, EMF treats the enumeration's values as Genre
        // constants.
        genre.setInstanceClass(Genre.class);
        // Each literal's instance becomes the Java constant with the same literal, so eGet of a
        // genre feature gives Genre.POETRY, as the controller test checks.
        for (EEnumLiteral literal : genre.getELiterals()) {
            literal.setInstance(Genre.get(literal.getLiteral()));
        }
        return library;
    }

    /**
     * @param args
     *            A repository that KPRepositoryMetadataBuilder made, and the .ecore file it was made from.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // args[0] is the repository file and args[1] the .ecore file it was built from; the
        // packages are registered before any W-object is made.
        EPackage library = registerPackages(args[1]);
        EClass libraryClass = (EClass) library.getEClassifier("Library");

        KPRepository repository = new KPRepository();
        repository.openRepository(args[0]);
        long changesClassId = repository.getClassIdByName("general::Changes");
        long libraryClassId = repository.getClassIdByName("library::Library");
        long bookClassId = repository.getClassIdByName("library::Book");
        // A Changes object is made if there is none, before the controller is fetched; the
        // controller test's second repository, opened without this step, gets null from
        // getInstance.
        if (repository.getObjectCount(changesClassId) == 0) {
            repository.createObject(changesClassId);
        }
        // A Library object is made if missing, because getSingletonObject below gives null both
        // with none and with two, as the controller test shows.
        if (repository.getObjectCount(libraryClassId) == 0) {
            repository.createObject(libraryClassId);
        }

        WRepositoryController controller = WRepositoryController.getInstance(repository);
        // A one-element array, since the listener lambda can't assign a local variable; each
        // write-back notification adds one.
        int[] changes = { 0 };
        controller.addChangeListener(r -> changes[0]++);
        controller.addDeletionListener(o -> System.out.println("Deleted: book " + o.wGetObjectID()));
        controller.addPostExecutionListener(r -> System.out.println("Transformation completed"));

        // the host's model code: changes made through EMF
        WObject libraryObject = (WObject) controller.getSingletonObject((WFactory) library.getEFactoryInstance(), libraryClass);
        libraryObject.eSet(libraryClass.getEStructuralFeature("name"), "City library");
        // The live EMF list of the library's books; adding to it links the books to the library in
        // the repository.
        List<EObject> books = (List<EObject>) libraryObject.eGet(libraryClass.getEStructuralFeature("books"));
        WObject kept = createBook(controller, bookClassId, "Dune", 412, true, Genre.NOVEL);
        WObject deleted = createBook(controller, bookClassId, "Odes", 96, false, Genre.POETRY);
        books.add(kept);
        books.add(deleted);
        System.out.println("Written back through EMF (" + changes[0] + " change notifications):");
        for (WObject book : List.of(kept, deleted)) {
            // Reads the stored strings straight from the repository, e.g. "title=Dune pages=412
            // available=true Genre=NOVEL" for the kept book.
            System.out.println("  book " + book.wGetObjectID() + ": " + valuesInRepository(repository, bookClassId, book.wGetObjectID()));
        }

        // the transformation: changes made in the repository directly
        long nameId = repository.getAttributeIdByName(libraryClassId, "name");
        // From here the repository is changed without EMF, as a transformation would; values go in
        // as strings, so pages is "500".
        repository.setObjectAttribute(libraryObject.wGetObjectID(), nameId, "Renamed library");
        repository.setObjectAttribute(kept.wGetObjectID(), repository.getAttributeIdByName(bookClassId, "pages"), "500");
        repository.deleteObject(deleted.wGetObjectID());
        long added = repository.createObject(bookClassId);
        repository.setObjectAttribute(added, repository.getAttributeIdByName(bookClassId, "title"), "Made by the transformation");
        repository.associateObjects(repository.getAssociationIdByName(libraryClassId, "books"), libraryObject.wGetObjectID(), added);
        // Index 0 is the Changes object ensured at the start.
        long changesObjectId = repository.getObjectIdByIndex(changesClassId, 0);
        long changesEnd = repository.getAssociationIdByName(changesClassId, "changes");
        // Linking the library and the kept book to the Changes object marks them as changed; the
        // deleted book is not marked.
        repository.associateObjects(changesEnd, changesObjectId, libraryObject.wGetObjectID());
        repository.associateObjects(changesEnd, changesObjectId, kept.wGetObjectID());
        // Tells the controller to bring the EMF objects up to date and run its listeners.
        controller.notifyRepositoryChanges();

        System.out.println("As EMF shows it after the transformation: " + libraryObject.eGet(libraryClass.getEStructuralFeature("name")));
        // The same live list as before, so it shows the books as EMF now holds them.
        for (EObject book : books) {
            System.out.println("  book " + ((WObject) book).wGetObjectID() + ": " + valuesInEMF(book));
        }

        controller.close();
    }

    /**
     * Makes a W-object of the Book class from its repository class id and sets its four values
     * through EMF.
     */
    private static WObject createBook(WRepositoryController controller, long bookClassId, String title, int pages, boolean available, Genre genre) {
        WObject book = controller.createObject(bookClassId);
        EClass bookClass = book.eClass();
        book.eSet(bookClass.getEStructuralFeature("title"), title);
        book.eSet(bookClass.getEStructuralFeature("pages"), pages);
        book.eSet(bookClass.getEStructuralFeature("available"), available);
        book.eSet(bookClass.getEStructuralFeature("genre"), genre);
        return book;
    }

    /**
     * Joins "name=value" pairs with spaces and trims the trailing one; the repository's genre
     * attribute is named "Genre", while the EMF feature is "genre".
     */
    private static String valuesInRepository(Repository repository, long bookClassId, long bookId) {
        StringBuilder values = new StringBuilder();
        for (String attribute : new String[] { "title", "pages", "available", "Genre" }) {
            values.append(attribute).append('=').append(repository.getPropertyValue(bookId, repository.getAttributeIdByName(bookClassId, attribute))).append(' ');
        }
        return values.toString().trim();
    }

    /**
     * The EMF counterpart of valuesInRepository: the same pairs, but with typed values from eGet,
     * e.g. pages=500 as an Integer.
     */
    private static String valuesInEMF(EObject book) {
        StringBuilder values = new StringBuilder();
        for (String feature : new String[] { "title", "pages", "available", "genre" }) {
            values.append(feature).append('=').append(book.eGet(book.eClass().getEStructuralFeature(feature))).append(' ');
        }
        return values.toString().trim();
    }
}
