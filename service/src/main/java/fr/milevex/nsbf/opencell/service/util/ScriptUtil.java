package fr.milevex.nsbf.opencell.service.util;

import fr.milevex.nsbf.opencell.dto.util.FilesUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.storage.StorageFactory;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.jobs.TimerEntity;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.job.JobInstanceService;
import org.cyberix.service.job.TimerEntityService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for job scripts: job result counters kept in the execute context, typed reads of
 * context parameters, job chaining, timer swaps, table maintenance and extension renaming of
 * files.
 */
public class ScriptUtil {

	
	
	
	
	/** The Constant FILE_SEPARATOR_FIELD_IN_CONTEXT. */
	public static final String FILE_SEPARATOR_FIELD_IN_CONTEXT = "FILE_SEPARATOR";

	/** The Constant DECIMAL_SEPARATOR_FIELD_IN_CONTEXT. */
	public static final String DECIMAL_SEPARATOR_FIELD_IN_CONTEXT = "DECIMAL_SEPARATOR";

	/** The Constant FILE_SEPARATOR_DEFAULT_VALUE. */
	public static final String FILE_SEPARATOR_DEFAULT_VALUE = ",";

	/** The Constant DECIMAL_SEPARATOR_DEFAULT_VALUE. */
	public static final String DECIMAL_SEPARATOR_DEFAULT_VALUE = ".";
	
	/**
	 * Keys read from the execute context. PATH_RELATIF is also read with the suffixes 1 to 29,
	 * e.g. "pathRelatif1".
	 */
	public static final String  PATH_RELATIF = "pathRelatif";
	public static final String  EXTENSION_TO_CHANGE = "extensionToChange";
	public static final String  EXTENSION_FINALE = "extensionFinale";
	public static final String  EXTENSION_TO_CHANGE_DEFAULT = ".CSV";
	public static final String  EXTENSION_FINALE_DEFAULT = ".csv";

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(ScriptUtil.class);
	
	
	/**
	 * Maj result job.
	 *
	 * @param executeContext the execute context
	 * @param jobResultNbKO the job result nb KO
	 * @param jobResultNbOK the job result nb OK
	 * @param jobResultNbOToProcess the job result nb O to process
	 * @param jobResultResultReport the job result result report
	 */
	public static void majResultJob(Map<String,Object> executeContext,Long jobResultNbKO,
			Long jobResultNbOK, Long jobResultNbOToProcess, String jobResultResultReport) {
		// sup les champs a mettre a jour
		Stream.of("RESULT_NB_KO", "RESULT_NB_OK", "RESULT_TO_PROCESS",
				"RESULT_REPORT")
				.filter(executeContext::containsKey).forEach(executeContext::remove);
		// Overwrites all four result keys. A null report is stored as "" so readers of
		// RESULT_REPORT always get a String.
		executeContext.put("RESULT_NB_KO", jobResultNbKO);
		executeContext.put("RESULT_NB_OK", jobResultNbOK);
		executeContext.put("RESULT_TO_PROCESS", jobResultNbOToProcess);
		executeContext.put("RESULT_REPORT", jobResultResultReport != null ? jobResultResultReport : "");
	}
	
	/**
	 * Maj result job.
	 *
	 * @param executeContext the execute context
	 * @param nbIds the nb ids
	 * @param jobResult             the job result
	 * @param jobResultResultReporttoAdd the job result result reportto add
	 */
	public static void majResultJob(Map<String,Object> executeContext,Long nbIds,String jobResult, String jobResultResultReporttoAdd) {
		// Accumulates rather than overwrites. Existing counters are read, nbIds is added to the
		// one named by jobResult, and all four keys are written back. For example, RESULT_NB_OK=5
		// with nbIds=3 gives 8. Missing keys come back as 0 or "". nbIds must not be null when
		// jobResult names a counter, because the sum unboxes it.
		Long jobResultNbKO = 0L;
		Long jobResultNbOK = 0L;
		Long jobResultNbOToProcess = 0L;
		String jobResultResultReport = "";
		if (executeContext.containsKey("RESULT_NB_KO")) {
			jobResultNbKO = convert((executeContext.get("RESULT_NB_KO")));
			executeContext.remove("RESULT_NB_KO");
		}
		if (executeContext.containsKey("RESULT_NB_OK")) {
			jobResultNbOK = convert((executeContext.get("RESULT_NB_OK")));
			executeContext.remove("RESULT_NB_OK");
		}
		if (executeContext.containsKey("RESULT_TO_PROCESS")) {
			jobResultNbOToProcess = convert((executeContext.get("RESULT_TO_PROCESS")));
			executeContext.remove( "RESULT_TO_PROCESS");
		}
		if (executeContext.containsKey("RESULT_REPORT")) {
			// The stored report must be a String, or this cast throws.
			jobResultResultReport = (String) executeContext.get("RESULT_REPORT");
			executeContext.remove("RESULT_REPORT");
		}
		if ("RESULT_NB_KO".equals(jobResult)) {
			jobResultNbKO = jobResultNbKO + nbIds;
		} else if ("RESULT_NB_OK".equals(jobResult)) {
			jobResultNbOK = jobResultNbOK + nbIds;
		} else if ("RESULT_TO_PROCESS".equals(jobResult)) {
			jobResultNbOToProcess = jobResultNbOToProcess + nbIds;
		} else if ("RESULT_REPORT".equals(jobResult) && StringUtils.isNotBlank(jobResultResultReporttoAdd)) {
			// Each added text is joined with a leading space, so the first addition to an empty
			// report gives " text".
			jobResultResultReport = jobResultResultReport +  " " + jobResultResultReporttoAdd;
		}
		executeContext.put("RESULT_NB_KO", jobResultNbKO);
		executeContext.put("RESULT_NB_OK", jobResultNbOK);
		executeContext.put("RESULT_TO_PROCESS", jobResultNbOToProcess);
		executeContext.put("RESULT_REPORT", jobResultResultReport);
	}
	
	/**
	 * Convert.
	 *
	 * @param value the value
	 * @return the long
	 */
	public static Long convert(Object value) {
		// Blank values count as 0. Any other value is converted from its string form, so both a
		// Long and "12" give 12.
		long result = (Long) (StringUtils.isBlank(value) ? 0L : ConvertUtils.convert("" + value, Long.class));
		return result;
	}
	
	
	
	/**
	 * Gets the paramString from method context.
	 *
	 * @param methodContext the method context
	 * @param keyName       the key name
	 * @param defaultValue  the default value
	 * @return the paramString from method context
	 */
	public static String getParamStringFromMethodContext(Map<String, Object> methodContext, String keyName, String defaultValue	) {
		Object valueTemp = methodContext.get(keyName);
		if (valueTemp != null) {
			String valueString = String.valueOf(methodContext.get(keyName));
			// String.valueOf never returns null here, so only an empty string falls back to the
			// default. Whitespace is returned as is.
			return ((valueString == null || valueString.isEmpty()) ? defaultValue : valueString);
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Gets the paramLong from method context.
	 *
	 * @param methodContext   the method context
	 * @param keyName         the key name
	 * @param defaultValueLong the default value long
	 * @return the paramLong from method context
	 */
	public static Long getParamLongFromMethodContext(Map<String, Object> methodContext, String keyName, long defaultValueLong) {
		Long valueLong;
		// The default is passed as a string, so a missing key parses back to the default.
		// Unparsable text is logged and the default is returned.
		String valueString = getParamStringFromMethodContext(methodContext, keyName, String.valueOf(defaultValueLong));
		valueLong = defaultValueLong;
		try {
			valueLong = (valueString != null) ? Long.parseLong(valueString) : defaultValueLong;
		} catch (NumberFormatException e) {
			LOGGER.error("getParamLongFromMethodContext", e);
		}
		return valueLong;
	}
	
	/**
	 * Gets the paramInt from method context.
	 *
	 * @param methodContext the method context
	 * @param keyName       the key name
	 * @param defaultValueInt the default value
	 * @return the paramInt from method context
	 */
	public static int getParamIntFromMethodContext(Map<String, Object> methodContext, String keyName, int defaultValueInt) {
		long limitLong = getParamLongFromMethodContext(methodContext,
				keyName, defaultValueInt);
		int limit = Integer.MAX_VALUE;
		// Values of 0 or below, and values above Integer.MAX_VALUE, become Integer.MAX_VALUE. For
		// example, 0 or -1 gives 2147483647, and so does a default of 0 when the key is absent.
		if (limitLong > 0  && limitLong <=Integer.MAX_VALUE) {
			limit = Math.toIntExact(limitLong);
		}
		return limit;
	}
	
	/**
	 * Check other jobs running.
	 *
	 * @param jobInstanceService   the job instance service
	 * @param jobExecutionService  the job execution service
	 * @param noRunningJobsCodes the other jobs running
	 * @return true, if successful
	 */
	public static boolean checkOtherJobsRunning(JobInstanceService jobInstanceService, JobExecutionService jobExecutionService, List<String> noRunningJobsCodes) {
		LOGGER.debug("checkOtherJobsRunning: start");
		// A null or empty list means nothing blocks, so the result is false. Returns true at the
		// first listed job running on this node.
		if(CollectionUtils.isNotEmpty(noRunningJobsCodes)){
			List<JobInstance> jobInstanceNoRunning = jobInstanceService.findByCodes(noRunningJobsCodes);
			for (JobInstance jobInstance : jobInstanceNoRunning) {
				if(jobExecutionService.isJobRunningOnThis(jobInstance)) {
					LOGGER.debug("job is allready running code :  {}", jobInstance.getCode());
					return true;
				}
			}
		}
		LOGGER.debug("checkOtherJobsRunning: end");
		return false;
	}
	
	/**
	 * Lauch next job if no exception.
	 *
	 * @param jobInstanceService the job instance service
	 * @param jobExecutionService the job execution service
	 * @param jobCode the job code
	 * @param isOtherJobsRunning the is other jobs running
	 */
	public static void lauchNextJobIfNoException(JobInstanceService jobInstanceService,JobExecutionService jobExecutionService, String jobCode, boolean isOtherJobsRunning) {
		LOGGER.debug("ScriptUtil : lauchNextJobIfNoException: start");
		// Nothing is launched while other jobs run or when the code is empty. An unknown code
		// throws. The job starts as a TIMER launch with no parameters.
		if (!isOtherJobsRunning && jobCode != null && 
				!jobCode.isEmpty()) {
			JobInstance nextLauncherJob = jobInstanceService.findByCode(jobCode);
			if (nextLauncherJob == null) {
				LOGGER.error("lauchNextJobIfNoException : Cannot find job by code {}", jobCode);
				throw new BusinessException("lauchNextJobIfNoException : Cannot find job by code");
			}
			jobExecutionService.executeJob(nextLauncherJob, null, JobLauncherEnum.TIMER);
		}
		LOGGER.debug("ScriptUtil : lauchNextJobIfNoException: end");
	}
	
	public static void pause(long timeoutMillis) {
        // Nothing ever notifies this private lock, so the call returns on timeout, on an interrupt
        // or on a spurious wakeup. Per Object.wait, 0 waits with no time limit and a negative
        // value throws. The interrupt flag is restored for the caller.
        Object lock = new Object();
        synchronized (lock) {
            try {
                lock.wait(timeoutMillis);
            } catch (InterruptedException e) {
            	Thread.currentThread().interrupt();
            }
        }
	}
	
	/**
	 * change timer in job and update the job.
	 *
	 * @param jobInstanceService the job instance service
	 * @param timerEntityService the timer entity service
	 * @param jobCode the job code
	 * @param timerCode the timer code
	 * @param isCleanTimer the is clean timer
	 */
	public static void changeTimerInJob(JobInstanceService jobInstanceService, TimerEntityService timerEntityService, String jobCode,  String timerCode, boolean isCleanTimer) {
		LOGGER.debug("ScriptUtil : changeTimerInJob: start");
		// Missing services or an empty job code make this a silent no-op. When isCleanTimer is
		// true the timer is cleared and timerCode is ignored.
		if (jobInstanceService != null && timerEntityService != null && jobCode != null && 
				!jobCode.isEmpty()) {
			JobInstance jobToUpdate = jobInstanceService.findByCode(jobCode);
			if (jobToUpdate == null) {
				LOGGER.error("changeTimerInJob : Cannot find job by code {}", jobCode);
				throw new BusinessException("changeTimerInJob : Cannot find job by code");
			}

			if (!isCleanTimer) {
				TimerEntity timerEntity = 	timerEntityService.findByCode(timerCode);

				if (timerEntity == null) {
					LOGGER.error("changeTimerInJob : Cannot find timer by code {}", timerCode);
					throw new BusinessException("changeTimerInJob : Cannot find timer by code");
				}
				jobToUpdate.setTimerEntity(timerEntity);
			}else {
				jobToUpdate.setTimerEntity(null);
			}

			jobInstanceService.update(jobToUpdate);
		}
		LOGGER.debug("ScriptUtil : changeTimerInJob: end");
	}



	/**
	 * Find the sql table name in the db.
	 *
	 * @param entityManager the entity manager
	 * @param entityClass 	entity class
	 *
	 * @return String tableName
	 */

	public static String getTableNameSqlByEntityClass2(EntityManager entityManager, Class<?> entityClass) {
		// Requires Hibernate as the JPA provider, with SessionFactoryImpl behind the session. A
		// non-entity class gives null metadata here and the call throws. Exceptions propagate to
		// the caller.
		SessionFactory sessionFactory = ((Session) entityManager.getDelegate()).getSessionFactory();
		ClassMetadata classMetadata = sessionFactory.getClassMetadata(entityClass);
		SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl)sessionFactory;
		AbstractEntityPersister entityPersister = (AbstractEntityPersister)sessionFactoryImpl.getEntityPersister(classMetadata.getEntityName());
		return entityPersister.getTableName();
	}


	/**
	 * Find the sql table name in the db.
	 *
	 * @param entityManager the entity manager
	 * @param entityClass 	entity class
	 *
	 * @return String tableName
	 */

	public static String getTableNameSqlByEntityClass(EntityManager entityManager, Class<?> entityClass) {
		// Never throws. Any failure is logged and null is returned. Single-table persisters give
		// their table directly. Other persisters go through the entity persister lookup.
		try {
			SessionFactory sessionFactory = ((Session) entityManager.getDelegate()).getSessionFactory();
			ClassMetadata classMetadata = sessionFactory.getClassMetadata(entityClass);
			if (classMetadata instanceof SingleTableEntityPersister) {
				SingleTableEntityPersister persister = (SingleTableEntityPersister) classMetadata;
				return persister.getTableName();
			}
			else {
				return getTableNameSqlByEntityClass2(entityManager, entityClass);
			}
		} catch (Exception e) {
			LOGGER.error("an error occurred during getTableNameSqlByEntityClass", e);
		}
		return null;
	}

	/**
	 * REINDEX TABLE XXX and ANALYSE XXX.
	 *
	 * @param entityManager the entity manager
	 * @param entityClass 	entity class 
	 */
	public static void executeReindexAndAnalyseByEntityClass(EntityManager entityManager, Class<?> entityClass) {
		// If the table name cannot be resolved it is null, and the reindex step then does nothing.
		executeReindexAndAnalyseByTableNameSql(entityManager, getTableNameSqlByEntityClass(entityManager, entityClass));
	}


	/**
	 * REINDEX TABLE XXX and ANALYSE XXX.
	 *
	 * @param tableNameSql tableName sql
	 * @param entityManager the entity manager
	*/
	@JpaAmpNewTx
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public static void executeReindexAndAnalyseByTableNameSql(EntityManager entityManager,String tableNameSql) {
		LOGGER.info("executeReindexAndAnalyseByTableNameSql, tableNameSql : {}", tableNameSql);
		// The name is concatenated into native SQL, so it must be a mapped table name. REINDEX
		// TABLE runs first, and if it fails ANALYSE is skipped. Errors are rethrown after logging.
		if (tableNameSql != null && !tableNameSql.isEmpty()) {
			try {
				Query reindexQuery = entityManager.createNativeQuery("REINDEX TABLE " + tableNameSql);
				reindexQuery.executeUpdate();

				Query analyseQuery = entityManager.createNativeQuery("ANALYSE " + tableNameSql);
				analyseQuery.executeUpdate();
			} catch (Exception e) {
				LOGGER.error("an error occurred during executeReindexAndAnalyseByTableNameSql", e);
				throw e;
			}
		}
	}

	public static String getDefaultDirectory() {
		StringBuilder defaultDirectory = new StringBuilder();
		// Object storage uses the S3_PROVIDERS_ROOTDIR setting, falling back to
		// "opencellData/default/". File system storage uses "opencelldata/default/", with
		// different letter case. Callers append relative paths directly, so the value must end
		// with "/".
		if(!FilesUtil.isStorageTypeFileSystem()) {
        	ParamBean tmpParamBean = ParamBeanFactory.getAppScopeInstance();
        	if (!Objects.isNull(tmpParamBean)) {
                //on utilise la variable opencell.S3_PROVIDERS_ROOTDIR si elle est présente
                //sinon on utilise "opencellData/default/"
        		defaultDirectory.append( tmpParamBean.getProperty("S3_PROVIDERS_ROOTDIR", "opencellData/default/"));
        	}else {
        		defaultDirectory.append( "opencellData/default/");
        	}                   
        }else {
        	defaultDirectory.append( "opencelldata/default/");
        }
		 LOGGER.info("getDefaultDirectory: {}", defaultDirectory);
		return defaultDirectory.toString();
	}
	
	/**
	 * Execute method context.
	 *
	 * @param executeContext the execute context
	 * @throws BusinessException the business exception
	 */
	public static void processFilesToTransfert(final Map<String,Object> executeContext, final boolean isAllowedChangeExtension, final Long pauseEnMs, final boolean isMajResultJob)  {
		try {
			LOGGER.info("Start of processFilesToTransfert");
			//initialisation
			Long jobResultNbKO = 0L;
			Long jobResultNbOK = 0L;
			Long jobResultNbOToProcess = 0L;
			// Returns before any pause when renaming is not allowed.
			if (!isAllowedChangeExtension) {
				LOGGER.info("End of processFilesToTransfert : isAllowedChangeExtension={}", isAllowedChangeExtension);
				return;
			}
			
			List<String> pathsRelatif = new ArrayList<>();
			//recupere les pathsRelatif
			String pathRelatif = (String) executeContext.get(PATH_RELATIF);
			pathsRelatif.add(pathRelatif);
			for (int i = 1; i < 30; i++) {
				String pathRelatifN = (String) executeContext.get(PATH_RELATIF + i);
				if (pathRelatifN != null && !StringUtils.isBlank(pathRelatifN)) {
					pathsRelatif.add(pathRelatifN);
				}
			}
			//recupere les extensions
			String extensionToChange = getParamStringFromMethodContext(executeContext,EXTENSION_TO_CHANGE, EXTENSION_TO_CHANGE_DEFAULT);
			String extensionFinale = getParamStringFromMethodContext(executeContext,EXTENSION_FINALE, EXTENSION_FINALE_DEFAULT);
			for (String eachPathsRelatif : pathsRelatif) {
				if (StringUtils.isBlank(eachPathsRelatif)) {
					continue;
				}
				// verifie les champs
				FilesUtil.checkMandatory(eachPathsRelatif, extensionToChange, extensionFinale);
				
				//construit le path absolu
				String absolutPath = getDefaultDirectory() + eachPathsRelatif ;
				File directory = new File(absolutPath);
				// The directory is created when absent so that listing it does not fail.
				if (!StorageFactory.existsDirectory(directory)) {
					StorageFactory.mkdirs(directory);
				}
				//filtre
				FilenameFilter filterFiles = (File dir, String name) -> name.endsWith(extensionToChange);
				File[] tabSrcFile =  FilesUtil.filterListFiles(StorageFactory.listFiles(absolutPath, Arrays.asList(extensionToChange), null ), filterFiles);
				List<File> listSrcFileNonCaseSensitive = tabSrcFile != null ? Arrays.asList(tabSrcFile) : Collections.emptyList();
				// Matching is case-sensitive. With the defaults, "a.CSV" is renamed to "a.csv"
				// while "a.csv" and "a.Csv" are left alone.
				List<File> listSrcFile = listSrcFileNonCaseSensitive.stream().filter(file -> file.getName().endsWith(extensionToChange)).collect(Collectors.toList());
				// traite la liste
				if (!listSrcFile.isEmpty() ){
					// The to-process count adds up across directories, as OK and KO do. For
					// example, 3 files then 2 files give to-process 5.
					jobResultNbOToProcess += listSrcFile.stream().count();
					for (File fileSrc : listSrcFile) {
						boolean result = FilesUtil.renameFile(fileSrc, extensionToChange, extensionFinale);
						if (result) {
							jobResultNbOK++;
						} else {
							jobResultNbKO++;
						}
					}
				}
				// log les resultats
				if (isMajResultJob) {
					// Called after each directory, so the context always holds the latest totals
					// even if a later directory throws.
					majResultJob(executeContext, jobResultNbKO, jobResultNbOK, jobResultNbOToProcess, null);
				}
			}
		// Pauses on success as well as on BusinessException, so the job can be paused. Other
		// exceptions propagate with no pause.
		pause(pauseEnMs);
		} catch (BusinessException e) {
			//attend pauseEnMs avant de finir pour permettre la PAUSE du job
			pause(pauseEnMs);
			LOGGER.error("ProcessFilesToTransfertScript BusinessException:", e);
			// Rethrown as a new BusinessException carrying only the message.
			throw new BusinessException(e.getMessage());
		}
	}
}
