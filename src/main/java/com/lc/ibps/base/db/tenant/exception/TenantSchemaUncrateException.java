/*
 * Unchecked exception signalling that a tenant's schema has not been created; TenantQueryUtil.get
 * throws it when a tenant record lists no schema entries.
 */
package com.lc.ibps.base.db.tenant.exception;

/**
 * 租户空间没创建异常
 *
 */
public class TenantSchemaUncrateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TenantSchemaUncrateException() {
        super();
    }

    public TenantSchemaUncrateException(String message) {
        super(message);
    }

    public TenantSchemaUncrateException(Throwable throwable) {
        super(throwable);
    }

    public TenantSchemaUncrateException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
