package fr.milevex.nsbf.opencell.dto.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.storage.StorageFactory;
import org.cyberix.commons.utils.CsvBuilder;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;

/**
 * Classe utilitaire de manipulation des fichiers (gère aussi le mode S3)
 */

public class FilesUtil {
	private static Logger LOGGER = LoggerFactory.getLogger(FilesUtil.class);


	public static final String ROOT_FROM_SOURCE_IN_FILESYSTEM_VALUE_BY_DEFAULT = "opencelldata/default/";
	public static final String ROOT_TO_UPDATE_IN_S3_VALUE_BY_DEFAULT = "opencellData/default/";
	public static final String POINT = ".";
	public static final String MOINS = "-";
	public static final String SLASH = "/";
	public static final String LIGNE_VIDE_DANS_LOG = "";
	public static final String FILES_OR_DIRECTORIES_SEPARATOR = File.separator;

	public static final String NFS = "FileSystem";
	public static final String S3 = "S3";


	public static final String STORAGE_TYPE = "storage.type";
	public static final String S3_ENDPOINTURL = "S3.endpointUrl";
	public static final String S3_BUCKETNAME = "S3.bucketName";
	public static final String S3_REGION = "S3.region";
	public static final String S3_ACCESSKEYID = "S3.accessKeyId";
	public static final String S3_SECRETACCESSKEY = "S3.secretAccessKey";
	public static final String PROVIDERS_ROOTDIR = "providers.rootDir";

	private FilesUtil() {
		// classe qui ne contient que des méthodes statics, le constructeur est donc privé.
	}

	/**
	 * If the app-scope ParamBean is missing, this and isStorageTypeFileSystem both return false.
	 * An unset storage.type defaults to FileSystem. The match ignores case. Any other value makes
	 * both checks false.
	 */
	public static boolean isStorageTypeS3() {
		ParamBean tmpParamBean = ParamBeanFactory.getAppScopeInstance();
		if (!Objects.isNull(tmpParamBean)) {

			String storageType = tmpParamBean.getProperty(STORAGE_TYPE, NFS);
			return storageType.equalsIgnoreCase(S3);
		}
		return false;
	}

	public static boolean isStorageTypeFileSystem() {
		ParamBean tmpParamBean = ParamBeanFactory.getAppScopeInstance();
		if (!Objects.isNull(tmpParamBean)) {

			String storageType = tmpParamBean.getProperty(STORAGE_TYPE, NFS);
			return storageType.equalsIgnoreCase(NFS);
		}
		return false;
	}
	public static void viewParamsInfos(Class<?> clazz) {
		viewParamsInfos(LoggerFactory.getLogger(clazz));
	}
	public static void viewParamsInfos(){
		viewParamsInfos(LOGGER);
	}

	/**
	 * A missing property is logged as its own key name, because each key is also passed as the
	 * default. The access key and secret go through maskString before logging.
	 */
	public static void viewParamsInfos(Logger logger) {
		ParamBean tmpParamBean = ParamBeanFactory.getAppScopeInstance();
		if (!Objects.isNull(tmpParamBean)) {
			String storageType = tmpParamBean.getProperty(STORAGE_TYPE, NFS);
			String endpointUrl = tmpParamBean.getProperty(S3_ENDPOINTURL, S3_ENDPOINTURL);
			String bucketName = tmpParamBean.getProperty(S3_BUCKETNAME, S3_BUCKETNAME);
			String region = tmpParamBean.getProperty(S3_REGION, S3_REGION);
			String accessKeyId = maskString(tmpParamBean.getProperty(S3_ACCESSKEYID, S3_ACCESSKEYID));
			String secretAccessKey = maskString(tmpParamBean.getProperty(S3_SECRETACCESSKEY, S3_SECRETACCESSKEY));
			String rootDir = tmpParamBean.getProperty(PROVIDERS_ROOTDIR, PROVIDERS_ROOTDIR);

			logger.info(LIGNE_VIDE_DANS_LOG);
			logger.info("***********viewParamsInfos**************");
			logger.info("storageType={}", storageType);
			logger.info("endpointUrl={}", endpointUrl);
			logger.info("bucketName={}", bucketName);
			logger.info("region={}", region);
			logger.info("accessKeyId={}", accessKeyId);
			logger.info("secretAccessKey={}", secretAccessKey);
			logger.info("rootDir={}", rootDir);
			logger.info("*************************");

		}
	}

	// Fonction pour masquer une chaîne
	public static String maskString(String input) {
		// Null and strings of 5 characters or fewer come back unchanged. For example, "abcdefgh"
		// gives "a_*?#*?#*?#_efgh": the first character, the fixed mask, then the last four
		// characters.
		if (input!=null && input.length() > 5) {
			// Sauvegarder le premier caractère et les quatre derniers caractères
			char firstChar = input.charAt(0);
			String lastFourChars = input.substring(input.length() - 4);
			// Construire la chaîne masquée
			return firstChar + "_*?#*?#*?#_" + lastFourChars;
		}
		// Retourner la chaîne d'origine si elle est trop courte pour être masquée
		return input;
	}

	/**
	 * utilitaire affichant le contenu d'un bucket S3, pratique pour mise au point et traces en cas d'erreurs
	 * 
	 * @param s3 un objet de connexion à s3
	 * @param bucketName
	 */
    public static void listBucketS3Contents(S3Client s3,String bucketName) {
		LOGGER.info(LIGNE_VIDE_DANS_LOG);
		LOGGER.info("listBucketContents INPUT");

        try {
          
            // Création de la requête pour obtenir la liste des objets
            ListObjectsV2Request listObjectsReqManual = ListObjectsV2Request.builder()
                    .bucket(bucketName)
                    .build();

            // A single ListObjectsV2 call returns at most one page of keys (S3 caps this at 1000),
            // so larger buckets are only partly listed. Errors are logged and never thrown.
            ListObjectsV2Response listObjResponse = s3.listObjectsV2(listObjectsReqManual);
            
            listObjResponse.contents().forEach(s3Object -> LOGGER.info("Nom de l'objet: {}", s3Object.key()));

        } catch (Exception e) {
			LOGGER.error("listBucketContents : ", e);
        }
		LOGGER.info("listBucketContents OUPUT");
	}

	/**
	 * récupère la racine des providers
	 * 
	 * @return appscope.getChrootDir(""))
	 */
	public static String getProviderRootDir() {
		return ParamBeanFactory.getAppScopeInstance().getChrootDir("");
	}

	/**
	 * @return calcul de la racine des pdfs
     */
	public static String getInvoicePdfDir(){
		// For example, root "/data/p" gives "/data/p/invoices/pdf" when the separator is "/".
		return  getProviderRootDir() +
				FILES_OR_DIRECTORIES_SEPARATOR +
				"invoices" +
				FILES_OR_DIRECTORIES_SEPARATOR +
				"pdf";
	}
    /**
	 * vérifie les extensions (non vides, commençant par startsWith, ne finissant pas par un point)
	 * et le chemin relatif (non vide, sans slash au début ni à la fin) ; lève une BusinessException sinon
	 */
	public static void checkMandatory(String pathRelatif,String extensionToChange,String extensionFinale) {
		checkMandatory(pathRelatif,extensionToChange,extensionFinale,POINT);
	}
	/**
	 * Values are tested after trim, so " .csv" passes. With the default "." prefix, ".csv" passes,
	 * while "csv" and ".csv." throw. A path like "in/cdr" passes, but "/in/cdr" and "in/cdr/"
	 * throw.
	 */
	public static void checkMandatory(String pathRelatif,String extensionToChange,String extensionFinale, String startsWith) {

		List<String> extensions = Arrays.asList(extensionToChange, extensionFinale);
		// Parcours de la liste des extensions
		extensions.forEach(ext -> {
			if (ext == null || ext.trim().isEmpty() || ext.trim().isBlank() || ext.trim().endsWith(POINT) || !ext.trim().startsWith(startsWith)) {
				throw new BusinessException("checkMandatory error for extension : " + ext);
			}
		});
		if (pathRelatif==null || pathRelatif.trim().length()<=0 || pathRelatif.trim().isBlank() || pathRelatif.trim().endsWith(SLASH) || pathRelatif.trim().startsWith(SLASH)) {
			throw new BusinessException("checkMandatory error for pathRelatif: " + pathRelatif);
		}


	}
	public static String replaceExtension(String fileName, String extensionInput,String extensionOutput) {
		String newFileName = fileName;

		// Everything after the last match is dropped. For example, ("a.csv.tmp", ".csv", ".txt")
		// gives "a.txt".
		int lastIndex = fileName.lastIndexOf(extensionInput);
		if (lastIndex != -1) {
			newFileName = fileName.substring(0, lastIndex) + extensionOutput;
		} else {
			newFileName = fileName.replace(extensionInput, extensionOutput);
		}
		return newFileName;


	}

	public static boolean renameFile(File srcFile, String extensionToChange, String extensionFinale) {


		
		if (! StorageFactory.exists(srcFile)) {
			return false;
		}

		String fileName = srcFile.getName();
		// On vérifie si le nom du fichier se termine par l'extension à modifier
		if (!fileName.endsWith(extensionToChange)) {
			return false;
		}

		// Calcul du nouveau nom en remplaçant l'extension
		String newFileName = fileName.substring(0, fileName.lastIndexOf(extensionToChange)) + extensionFinale;


		
		// The renamed file stays in the same parent directory as the source.
		File destFile = new File(srcFile.getParent(),newFileName );



		LOGGER.info("FilesUtil renameFile srcFile={}, destFile={}",srcFile.getParent(),newFileName);

		// Renommer le fichier
		boolean isRename =StorageFactory.renameTo(srcFile , destFile );



		LOGGER.info("FilesUtil renameFile resul = {}",isRename?"OK":"KO");

		return isRename;
	}


	public static boolean renameFile_old(File srcFile, String extensionToChange, String extensionFinale) {
		String destFileTxt = replaceExtension(srcFile.getAbsolutePath(), extensionToChange, extensionFinale);
		File destFile = new File(destFileTxt);
		LOGGER.info("FilesUtil renameFile srcFile={}, destFile={}",srcFile.getAbsolutePath(),destFile.getAbsolutePath());
		// Renommer le fichier
		boolean isRename =StorageFactory.renameTo(srcFile , destFile );
		LOGGER.info("FilesUtil renameFile resul = {}",isRename?"OK":"KO");

		return isRename;
	}
	
	public static void recopieFileToS3(String fullpathAndFileNameToS3,String fullpathAndFileNameInFileSystem) {

		if (StorageFactory.isS3Activated()) {

			// A leading "./" is stripped so the S3 key does not begin with it. For example,
			// "./out/a.csv" becomes "out/a.csv".
			String fullpathAndFileNameToS3Modifie =fullpathAndFileNameToS3.replaceFirst("^\\./", "");

			Path pathTemporaire = Paths.get(fullpathAndFileNameInFileSystem);

			StorageFactory.putObject(fullpathAndFileNameToS3Modifie, RequestBody.fromFile(pathTemporaire));
			LOGGER.info("recopieFileToS3 in S3: {} -> {} ", fullpathAndFileNameInFileSystem, pathTemporaire);

			// The local copy is removed only after putObject returns. A failed delete is only
			// logged, so the upload still counts as done.
			try {
				// Supprimer le fichier après l'avoir poussé
				Files.delete(pathTemporaire);
			} catch (Exception e) {
				LOGGER.warn("recopieFileToS3 delete file fail : {}  ", fullpathAndFileNameInFileSystem);
			}

		}
	}
	
	/**
	 * In S3 mode, filename is ignored and the path of a new empty temp file ending in extension is
	 * returned. Otherwise filename comes back unchanged. An IOException is rethrown unchecked.
	 */
	public static String generateFileNameTemporaireInTmpFileSystem(String filename,String extension) throws BusinessException{
		String fileNameTemporaire  =filename;
		if (isStorageTypeS3()) {
			
			try {
			
				// Créer un fichier temporaire
				Path tmpFile = Files.createTempFile(null, extension);
	
	
				// Récupérer le path (nom du fichier) du fichier temporaire
				fileNameTemporaire = tmpFile.toString();
	
			} catch (IOException e) {
					throw new RuntimeException(e);
			}
		}

		LOGGER.info("generateFileNameTemporaireInTmpFileSystem : Temporaire file name is {}", fileNameTemporaire);
		return fileNameTemporaire;
	}
	
	
	public static File[] filterListFiles(File[] filesInput, FilenameFilter filterFiles) {


		// When either argument is null, the input array is returned as is, which may itself be
		// null.
		if (filesInput!=null && filterFiles!=null) {


			return Arrays.stream(filesInput)
					.filter(file -> {
						// The filter gets the parent directory and the name, the same pair
						// File.listFiles(FilenameFilter) would pass.
						return filterFiles.accept(file.getParentFile(), file.getName());
					})
					.toArray(File[]::new);

		}

		return filesInput;

	}

    /**
     * méthode qui access simultanément aux répertoire NFS et S3
     * voir callers
     * 
     * @param csvBuilder
     * @param filename
     */
	public static void writeInFile(CsvBuilder csvBuilder, String filename) {

		try {
			// Bytes use the platform default charset. On failure, the whole CSV content is logged
			// before the exception is rethrown unchecked.
			csvBuilder.writeFile(csvBuilder.toString().getBytes(), filename);

		} catch (IOException e) {
			LOGGER.error("Error writing file : {} , data = {}", filename, csvBuilder != null && csvBuilder.toString() != null ? csvBuilder.toString() : LIGNE_VIDE_DANS_LOG);
			throw new RuntimeException(e);
		}


	}

	public static void initFileForCsvBuilder(CsvBuilder csvBuilder,String filename) {
		// In FileSystem mode the builder writes through toFile. In every other mode it goes
		// through writeInFile.
		if (isStorageTypeFileSystem()) {

			csvBuilder.toFile(filename);
			
		}else {
		
			writeInFile(csvBuilder, filename);
		}
	}




	/**
	 * méthode qui access simultanément aux répertoire NFS et S3
	 * voir callers
	 * @param csvBuilder
	 * @param dirOutput
	 * @param fileNameFinal
	 * @param extension
	 * @return le fileNameFinal
     */

	public static String generateCsvBuilder( CsvBuilder csvBuilder,String dirOutput , String fileNameFinal,String extension) {
		// A null builder writes nothing, but fileNameFinal is still returned.
		if (csvBuilder != null) {

			// In S3 mode the CSV is first written to a local temp file, uploaded under dirOutput
			// plus fileNameFinal, and then the temp file is deleted. In FileSystem mode it is
			// written straight to that path.
			if (isStorageTypeS3()) {
				String fileNameTemporaire = generateFileNameTemporaireInTmpFileSystem(fileNameFinal, extension);
				initFileForCsvBuilder(csvBuilder,fileNameTemporaire);
				recopieFileToS3(dirOutput+ File.separator+fileNameFinal, fileNameTemporaire);
			}else{
				initFileForCsvBuilder(csvBuilder,dirOutput+File.separator+fileNameFinal);
			}
		}


		return fileNameFinal;
	}

}
