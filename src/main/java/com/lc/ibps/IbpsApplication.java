/*
 * Starts the Spring Boot application from main and registers an in-memory
 * ConcurrentMapCacheManager under the bean name j2CacheUtil, so beans that look up or depend on
 * that name can find it at startup.
 */
package com.lc.ibps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;

/**
 * 启动类
 */
@SpringBootApplication
public class IbpsApplication {

	public static void main(String[] args) {
		SpringApplication.run(IbpsApplication.class, args);
	}

	/**
	 * 缓存的替身（stand-in）：产品的 j2CacheUtil 缓存不在此处构建，本层只依赖它的启动顺序。
	 */
	@Bean
	public ConcurrentMapCacheManager j2CacheUtil() {
		return new ConcurrentMapCacheManager();
	}
}
