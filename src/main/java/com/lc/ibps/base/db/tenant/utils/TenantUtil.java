package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.SpiServiceUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;
import com.lc.ibps.base.db.tenant.spi.impl.DefaultSpiTenantService;
import com.lc.ibps.base.framework.model.OperatorParamter;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * 描述：租户处理工具类
 * </pre>
 */
public class TenantUtil {
	
	/** 默认的 SpiTenantService 实现类 */
	private static final String TENANT_SCHEMA_CLASS_PROPERTY_DEFAULT = DefaultSpiTenantService.class.getName();

	/**
	 * 判断租户是否启用。
	 * 
	 * @return
	 */
	public static boolean isTenantEnabled() {
		// Defaults to false. While tenants are disabled, every load()-based helper treats a blank
		// tenant as ignorable.
		return AppUtil.getProperty("db.tenant.enabled", Boolean.class, false);
	}
	
	/**
	 * 是否多租户共用数据库。
	 * 
	 * @return
	 */
	public static boolean isTenantDatasourceSingle() {
		// Defaults to false when the property is absent.
		return AppUtil.getProperty("db.tenant.datasource.single", Boolean.class, false);
	}
	
	/**
	 * 默认租户忽略：没有当前租户时按默认 schema 处理，为 false 时报错（默认 true）。
	 * 
	 * @return
	 */
	public static boolean isNoTenantIgnore() {
		// Defaults to true, so a blank tenant is tolerated unless this is explicitly set to false.
		// It only has an effect together with db.tenant.enabled set to true.
		return AppUtil.getProperty("db.tenant.no-tenant.ignore", Boolean.class, true);
	}
	
	/**
	 * 租户模式类 {@link SpiTenantService} 的实现类，从配置文件中读取。
	 * @return
	 */
	public static String getTenantSchemaClassName() {
		// Falls back to the class name of DefaultSpiTenantService when the property is absent. The
		// ClassName helpers pass this value to loadByClassName.
		return AppUtil.getProperty("db.tenant.schema.class", TENANT_SCHEMA_CLASS_PROPERTY_DEFAULT);
	}
	
	/**
	 * 获取 spi provider ID，即应用名称。
	 * @return
	 */
	public static String getProviderId() {
		// The application name serves as the provider id.
		return AppUtil.getApplicationName();
	}

	/**
	 * 租户数据库实现类处理。
	 * 
	 */
	public static final class SpiTenantUtil {
		/**
		 * Passes true, so this either returns an implementation or throws; it never returns null.
		 */
		public static SpiTenantService loadDefault() {
			return loadDefault(true);
		}

		/**
		 * With throwException false, a missing default becomes a null return, which callers must
		 * check.
		 */
		public static SpiTenantService loadDefault(boolean throwException) {
			ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
			SpiTenantService tenantService = null;
			// 注意：ServiceLoader使用懒加载的方式，调用见：java.util.ServiceLoader.LazyIterator.hasNext，可详见文档。
			Iterator<SpiTenantService> iterator = loader.iterator();
			while (iterator.hasNext()) {
				tenantService = iterator.next();
				// The first implementation flagged default wins, in ServiceLoader iteration order.
				// Any later ones flagged default are never reached.
				if (tenantService.isDefault()) {
					return tenantService;
				}
			}
			// Reached when no implementation is registered or when none is flagged default.
			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
			}
			return null;
		}
		
		/**
		 * 通过类名加载对应的实现类。
		 * @param className
		 * @return
		 */
		public static SpiTenantService loadByClassName(String className) {
			// Passes true for throwException, so this either returns an implementation or throws;
			// it never returns null.
			return loadByClassName(className, true);
		}

		/**
		 * 通过类名加载对应的实现类，无对应的实现类时使用默认类加载。
		 * @param className
		 * @param throwException 无可用的实现类时，是否抛出异常。
		 * @return
		 */
		public static SpiTenantService loadByClassName(String className, boolean throwException) {
			SpiTenantService tenantService = null;
			// A blank class name skips the name search and goes straight to the default
			// implementation.
			if (StringUtil.isNotBlank(className)) {
				ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
				// 注意：ServiceLoader使用懒加载的方式，调用见：java.util.ServiceLoader.LazyIterator.hasNext，可详见文档。
				Iterator<SpiTenantService> iterator = loader.iterator();
				while (iterator.hasNext()) {
					tenantService = iterator.next();
					// The match is on the exact fully qualified runtime class name. A simple name,
					// or a subclass of the configured class, does not match.
					if (tenantService.getClass().getName().equals(className)) {
						return tenantService;
					}
				}
			}
			// Reached when the name is blank or no implementation carries that name. With
			// throwException true, loadDefault throws by itself if no default is registered.
			tenantService = loadDefault(throwException);
			if (null != tenantService) {
				return tenantService;
			}

			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
			}
			return null;
		}

		/**
		 * Selects by the current database type rather than by class name. Strict or ignore
		 * behaviour comes from the configuration properties, not from a parameter.
		 */
		public static SpiTenantService load() {
			SpiTenantService tenantService = null;
			// 获取当前所在的数据库类型。
			String dbType = DbUtil.getCurDBtype();
			ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
			// 注意：ServiceLoader使用懒加载的方式，调用见：java.util.ServiceLoader.LazyIterator.hasNext，可详见文档。
			Iterator<SpiTenantService> iterator = loader.iterator();
			while (iterator.hasNext()) {
				tenantService = iterator.next();
				// The first implementation whose database type equals the current one wins, in
				// ServiceLoader iteration order. The comparison is exact String equality, so case
				// matters.
				if (tenantService.getDbType().equals(dbType)) {
					return tenantService;
				}
			}

			// 忽略错误。
			if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
				// Reached only when no implementation matches the current database type. The guard
				// above is false only when db.tenant.enabled is true and
				// db.tenant.no-tenant.ignore is false. In every other case the lookup falls back
				// to the implementation flagged as default. With the property defaults (false,
				// true), this fallback always applies.
				tenantService = loadDefault(false);
				if (null != tenantService) {
					return tenantService;
				}
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
			}
	
			// This is strict mode: tenants are enabled and a missing tenant is not ignored. The
			// default implementation is never tried here, and the message names the database type
			// that found no match.
			throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class of dbType='%s'!", SpiTenantService.class.getName(), dbType));
		}
	}



	/**
	 * 租户提供者实现类处理。
	 * 
	 */
	public static final class SpiTenantProviderUtil {
		public static SpiTenantProviderService loadDefault() {
			return loadDefault(true);
		}

		public static SpiTenantProviderService loadDefault(boolean throwException) {
			ServiceLoader<SpiTenantProviderService> loader = SpiServiceUtil.loadAll(SpiTenantProviderService.class);
			SpiTenantProviderService tenantProviderService = null;
			// 注意：ServiceLoader使用懒加载的方式，调用见：java.util.ServiceLoader.LazyIterator.hasNext，可详见文档。
			Iterator<SpiTenantProviderService> iterator = loader.iterator();
			while (iterator.hasNext()) {
				tenantProviderService = iterator.next();
				if (tenantProviderService.isDefault()) {
					return tenantProviderService;
				}
			}
			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantProviderService.class.getName()));
			}
			return null;
		}
		
		/**
		 * 通过类名加载对应的实现类。
		 * @param className
		 * @return
		 */
		public static SpiTenantProviderService loadByClassName(String className) {
			return loadByClassName(className, true);
		}

		/**
		 * 通过类名加载对应的实现类，无对应的实现类时使用默认类加载。
		 * @param className
		 * @param throwException 无可用的实现类时，是否抛出异常。
		 * @return
		 */
		public static SpiTenantProviderService loadByClassName(String className, boolean throwException) {
			SpiTenantProviderService tenantProviderService = null;
			if (StringUtil.isNotBlank(className)) {
				ServiceLoader<SpiTenantProviderService> loader = SpiServiceUtil.loadAll(SpiTenantProviderService.class);
				// 注意：ServiceLoader使用懒加载的方式，调用见：java.util.ServiceLoader.LazyIterator.hasNext，可详见文档。
				Iterator<SpiTenantProviderService> iterator = loader.iterator();
				while (iterator.hasNext()) {
					tenantProviderService = iterator.next();
					if (tenantProviderService.getClass().getName().equals(className)) {
						return tenantProviderService;
					}
				}
			}
			tenantProviderService = loadDefault(throwException);
			if (null != tenantProviderService) {
				return tenantProviderService;
			}

			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantProviderService.class.getName()));
			}
			return null;
		}

		public static SpiTenantProviderService load() {
			SpiTenantProviderService tenantProviderService = null;
			ServiceLoader<SpiTenantProviderService> loader = SpiServiceUtil.loadAll(SpiTenantProviderService.class);
			// 注意：ServiceLoader使用懒加载的方式，调用见：java.util.ServiceLoader.LazyIterator.hasNext，可详见文档。
			Iterator<SpiTenantProviderService> iterator = loader.iterator();
			while (iterator.hasNext()) {
				tenantProviderService = iterator.next();
				// The selector is the reverse of SpiTenantUtil.load: the first provider not
				// flagged default wins. The default provider is used only as a fallback below.
				if (!tenantProviderService.isDefault()) {
					return tenantProviderService;
				}
			}

			// 忽略错误。
			if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
				// Follows the same rule as SpiTenantUtil.load: the default provider is tried only
				// outside strict mode, where strict mode means enabled true and ignore false.
				tenantProviderService = loadDefault(false);
				if (null != tenantProviderService) {
					return tenantProviderService;
				}
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantProviderService.class.getName()));
			}
	
			// Strict mode ends here without trying the default provider. The message is identical
			// to the non-strict failure above.
			throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantProviderService.class.getName()));
		}
	}

	/**
	 * 多租户处理。
	 * 
	 */
	public static final class TenantSchemaUtil {
		/**
		 * 获取schema名称。 <br>
		 * 通过 spring 配置文件中定义的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @return
		 */
		public static String getSchemaNameByClassName(final String tenantId) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaNameByClassName(tenantId, className);
		}
		
		/**
		 * 获取schema名称。 <br>
		 * 通过指定的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @param className
		 * @return
		 */
		public static String getSchemaNameByClassName(final String tenantId, String className) {
			return getSchemaNameByClassName(tenantId, className, true);
		}
		
		/**
		 * 获取schema名称。 <br>
		 * 通过 spring 配置文件中定义的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @param throwException
		 * @return
		 */
		public static String getSchemaNameByClassName(final String tenantId, boolean throwException) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaNameByClassName(tenantId, className, throwException);
		}
		
		/**
		 * 获取schema名称。 <br>
		 * 通过指定的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @param className
		 * @param throwException
		 * @return
		 */
		public static String getSchemaNameByClassName(final String tenantId, String className, boolean throwException) {
			// The implementation is resolved before the tenant id is checked. With throwException
			// true, a missing implementation throws IllegalStateException even for a blank tenant
			// id, ahead of the missing-tenant BaseException.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			// Here throwException alone decides the blank-id case. The enabled and ignore
			// properties are not consulted, unlike in getSchemaName.
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), String.format(StateEnum.ERROR_TENANT_NO.getText()));
				}
				return "";
			}

			// The service can be null only when throwException is false. The result is then an
			// empty schema rather than an error.
			return (null == tenantService) ? "" : tenantService.getSchema(tenantId);
		}
		
		/**
		 * 获取真实的schema名称。 <br>
		 * 通过 spring 配置文件中定义的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @return
		 */
		public static String getRealSchemaNameByClassName(final String tenantId, final String providerId) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getRealSchemaNameByClassName(tenantId, providerId, className);
		}
		
		/**
		 * 获取真实的schema名称。 <br>
		 * 通过指定的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param className
		 * @return
		 */
		public static String getRealSchemaNameByClassName(final String tenantId, final String providerId, String className) {
			return getRealSchemaNameByClassName(tenantId, providerId, className, true);
		}
		
		/**
		 * 获取真实的schema名称。 <br>
		 * 通过 spring 配置文件中定义的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param throwException
		 * @return
		 */
		public static String getRealSchemaNameByClassName(final String tenantId, final String providerId, boolean throwException) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getRealSchemaNameByClassName(tenantId, providerId, className, throwException);
		}
		
		/**
		 * 获取真实的schema名称。 <br>
		 * 通过指定的 class 获取对应的取值方式。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param className
		 * @param throwException
		 * @return
		 */
		public static String getRealSchemaNameByClassName(final String tenantId, final String providerId, String className, boolean throwException) {
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			// throwException governs both the missing implementation and the blank tenant id; the
			// configuration properties are not read here.
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), String.format(StateEnum.ERROR_TENANT_NO.getText()));
				}
				return "";
			}

			return (null == tenantService) ? "" : tenantService.getSchemaName(tenantId, providerId);
		}
		
		/**
		 * 获取schema名称。 <br>
		 * 根据当前数据库类型加载对应的实现类。
		 * 
		 * @param tenantId
		 * @return
		 */
		public static String getSchemaName(final String tenantId) {
			// load() either throws or returns an implementation. So a database type with no
			// matching implementation fails here, before the tenant id is examined.
			SpiTenantService tenantService = SpiTenantUtil.load();
			if (StringUtils.isBlank(tenantId)) {
				// 忽略错误。
				if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
					// Worked example of the guard: enabled=false with ignore=false gives an empty
					// schema, and enabled=true with ignore=true also gives an empty schema. Only
					// enabled=true with ignore=false reaches the exception below.
					return "";
				}
	
				throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), String.format(StateEnum.ERROR_TENANT_NO.getText()));
			}

			return (null == tenantService) ? "" : tenantService.getSchema(tenantId);
		}
		
		/**
		 * 获取真实的schema名称。 <br>
		 * 根据当前数据库类型加载对应的实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @return
		 */
		public static String getRealSchemaName(final String tenantId, final String providerId) {
			// load() throws before the tenant id check when no implementation matches the database
			// type.
			SpiTenantService tenantService = SpiTenantUtil.load();
			if (StringUtils.isBlank(tenantId)) {
				// 忽略错误。
				if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
					return "";
				}
	
				throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), String.format(StateEnum.ERROR_TENANT_NO.getText()));
			}

			return (null == tenantService) ? "" : tenantService.getSchemaName(tenantId, providerId);
		}
		
		/**
		 * 获取数据源别名。 <br>
		 * 根据当前数据库类型加载对应的实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @return
		 */
		public static String getRealDsAlias(final String tenantId, final String providerId) {
			// The implementation lookup runs before the blank-id check, so a failed lookup throws
			// even when the tenant id is blank.
			SpiTenantService tenantService = SpiTenantUtil.load();
			// 忽略错误。
			if (StringUtils.isBlank(tenantId)) {
				// Follows the same rule as getSchemaName: a blank tenant id yields an empty alias
				// except in strict mode.
				if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
					return "";
				}
	
				throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
			}

			return (null == tenantService) ? "" : tenantService.getDsAlias(tenantId, providerId);
		}
	}

	/**
	 * 获取多租户处理后的 schema sql 的工具类。
	 * 
	 */
	public static final class TenantSchemaDdlUtil {
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param className
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, String className, OperatorParamter... paramters) {
			return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, throwException, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param className
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			// The implementation is resolved before the tenant check, so a missing implementation
			// throws first when throwException is true. A blank tenant id or a null
			// implementation, both possible only with throwException false, returns the SQL
			// unchanged.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			// 忽略错误。
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDdlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
		}

		/**
		 * 获取多租户处理后的 schema sql。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantId(final String tenantId, final String providerId, final String sourceSql, OperatorParamter... paramters) {
			// load() runs first, so a missing implementation fails before the tenant id is
			// checked.
			SpiTenantService tenantService = SpiTenantUtil.load();
			// 忽略错误。
			if (StringUtils.isBlank(tenantId)) {
				// Outside strict mode, a blank tenant id returns the SQL untouched instead of
				// rewriting it for a tenant.
				if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
					return sourceSql;
				}
	
				throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDdlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(final String tenantName, final String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param className
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(final String tenantName, final String sourceSql, String className, OperatorParamter... paramters) {
			return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(final String tenantName, final String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, throwException, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param className
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(final String tenantName, final String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			// Uses the same ordering as the tenant id variant: the implementation lookup can throw
			// before the blank tenant name is checked.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			// 忽略错误。
			if (StringUtils.isBlank(tenantName)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDdlSqlByTenantName(tenantName, sourceSql, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDdlSqlByTenantName(final String tenantName, final String sourceSql, OperatorParamter... paramters) {
			// load() can throw here before the tenant name is examined.
			SpiTenantService tenantService = SpiTenantUtil.load();
			// 忽略错误。
			if (StringUtils.isBlank(tenantName)) {
				// A blank tenant name returns the SQL unchanged except in strict mode (enabled
				// true and ignore false).
				if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
					return sourceSql;
				}
	
				throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDdlSqlByTenantName(tenantName, sourceSql, paramters);
		}
		
	}
	
	/**
	 * 获取多租户处理后的DML SQL的工具类。
	 * 
	 */
	public static final class TenantSchemaDmlUtil {
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param className
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, String className, OperatorParamter... paramters) {
			return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, throwException, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param className
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(final String tenantId, final String providerId, final String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			// The implementation is resolved first. With throwException false, both a blank tenant
			// id and a missing implementation leave the DML unchanged.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			// 忽略错误。
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDmlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
		}

		/**
		 * 获取多租户处理后的 schema sql。
		 * 
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantId(final String tenantId, final String providerId, final String sourceSql, OperatorParamter... paramters) {
			SpiTenantService tenantService = SpiTenantUtil.load();
			// 忽略错误。
			if (StringUtils.isBlank(tenantId)) {
				// Outside strict mode, a blank tenant id returns the DML as given.
				if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
					return sourceSql;
				}
	
				throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDmlSqlByTenantId(tenantId, providerId, sourceSql, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(final String tenantName, final String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param className
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(final String tenantName, final String sourceSql, String className, OperatorParamter... paramters) {
			return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 从 spring 配置文件中读取多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(final String tenantName, final String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, throwException, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。<br/>
		 * 使用指定的多租户实现类。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param className
		 * @param throwException
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(final String tenantName, final String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			// The lookup may throw before the blank tenant name is checked. With throwException
			// false, the DML comes back unchanged instead.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			// 忽略错误。
			if (StringUtils.isBlank(tenantName)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDmlSqlByTenantName(tenantName, sourceSql, paramters);
		}
		
		/**
		 * 获取多租户处理后的 schema sql。
		 * 
		 * @param tenantName
		 * @param sourceSql
		 * @param paramters
		 * @return
		 * @throws BaseException
		 */
		public static String getSchemaDmlSqlByTenantName(final String tenantName, final String sourceSql, OperatorParamter... paramters) {
			// load() can throw here before the tenant name is examined.
			SpiTenantService tenantService = SpiTenantUtil.load();
			// 忽略错误。
			if (StringUtils.isBlank(tenantName)) {
				// A blank tenant name returns the DML unchanged except in strict mode.
				if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
					return sourceSql;
				}
	
				throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
			}

			return (null == tenantService) ? sourceSql : tenantService.getSchemaDmlSqlByTenantName(tenantName, sourceSql, paramters);
		}
		
	}

}
