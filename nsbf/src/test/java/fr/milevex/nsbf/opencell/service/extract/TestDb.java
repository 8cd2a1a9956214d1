/*
 * Keeps a journal of test rows: insert runs a native insert through one and records the table and
 * the returned id, and clean deletes those rows in reverse order, so rows go before the rows they
 * reference. one runs each statement in its own transaction and expects exactly one result. The
 * static helpers switch the storage mode through system properties, parse short timestamps, poll a
 * folder for renamed files and delete a directory tree.
 */
package fr.milevex.nsbf.opencell.service.extract;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.cyberix.boot.Platform;

/** Test rows put in by SQL and deleted afterwards (newest first), and the files the jobs write. */
public class TestDb {

    /**
     * The table and id of each inserted row, in insert order.
     */
    private final List<Object[]> made = new ArrayList<>();

    public TestDb() {
        // Booting here means Platform.bean and entityManager are ready once a TestDb exists.
        Platform.boot();
    }

    public long insert(String table, String columns, Object... values) {
        // Positional markers, so three values give "?1,?2,?3"; the columns have to match the
        // values in count and order.
        String marks = IntStream.rangeClosed(1, values.length).mapToObj(i -> "?" + i).collect(Collectors.joining(","));
        // "returning id" makes the insert yield exactly the single result that one needs.
        long id = ((Number) one("insert into " + table + " (" + columns + ") values (" + marks + ") returning id", values)).longValue();
        made.add(new Object[] {table, id});
        return id;
    }

    public Object one(String sql, Object... values) {
        EntityManager em = Platform.entityManager();
        em.getTransaction().begin();
        try {
            Query query = em.createNativeQuery(sql);
            for (int i = 0; i < values.length; i++) {
                query.setParameter(i + 1, values[i]);
            }
            // getSingleResult fails when there is no row or more than one, which is why deletes at
            // 307 also return the id.
            Object result = query.getSingleResult();
            em.getTransaction().commit();
            return result;
        } finally {
            // Reached without a commit only when a step threw, so the transaction is rolled back
            // before the exception propagates.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    public void clean() {
        // Newest first, so a row is removed before any earlier row it references.
        for (int i = made.size() - 1; i >= 0; i--) {
            one("delete from " + made.get(i)[0] + " where id = ?1 returning id", made.get(i)[1]);
        }
        // Cleared, so a second clean deletes nothing.
        made.clear();
    }

    /** S3 mode with that folder as the bucket; file-system mode for null. */
    public static void storage(Path bucket) {
        if (bucket == null) {
            System.clearProperty("storage.type");
            System.clearProperty("S3.bucketDir");
        } else {
            System.setProperty("storage.type", "S3");
            System.setProperty("S3.bucketDir", bucket.toString());
        }
    }

    public static Timestamp ts(String dateTime) {
        // "2024-03-10" becomes "2024-03-10 00:00:00" and "2024-03-10 08:30" becomes "2024-03-10
        // 08:30:00"; other forms are not expected.
        return Timestamp.valueOf(dateTime.length() == 10 ? dateTime + " 00:00:00" : dateTime + ":00");
    }

    /** Waits until the files of that name prefix in the folder all end with .csv; gives their lines. */
    public static List<String> renamed(Path folder, String prefix) throws Exception {
        // Up to 100 tries, sleeping 100 ms after each one that fails, about 10 seconds in all.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try (Stream<Path> list = Files.list(folder)) {
                // Sorted by path, so pages are read in index order.
                List<Path> files = list.filter(file -> file.getFileName().toString().startsWith(prefix)).sorted().collect(Collectors.toList());
                // Keeps waiting while no file matches or any file still ends with .CSV.
                if (!files.isEmpty() && files.stream().allMatch(file -> file.toString().endsWith(".csv"))) {
                    List<String> lines = new ArrayList<>();
                    for (Path file : files) {
                        lines.addAll(Files.readAllLines(file));
                    }
                    return lines;
                }
            }
        }
        throw new AssertionError("Not renamed in " + folder);
    }

    public static void delete(Path tree) throws IOException {
        if (Files.exists(tree)) {
            try (Stream<Path> paths = Files.walk(tree)) {
                // Reverse order puts children before their directory, which has to be empty before
                // it can be deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(path);
                }
            }
        }
    }
}
