/*
 * Provider service whose only behaviour is to report itself as the default implementation.
 */
package com.lc.ibps.base.db.tenant.spi.impl;

import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;

/**
 * 默认的租户提供者实现。
 */
public class DefaultSpiTenantProviderService implements SpiTenantProviderService {

	@Override
	public boolean isDefault() {
		return true;
	}
}
