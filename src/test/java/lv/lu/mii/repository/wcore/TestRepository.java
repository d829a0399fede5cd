package lv.lu.mii.repository.wcore;

import java.nio.file.Files;
import java.nio.file.Path;

import lv.lu.mii.repository.KPImpl.KPRepository;
import lv.lu.mii.repository.wcore.example.LibraryExample;
import lv.lu.mii.repository.wcore.util.KPRepositoryMetadataBuilder;

/**
 * The repository that KPRepositoryMetadataBuilder makes from example/library.ecore, built once per test JVM (the
 * builder keeps the attributes it made in a static map), with the example's packages registered.
 */
public final class TestRepository {

    private static Path file;

    private TestRepository() {
    }

    /**
     * @return A new repository opened on the built file; the tests don't save it.
     */
    public static synchronized KPRepository open() throws Exception {
        // The file is built once per JVM. The method is synchronized so that concurrent callers
        // can't build it twice.
        if (file == null) {
            file = Files.createTempFile("library", ".kp");
            file.toFile().deleteOnExit();
            KPRepositoryMetadataBuilder.main(new String[] { file.toString(), "example/library.ecore" });
            // Registration goes into the global package registry, so it too is done only once.
            LibraryExample.registerPackages("example/library.ecore");
        }
        // Each call reads the file afresh, so one test's objects don't reach another.
        KPRepository repository = new KPRepository();
        repository.openRepository(file.toString());
        return repository;
    }
}
