/*
 * Exercises the static helpers of ScriptUtil and ContextUtil that job scripts use. The first test
 * works on plain maps only. The second inserts a job and a timer with one unique code through
 * TestDb and removes them with clean(). The third boots the Platform, reads table metadata and
 * renames files under the default storage directory, deleting them afterwards.
 */
package fr.milevex.nsbf.opencell.service.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.boot.Platform;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.job.JobInstanceService;
import org.cyberix.service.job.TimerEntityService;
import org.junit.jupiter.api.Test;

import fr.milevex.nsbf.opencell.service.extract.TestDb;

/** The job-script helpers: result counters, context readers, job chaining and timers, table upkeep, renaming. */
class ScriptUtilTest {

    @Test
    void countsResultsAndReadsTheContext() {
        Map<String, Object> ctx = new HashMap<>();
        // Arguments 1, 2 and 3 set RESULT_NB_KO, RESULT_NB_OK and RESULT_TO_PROCESS; the OK count
        // is then replaced by the string 5.
        ScriptUtil.majResultJob(ctx, 1L, 2L, 3L, null);
        ctx.put("RESULT_NB_OK", "5");
        // Adds 3 to the named counter after parsing its string value: 5 + 3 gives 8.
        ScriptUtil.majResultJob(ctx, 3L, "RESULT_NB_OK", null);
        // Text is appended after a space even when no report exists yet, hence the value " done".
        ScriptUtil.majResultJob(ctx, null, "RESULT_REPORT", "done");
        assertEquals(Map.of("RESULT_NB_KO", 1L, "RESULT_NB_OK", 8L, "RESULT_TO_PROCESS", 3L, "RESULT_REPORT", " done"), ctx);

        ctx = new HashMap<>(Map.of("n", "12", "bad", "x", "zero", 0, "empty", ""));
        // A parsable string gives its number, while x falls back to the default 7.
        assertEquals(12L, ScriptUtil.getParamLongFromMethodContext(ctx, "n", 7));
        assertEquals(7L, ScriptUtil.getParamLongFromMethodContext(ctx, "bad", 7));
        // A zero value reads as Integer.MAX_VALUE, while a missing key or an empty string gives
        // the default.
        assertEquals(Integer.MAX_VALUE, ScriptUtil.getParamIntFromMethodContext(ctx, "zero", 5));
        assertEquals(5, ScriptUtil.getParamIntFromMethodContext(ctx, "none", 5));
        assertEquals("d", ScriptUtil.getParamStringFromMethodContext(ctx, "empty", "d"));
        Provider provider = new Provider();
        provider.setCode("NSBF");
        assertEquals("NSBF", ContextUtil.extractProviderCode(Map.of("CONTEXT_APP_PROVIDER", provider)));
        // Without a CONTEXT_APP_PROVIDER entry the code is null.
        assertNull(ContextUtil.extractProviderCode(ctx));
    }

    @Test
    void chainsJobsAndSwapsTimers() {
        TestDb db = new TestDb();
        String u = "J" + System.nanoTime();
        try {
            // The timer and the job share the code u, made unique by nanoTime.
            long timer = db.insert("job_timer", "code", u);
            long job = db.insert("job_instance", "code", u);
            JobInstanceService jobs = Platform.bean(JobInstanceService.class);
            JobExecutionService executions = Platform.bean(JobExecutionService.class);
            TimerEntityService timers = Platform.bean(TimerEntityService.class);
            // No execution of job u exists, so no other job counts as running.
            assertFalse(ScriptUtil.checkOtherJobsRunning(jobs, executions, List.of(u)));
            ScriptUtil.lauchNextJobIfNoException(jobs, executions, u, false);
            // An unknown job code raises a BusinessException.
            assertThrows(BusinessException.class, () -> ScriptUtil.lauchNextJobIfNoException(jobs, executions, u + "?", false));

            // Attaches timer u to job u, which is read back through job_instance.timer_id.
            ScriptUtil.changeTimerInJob(jobs, timers, u, u, false);
            assertEquals(timer, ((Number) db.one("select timer_id from job_instance where id = ?1", job)).longValue());
            // With a null timer code and true, the job's timer is removed.
            ScriptUtil.changeTimerInJob(jobs, timers, u, null, true);
            assertNull(db.one("select timer_id from job_instance where id = ?1", job));
            assertThrows(BusinessException.class, () -> ScriptUtil.changeTimerInJob(jobs, timers, u, u + "?", false));
        } finally {
            db.clean();
        }
    }

    @Test
    void keepsTablesAndRenamesFiles() throws Exception {
        Platform.boot();
        EntityManager em = Platform.entityManager();
        // The table name comes from the entity mapping; a class that is not an entity gives null.
        assertEquals("rating_edr", ScriptUtil.getTableNameSqlByEntityClass(em, EDR.class));
        assertNull(ScriptUtil.getTableNameSqlByEntityClass(em, String.class));
        em.getTransaction().begin();
        ScriptUtil.executeReindexAndAnalyseByEntityClass(em, EDR.class);
        em.getTransaction().commit();

        // With bucket storage the default directory is the relative key shown; the storage is
        // reset with null in finally, before the files below are written.
        TestDb.storage(Paths.get("bucket"));
        try {
            assertEquals("opencellData/default/", ScriptUtil.getDefaultDirectory());
        } finally {
            TestDb.storage(null);
        }
        String u = "R" + System.nanoTime();
        Path dir = Paths.get(ScriptUtil.getDefaultDirectory() + u);
        try {
            Files.createDirectories(dir.resolve("b"));
            for (String name : List.of("1.CSV", "2.CSV", "3.csv", "b/4.CSV")) {
                Files.writeString(dir.resolve(name), name);
            }
            Map<String, Object> ctx = new HashMap<>(Map.of("pathRelatif", u, "pathRelatif1", u + "/b"));
            // Counts and renames the .CSV files of both folders, 1, 2 and b/4, to a lowercase
            // extension. 3.csv already has one and is not counted.
            ScriptUtil.processFilesToTransfert(ctx, true, 1L, true);
            assertEquals(List.of(0L, 3L, 3L), List.of(ctx.get("RESULT_NB_KO"), ctx.get("RESULT_NB_OK"), ctx.get("RESULT_TO_PROCESS")));
            assertTrue(Files.exists(dir.resolve("1.csv")) && Files.exists(dir.resolve("b/4.csv")) && Files.exists(dir.resolve("3.csv")));
            ctx.put("pathRelatif", "/" + u);
            // A path given with a leading slash is refused.
            assertThrows(BusinessException.class, () -> ScriptUtil.processFilesToTransfert(ctx, true, 1L, false));
        } finally {
            TestDb.delete(dir);
        }
    }
}
