/*
 * Spring configuration that builds the database layer on one DataSource: a JdbcTemplate, the
 * MyBatis session factory and template, dialect, table-metadata, index and table operator factory
 * beans, and transaction and unique-field validation helpers. It is active unless
 * com.lc.db.mybatis.enabled is set to something other than true. Each dialect and operator factory
 * reads db.dbType (default mysql) on its own, so all of them target the same database type. The
 * index and table operator beans call getObject on the dialect and index factory beans while they
 * are being built. That means those beans must be creatable first. Failures while wiring the
 * MyBatis or operator beans end the JVM with System.exit(-1) instead of raising an exception to
 * Spring.
 */
package com.lc.ibps.base.db.config;

import com.lc.ibps.base.db.bootstrap.DatabaseInitializable;
import com.lc.ibps.base.db.bootstrap.DatabaseUpgradeInitializable;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.mybatis.CommonDao;
import com.lc.ibps.base.db.mybatis.MybatisTemplateProvider;
import com.lc.ibps.base.db.mybatis.spring.MybatisSqlSessionFactoryBean;
import com.lc.ibps.base.db.table.factory.DialectFactoryBean;
import com.lc.ibps.base.db.table.factory.IndexOperatorFactoryBean;
import com.lc.ibps.base.db.table.factory.TableMetaFactoryBean;
import com.lc.ibps.base.db.table.factory.TableOperatorFactoryBean;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.ITenantContext;
import com.lc.ibps.base.framework.impl.DefaultTenantContext;
import com.lc.ibps.base.framework.table.ICommonDao;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.validation.IConcurrentCollectionManager;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.framework.validation.map.MapUniquePropertyValidator;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Configuration
@ConditionalOnProperty(prefix="com.lc.db.mybatis",name="enabled",havingValue="true",matchIfMissing=true)
public class DatabaseConfigure {

	/**
	 * Environment used to read db.dbType in the dialect and operator beans, and handed to
	 * DatabaseInitializable.
	 */
	@Autowired
	private Environment env;

	@Bean
	public JdbcTemplate jdbcTemplate(DataSource dataSource) {
		return new JdbcTemplate(dataSource);
	}

	/**
	 * 定义工厂 sqlSessionFactory
	 */
	@Bean
	@DependsOn("appUtil")
	public MybatisSqlSessionFactoryBean sqlSessionFactory(DataSource dataSource) {
		MybatisSqlSessionFactoryBean factory = new MybatisSqlSessionFactoryBean();
		factory.setDataSource(dataSource);
		String baseDbConfigName = null;
		Resource configLocation = null;
		Resource[] mappingAllLocation = null;
		try {
			String mappingAllName = "conf/ibps-mapping-all.xml";
			// The single mapping-all resource is set whether or not tenant mode is on; only the
			// config location below varies.
			mappingAllLocation = new Resource[] { new ClassPathResource(mappingAllName) };
			factory.setMappingAllLocation(mappingAllLocation);
			// 区分是否saas
			if (TenantUtil.isTenantEnabled()) {
				String saasBaseDbConfigName = "conf/ibps-saas-base-db-config.xml";
				configLocation = new ClassPathResource(saasBaseDbConfigName);
			} else {
				baseDbConfigName = "conf/ibps-base-db-config.xml";
				configLocation = new ClassPathResource(baseDbConfigName);
			}

			// Exactly one config location is set: the SaaS file when tenant mode is enabled,
			// otherwise the base file.
			factory.setConfigLocation(configLocation);

		} catch (Exception e) {
			// Any exception while setting resources terminates the process with status -1; nothing
			// is rethrown to the container.
			System.exit(-1);
		}
		return factory;
	}

	@Bean
	@Scope("prototype")
	public SqlSessionTemplate sqlSessionTemplate(MybatisSqlSessionFactoryBean sqlSessionFactory) {
		try {
			return new SqlSessionTemplate(sqlSessionFactory.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		// Reached only if the catch block returned, which System.exit does not do normally; it
		// satisfies the compiler's return requirement.
		return null;
	}

	/**
	 * 对表与索引进行检测或创建,并对表结构数据进行相应初始化。
	 */
	@Bean
	@DependsOn({ "j2CacheUtil", "appUtil", "tableMeta", "uniqueHandlerValidator" })
	public DatabaseInitializable databaseInitializable(ITableMeta tableMeta,JdbcTemplate jdbcTemplate){
		// The DependsOn list forces tableMeta and the cache, app and validator beans to exist
		// before initialization runs with the configured environment.
		return new DatabaseInitializable(env, tableMeta, jdbcTemplate);
	}

	/**
	 * 数据库表升级。
	 */
	@Bean
	@DependsOn({ "j2CacheUtil", "dataSourceDef", "uniqueHandlerValidator" })
	public DatabaseUpgradeInitializable databaseUpgradeInitializable(){
		return new DatabaseUpgradeInitializable();
	}

	/**
	 * 获取DB层的公共操作类
	 */
	@Bean
	@ConditionalOnMissingBean(ICommonDao.class)
	public CommonDao<?> commonDao(){
		// Registered only when no other ICommonDao bean exists, so an application-supplied
		// implementation is what tableMeta and the operators receive.
		return new CommonDao<>();
	}

	/**
	 * 方言
	 */
	@Bean
	public DialectFactoryBean dialect() {
		DialectFactoryBean factory = new DialectFactoryBean();
		// Falls back to mysql when db.dbType is absent; the same default is repeated in each
		// factory below.
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		return factory;
	}

	/**
	 * 表元数据
	 */
	@Bean
	public TableMetaFactoryBean tableMeta(JdbcTemplate jdbcTemplate, ICommonDao<?> commonDao) {
		TableMetaFactoryBean factory = new TableMetaFactoryBean();
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType( dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		return factory;
	}

	@Bean
	public IndexOperatorFactoryBean indexOperator(
			JdbcTemplate jdbcTemplate,
			ICommonDao<?> commonDao,
			DialectFactoryBean dialect) {
		IndexOperatorFactoryBean factory = new IndexOperatorFactoryBean();
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		try {
			// The dialect object is resolved eagerly here so the operator holds the concrete
			// dialect rather than its factory.
			factory.setDialect(dialect.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		return factory;
	}

	@Bean
	public TableOperatorFactoryBean tableOperator(
			JdbcTemplate jdbcTemplate,
			ICommonDao<?> commonDao,
			DialectFactoryBean dialect,
			IndexOperatorFactoryBean indexOperator) {
		TableOperatorFactoryBean factory = new TableOperatorFactoryBean();
		String dbType = env.getProperty("db.dbType", "mysql");
		factory.setDbType(dbType);
		factory.setCommonDao(commonDao);
		factory.setJdbcTemplate(jdbcTemplate);
		try {
			// The index operator is obtained before the dialect; if either getObject throws, the
			// process exits and the table operator is never returned.
			factory.setIndexOperator(indexOperator.getObject());
			factory.setDialect(dialect.getObject());
		} catch (Exception e) {
			System.exit(-1);
		}
		return factory;
	}

	/**
	 * 定义mybatis模板类
	 */
	@Bean
	public MybatisTemplateProvider mybatisTemplateProvider() {
		return new MybatisTemplateProvider();
	}

	@Bean
	public JdbcTemplateProvider jdbcTemplateProvider(JdbcTemplate jdbcTemplate) {
		return new JdbcTemplateProvider(jdbcTemplate);
	}

	/**
	 * 定义事务模板
	 */
	@Bean
	public TransactionTemplate getTransactionTemplate(DataSourceTransactionManager transactionManager) {
		// Requires a DataSourceTransactionManager bean from elsewhere in the context; this config
		// does not define one.
		return new TransactionTemplate(transactionManager);
	}

	/**
	 * 字段唯一验证器。防止在一定请求期间在并发情况下出现重复字段问题。
	 */
	@Bean
	@Scope("prototype")
	public UniquePropertyValidator uniquePropertyValidator(@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager) {
		// Prototype scope gives each requester its own validator, which matters because the DAO
		// switches it into update mode and runs processAfterInvoke per call.
		return new UniquePropertyValidator(concurrentCollectionManager);
	}

	/**
	 * 字段唯一验证器。针对于Map的唯一验证器。
	 */
	@Bean
	@Scope("prototype")
	public MapUniquePropertyValidator mapUniquePropertyValidator(
			@Qualifier("defaultConcurrentCollectionManager") IConcurrentCollectionManager concurrentCollectionManager,
			JdbcTemplateProvider jdbcTemplateProvider) {
		return new MapUniquePropertyValidator(concurrentCollectionManager, jdbcTemplateProvider);
	}

	@Bean
	public ITenantContext defaultTenantContext(){
		// Default tenant context implementation registered under the name defaultTenantContext.
		return new DefaultTenantContext();
	}
}
