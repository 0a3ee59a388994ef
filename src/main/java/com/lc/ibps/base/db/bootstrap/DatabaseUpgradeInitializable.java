/*
 * Runs SQL upgrade scripts from the classpath at startup, but only when the com.lc.db.upgrade
 * property is true. The no-argument execute first waits up to 30 minutes for a uniqueness lock
 * keyed by the application name. It then runs each regular file in the DDL directory and then in
 * the DML directory for the current database type, in sorted order. For each file, the SHA-256 of
 * the script text is looked up with the query in unique.sql, and only unseen scripts run; each run
 * is stored through record.sql with an empty cause on success or the stack trace on failure. With
 * tenancy enabled, the same steps repeat on each tenant's data source with the script rewritten
 * for that tenant's schema.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.db.util.TenantSqlScriptUtil;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Auto upgrade database.<br>
 * 启动时候执行数据库升级
 * <pre>
 * 相关属性：
 * com.lc.db.upgrade=true --自动升级，默认false
 *
 *
 * 1.更新记录唯一性检查 classpath:sql/upgrade/unique.sql
 *
 * 2.更新记录记录
 * 更新的sql会记录到 classpath:sql/upgrade/record.sql
 * </pre>
 *
 */
@Lazy(false)
public class DatabaseUpgradeInitializable extends AbstractDatabaseInitializable{
	private static final Logger logger = LoggerFactory.getLogger(DatabaseUpgradeInitializable.class);

	@Resource
	private ITableMeta tableMeta;
	/**
	 * Default template, used whenever getSpecJdbcTemplate receives a blank alias, which covers
	 * every non-tenant run.
	 */
	@Resource
	private JdbcTemplate jdbcTemplate;
	/**
	 * 数据库升级回执
	 */
	private File recordSqlFile;
	/**
	 * 唯一性检查
	 */
	private File uniqueSqlFile;

	public DatabaseUpgradeInitializable() {
		if (logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public String getType() {
		return "database.upgrade";
	}

	@Override
	public long getDelay() {
		return -1;
	}

	@Override
	public void initialize() {
		//升级开关，默认false
		boolean upgrade = AppUtil.getProperty("com.lc.db.upgrade", Boolean.class,false);
		// A missing property falls back to false, so nothing runs unless the flag is set
		// explicitly.
		if(upgrade) {
			execute();
		}
	}

	/**
	 * 升级执行
	 */
	private void execute(){
		// Declared outside the try so the finally block can hand it to processAfterInvoke even
		// when validation or the upgrade throws.
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			// 验证唯一性
			String key = "database.auto.upgrade." + AppUtil.getProperty("spring.application.name");
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator(key, "upgrade", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
			
			Date currentDate = new Date();
			// Each pass re-validates the same key, and a null result or one without errors ends
			// the wait. Elapsed time is counted in whole minutes from the first check, so with
			// 5-second sleeps about 360 retries happen before the 30-minute cutoff.
			for (; null != errors && errors.hasError(); errors = uniqueHandlerValidator.validate(key)) {
				Date now = new Date();
				// 已等待超过30分钟，放弃升级
				long between = DateUtil.between(currentDate, now, DateUnit.MINUTE);
				if(between >= 30) {
					// Gives up without upgrading; the finally block still runs.
					return;
				}
				
				logger.warn("Upgrade database is running by anothder proccess!!!");
				Thread.sleep(5000);
			}

			if(tableMeta.isEmpty()) {
				return;
			}
			logger.warn("Upgrade database cannot work under IDE environment!!!");
			if (logger.isDebugEnabled()) {
				logger.debug("Starting to upgrade database------------------>");
			}
			// Accepts only files, so subdirectories of the script folders are never descended
			// into.
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return FileUtil.isFile(file);
				}
			};

            OperatorParamter[] schemas = null;
            // Without tenancy, schemas stays null and the per-file execute runs only against the
            // default data source.
            if (TenantUtil.isTenantEnabled()) {
                schemas = loadSchemas();
            }

			//create dirs
			String dirCreate = DbConstant.getDirAutoUpgradeDDLSQL(DbUtil.getCurDBtype());
			// The directory is opened through url.getFile() as a plain File; if that path does not
			// exist as a directory, the DDL step is silently skipped.
			URL url = URLUtil.getURL(dirCreate);
			if (BeanUtils.isNotEmpty(url)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Dir of create table sql {}.", url.getFile());
				}
				File dirCreateFile = new File(url.getFile());

				if (FileUtil.exist(dirCreateFile) && FileUtil.isDirectory(dirCreateFile)) {
					File[] createFiles = dirCreateFile.listFiles(filter);
					if (BeanUtils.isNotEmpty(createFiles)) {
						// File sorts by pathname, so for example 001_a.sql runs before 002_b.sql;
						// all DDL files finish before any DML file starts.
						Arrays.sort(createFiles);
						for (File createFile : createFiles) {
							execute(createFile, "ddl", schemas);
						}
					}
				}
			}

			//insert dirs
			String dirInsert = DbConstant.getDirAutoUpgradeDMLSQL(DbUtil.getCurDBtype());
			if (logger.isDebugEnabled()) {
				logger.debug("Dir of insert data sql {}.", dirInsert);
			}
			url = URLUtil.getURL(dirInsert);
			if (BeanUtils.isNotEmpty(url)) {
				File dirInsertFile = new File(url.getFile());
				if (FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)) {
					File[] insertFiles = dirInsertFile.listFiles(filter);
					if (BeanUtils.isNotEmpty(insertFiles)) {
						Arrays.sort(insertFiles);
						for (File insertFile : insertFiles) {
							execute(insertFile, "dml", schemas);
						}
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Ending of upgrade database------------------>");
			}
		}catch (Exception e){
			// Any failure, including an interrupted sleep, is rethrown wrapped in BaseException
			// after the lock is released.
			throw new BaseException(e);
		}finally{
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
	}

	/**
	 * 获取更新记录文件路径
	 */
	private String getRecordFilePath(){
		return "sql/upgrade/record.sql";
	}

	/**
	 * 获取更新记录文件
	 */
	private File getRecordFile(){
		String recordSqlPath = getRecordFilePath();
		URL url = URLUtil.getURL(recordSqlPath);
		// The File is created once and cached; a missing resource with an empty cache returns
		// null, which turns record into a no-op.
		if (BeanUtils.isNotEmpty(url) && BeanUtils.isEmpty(recordSqlFile)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Upgrade record of sql {}.", url.getFile());
			}
			recordSqlFile = new File(url.getFile());
			return recordSqlFile;
		}else{
			return recordSqlFile;
		}
	}

	/**
	 * 获取唯一性检查文件路径
	 */
	private String getUniqueFilePath(){
		return "sql/upgrade/unique.sql";
	}

	/**
	 * 获取唯一性文件
	 */
	private File getUniqueFile(){
		String uniqueSqlPath = getUniqueFilePath();
		URL url = URLUtil.getURL(uniqueSqlPath);
		// Same caching as getRecordFile; a null result makes unique return false, so no script
		// would ever run.
		if (BeanUtils.isNotEmpty(url) && BeanUtils.isEmpty(uniqueSqlFile)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Upgrade record of sql {}.", url.getFile());
			}
			uniqueSqlFile = new File(url.getFile());
			return uniqueSqlFile;
		}else{
			return uniqueSqlFile;
		}
	}

	/**
	 * 判断是否唯一，key为sql脚本sha256
	 */
	private boolean unique(String templateScript,String dsAlias, String schema) throws IOException {

		File uniqueFile = getUniqueFile();
		if(BeanUtils.isNotEmpty(uniqueFile)){
			// The key is the hash of the unmodified file text, so tenant rewriting does not change
			// it.
			String sha256 = EncryptUtil.encryptSha256(templateScript);

			// The check only uses the File for existence; the query text itself is re-read from
			// the classpath on every call.
			InputStream is = new ClassPathResource(getUniqueFilePath()).getStream();
			String unique = com.lc.ibps.base.core.util.FileUtil.readFile(is, "UTF-8",true);
			if (StringUtil.isNotBlank(schema)) {
				unique = TenantSqlScriptUtil.formatSchemaForDML(unique, schema);
			}
			// The query takes the hash as its single parameter; an empty result means the script
			// was never recorded on that data source.
			List<Map<String, Object>> datas = getSpecJdbcTemplate(dsAlias).queryForList(unique, sha256);
			return BeanUtils.isEmpty(datas);
		}
		return false;
	}

	/**
	 * 插入升级记录
	 * @param cause 错误信息
	 */
	private void record(String templateScript, String dsAlias, String schema, String cause) throws IOException {
		File recordFile = getRecordFile();
		if(BeanUtils.isNotEmpty(recordFile)){
			String sha256 = EncryptUtil.encryptSha256(templateScript);

			InputStream is = new ClassPathResource(getRecordFilePath()).getStream();
			String record = com.lc.ibps.base.core.util.FileUtil.readFile(is, "UTF-8",true);
			if (StringUtil.isNotBlank(schema)) {
				record = TenantSqlScriptUtil.formatSchemaForDML(record, schema);
			}
			// Parameters bind in order: hash, current time, then cause, which is empty for a
			// successful run.
			getSpecJdbcTemplate(dsAlias).update(record,sha256,new Date(),cause);
		}
	}

	/**
	 * 获取jdbcTemplate
	 */
	private JdbcTemplate getSpecJdbcTemplate(String dsAlias) {
		JdbcTemplate jdbcTemplate = null;
		// A blank alias means the default data source; any other alias is resolved through
		// JdbcTemplateProvider.
		if (StringUtil.isBlank(dsAlias)) {
			jdbcTemplate = this.jdbcTemplate;
		} else {
			JdbcTemplateProvider provider = AppUtil.getBean(JdbcTemplateProvider.class);
			jdbcTemplate = provider.getJdbcTemplate(dsAlias);
		}
		return jdbcTemplate;
	}


	/**
	 * 执行数据库相关脚本
	 * type:ddl,dml
	 * schemas是key,value,key为数据源别名（用于记录唯一性），value为schema
	 */
	private void execute(File sqlFile, String type, OperatorParamter... schemas) throws SQLException, FileNotFoundException {
		Connection connection = null;
		String templateScript = null;
		try {
			templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
			// Empty alias and schema check and record against the default data source with the
			// script text unchanged.
			if(unique(templateScript,"","")) {
				// The raw connection is released in the finally block through DataSourceUtils
				// against the same data source.
				connection = jdbcTemplate.getDataSource().getConnection();
				org.springframework.core.io.Resource resource = new StringResource(templateScript);
				ScriptUtils.executeSqlScript(connection, resource);
				record(templateScript,"","","");
				logger.info("Execute sql file {} success.", sqlFile.getAbsolutePath());
			}
		}catch (Exception e){
			try {
				// A failed script is still recorded, with its stack trace as the cause, so on
				// later startups unique returns false and it is not retried.
				if(unique(templateScript,"","")) {
					record(templateScript,"","",ExceptionUtil.stacktraceToString(e));
				}
			} catch (IOException e1) {
				logger.warn("执行文件记录失败",e1);
			}
			logger.warn("执行初始化SQL失败",e);
		}finally {
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
		try {
			if ( BeanUtils.isNotEmpty(schemas)) {
				// Read again because templateScript may be unset if the first read failed.
				templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
				for (OperatorParamter schema : schemas) {
					String schemaScript = null;
					// 在租户空间的数据源上执行，与唯一性检查和记录一致
					DataSource dataSource = getSpecJdbcTemplate(schema.getKey()).getDataSource();
					try {
						connection = dataSource.getConnection();
						// The type chooses between the DDL and DML schema rewrite of the template.
						if ("ddl".equals(type)) {
							schemaScript = TenantSqlScriptUtil.formatSchemaForDDL(templateScript, schema.getValue());
						} else if ("dml".equals(type)) {
							schemaScript = TenantSqlScriptUtil.formatSchemaForDML(templateScript, schema.getValue());
						}
						// Uniqueness is still keyed on the original template hash, while
						// schemaScript is what actually executes.
						if(unique(templateScript, schema.getKey(), schema.getValue())) {
							org.springframework.core.io.Resource resource = new StringResource(schemaScript);
							ScriptUtils.executeSqlScript(connection, resource);
							record(templateScript, schema.getKey(), schema.getValue(), "");
							logger.info("Execute sql file {} of {} success.", sqlFile.getAbsolutePath(), schema.getValue());
						}
					}catch (Exception e){
						try {
							if(unique(templateScript, schema.getKey(), schema.getValue())) {
								record(templateScript, schema.getKey(), schema.getValue(), ExceptionUtil.stacktraceToString(e));
							}
						} catch (IOException e1) {
							logger.warn("执行文件记录失败",e1);
						}
						logger.warn("执行初始化SQL失败",e);
					}finally {
						// Released on each pass, because connection is reused for the next tenant.
						DataSourceUtils.releaseConnection(connection, dataSource);
					}
				}
			}
		}catch (Exception e) {
			// Only errors outside the per-tenant handling reach this point, such as the file
			// re-read, and they are rethrown with the SQL-initialize error code.
			throw new BaseException(StateEnum.ERROR_SQL_INITIALIZE.getCode(), String.format(StateEnum.ERROR_SQL_INITIALIZE.getText(), e), e);
		}
	}

}
