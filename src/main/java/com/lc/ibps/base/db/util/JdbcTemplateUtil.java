/*
 * Runs one parameterized INSERT through Spring's JdbcTemplate and returns the key the database
 * generated for the new row.
 */
package com.lc.ibps.base.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * 
 * JdbcTemplate 工具类
 *
 */
public class JdbcTemplateUtil {
    private final static Logger LOGGER = LoggerFactory.getLogger(JdbcTemplateUtil.class);

    public static int insertAndGetAutoIncrementId(final JdbcTemplate jdbcTemplate, final String insertSql, final Object[] values) {
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("insert sql={}", insertSql);
		}
		KeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(new PreparedStatementCreator() {
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
				// RETURN_GENERATED_KEYS makes the driver expose the new key, which JdbcTemplate
				// then copies into keyHolder.
				PreparedStatement ps = con.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
				for (int i = 0; i <= values.length - 1; i++) {
					// JDBC parameters are 1-based, so values[0] fills the first placeholder.
					ps.setObject(i + 1, values[i]);
				}
				return ps;
			}
		}, keyHolder);

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("ID={}", keyHolder.getKey().intValue());
		}
		// getKey throws when more than one key column comes back, and the returned Number is
		// narrowed to int.
		return  keyHolder.getKey().intValue();
	}

}
