package com.lc.ibps.base.db.tenant.spi;

/**
 * 租户提供者 spi 服务接口。
 */
public interface SpiTenantProviderService {

	/**
	 * 是否默认实现。
	 * @return
	 */
	boolean isDefault();
}
