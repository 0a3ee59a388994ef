/*
 * Runs classpath DDL scripts and then DML scripts, chosen by the current database type, to create
 * and seed an empty database. This happens only when tenancy is off, the enabled property is not
 * false, and the table metadata reports no tables. A unique-handler validator keyed by application
 * name keeps one process running at a time. A later caller polls every five seconds for up to 30
 * minutes, and the key is released in a finally block. The three-argument constructor stores its
 * collaborators and then calls initialize straight away. Each script file runs on its own
 * connection, which is released after the file finishes.
 */
package com.lc.ibps.base.db.bootstrap;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.URLUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.resource.StringResource;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * 自动初始化数据库
 */
@Lazy(false)
public class DatabaseInitializable extends AbstractInitializable {
	private final static Logger logger = LoggerFactory.getLogger(DatabaseInitializable.class);
	
	private ITableMeta tableMeta;
	
	private JdbcTemplate jdbcTemplate;
	
	private Environment env; 
	
	public DatabaseInitializable() {
		if(logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}
	}
	
	public DatabaseInitializable(Environment env, ITableMeta tableMeta, JdbcTemplate jdbcTemplate) {
		if(logger.isDebugEnabled()) {
			logger.debug(this.getClass().getSimpleName() + " init...");
		}
		this.env = env;
		this.tableMeta = tableMeta;
		this.jdbcTemplate = jdbcTemplate;
		initialize();
	}

	@Override
	public int getOrder() {
		return 0;
	}

	@Override
	public String getType() {
		return "database";
	}

	@Override
	public long getDelay() {
		return -1L;
	}
	
	private boolean isEnabled() {
		// A missing property counts as enabled.
		return env.getProperty("com.lc.db.mybatis.database.initialize.enabled", Boolean.class, true);
	}

	@Override
	public void initialize() {
		logger.info("Initialize database ...");
		// Tenant mode is checked first, so a tenant-enabled application never reads the enabled
		// flag.
		if(!TenantUtil.isTenantEnabled() && isEnabled()) {
			execute();
		}
	}

	
	private void execute() {
		IHandlerValidator<UniqueHandlerValidation> uniqueHandlerValidator = null;
		try {
			String key = "database.auto.create." + env.getProperty("spring.application.name");
			// For example, application name "app" gives the key "database.auto.create.app". While
			// another process holds it, validate reports an error.
			uniqueHandlerValidator = HandlerValidationUtil.createUniqueHandlerValidator(key, "create", null, null);
			HandlerValidationErrors errors = uniqueHandlerValidator.validate(key);
			Date currentDate = new Date();
			// 等待其他进程完成初始化，最多30分钟
			while(null != errors && errors.hasError()) {
				Date now = new Date();
				long between = DateUtil.between(currentDate, now, DateUnit.MINUTE);
				// After 30 minutes of waiting, the method gives up without initializing. The
				// finally block still runs.
				if(between >= 30) {
					return;
				}
				logger.warn("Initialize database is running by anothder proccess!!!");
				Thread.sleep(5000);
				errors = uniqueHandlerValidator.validate(key);
			}
			
			// Any existing table is taken to mean the database is already initialized, and the
			// whole run is skipped.
			if(!tableMeta.isEmpty()) {
				return;
			}
		
			logger.warn("Initialize database cannot work under IDE environment!!!");
			if(logger.isDebugEnabled()) {
				logger.debug("Starting to initialize database------------------>");
			}
			
			// Accepts only regular files, so subdirectories of the script folders are ignored.
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return FileUtil.isFile(file);
				}
				
			};
			String dirCreate = DbConstant.getDirAutoDDLSQL(DbUtil.getCurDBtype());
			// 创建数据表
			URL url = URLUtil.getURL(dirCreate);
			if(null == url) {
				return;
			}
			if(logger.isDebugEnabled()) {
				logger.debug("Dir of create table sql {}.", url.getFile());
			}
			
			// The directory is opened as a plain file-system path. If the URL does not point to a
			// real directory, the check below ends the run.
			File dirCreateFile = new File(url.getFile());
			
			if(!FileUtil.exist(dirCreateFile) || !FileUtil.isDirectory(dirCreateFile)) {
				return;
			}
			
			File[] createFiles = dirCreateFile.listFiles(filter);
			if(createFiles == null) {
				return;
			}
			// File sorts by pathname, so for example 01_user.sql runs before 02_role.sql. Name
			// prefixes control the execution order.
			Arrays.sort(createFiles);
			for(File createFile : createFiles) {
				execute(createFile);
				logger.info("Execute ddl sql file {} success.", createFile.getAbsolutePath());
			}
			// If the DML directory is missing, the run stops after the tables have been created,
			// without inserting data.
			String dirInsert = DbConstant.getDirAutoDMLSQL(DbUtil.getCurDBtype());
			if(logger.isDebugEnabled()) {
				logger.debug("Dir of insert data sql {}.", dirInsert);
			}
			url = URLUtil.getURL(dirInsert);
			if(null == url) {
				return;
			}
			File dirInsertFile = new File(url.getFile());
			// 插入数据
			if(FileUtil.exist(dirInsertFile) && FileUtil.isDirectory(dirInsertFile)) {
				File[] insertFiles = dirInsertFile.listFiles(filter);
				if(null == insertFiles) {
					return;
				}
				Arrays.sort(insertFiles);
				
				for(File insertFile : insertFiles) {
					execute(insertFile);
					logger.info("Execute dml sql file {} success.", insertFile.getAbsolutePath());
				}
			}
			if(logger.isDebugEnabled()) {
				logger.debug("Ending of initialize database------------------>");
			}
			
		} catch (Exception e) {
			// Any failure, including one in a single script, stops the remaining files and is
			// rethrown wrapped. Scripts that already ran are not undone by this code.
			throw new BaseException(e);
		} finally {
			// Releases the unique key on every exit path, including the early returns. The
			// validator may still be null if creating it failed.
			HandlerValidationUtil.processAfterInvoke(uniqueHandlerValidator);
		}
	}
	
	/**
	 * 执行脚本
	 */
	private void execute(File sqlFile) throws SQLException, FileNotFoundException {
		Connection connection = null;
		try {
			connection = jdbcTemplate.getDataSource().getConnection();
			String templateScript = FileUtils.readFileToString(sqlFile, "UTF-8");
			Resource resource = new StringResource(templateScript);
			// ScriptUtils splits the text into statements on its default separator, ";", and runs
			// them in order on this connection.
			ScriptUtils.executeSqlScript(connection, resource);
		} catch (Exception e) {
			throw new BaseException(StateEnum.ERROR_SQL_INITIALIZE.getCode(), String.format(StateEnum.ERROR_SQL_INITIALIZE.getText(), e), e);
		} finally {
			// Runs even when reading or executing fails, so each file's connection is returned to
			// the DataSource.
			DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		}
	}
}
