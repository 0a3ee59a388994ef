package com.lc.ibps.base.db.table.base;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.jdbc.JdbcTemplateProvider;
import com.lc.ibps.base.db.table.model.DefaultIndex;
import com.lc.ibps.base.db.tenant.utils.TenantUtil;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.ITableOperator;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Index;
import com.lc.ibps.base.framework.utils.PageUtils;
import com.lc.ibps.base.saas.context.TenantContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public abstract class BaseTableOperator extends BaseDbType implements ITableOperator {

    protected ITableMeta tableMeta;

    protected IIndexOperator indexOperator;
    public void setIndexOperator(IIndexOperator indexOperator) {
		this.indexOperator = indexOperator;
	}

	/**
	 * Looked up from the application context on each call; the tableMeta field is not read here.
	 */
	public ITableMeta getTableMeta() {
		return AppUtil.getBean(ITableMeta.class);
	}

	@Override
	public void addColumnBatch(String tableName, List<Column> columns) throws SQLException {

	}

    @Override
	public void updateColumnBatch(String tableName, List<String> oldColumnNames, List<Column> columns) throws SQLException {

	}

	protected void setDefaultValue(Column column, StringBuilder sqlBuilder) {
        String columnName = column.getName();
        final String defaultValue = column.getDefaultValue();
        if (logger.isDebugEnabled()) {
            logger.debug("column {} is null {} default value is \"{}\" format value is \"{}\".", columnName, column.getIsNull(), defaultValue, column.getFormat());
        }
        // A blank default is allowed only for nullable columns or blob/clob; handlerException
        // throws otherwise.
        if (StringUtil.isBlank(defaultValue)) {
            handlerException(column, sqlBuilder);
        } else {
            if ("number".equals(column.getColumnType()) || "int".equals(column.getColumnType())) {
                setNumberDefaultValue(sqlBuilder, defaultValue);
            } else if ("date".equals(column.getColumnType()) || "datetime".equals(column.getColumnType())) {
                setDateDefaultValue(sqlBuilder, defaultValue, column.getFormat(), true);
            } else {
                setOtherDefaultValue(sqlBuilder, defaultValue);
            }
        }
        // Only "Y", in any case, makes the column nullable; null or any other value yields NOT
        // NULL.
        if ("Y".equalsIgnoreCase(column.getIsNull())) {
            sqlBuilder.append(" NULL ");
        } else {
            sqlBuilder.append(" NOT NULL ");
        }
    }

    protected void handlerException(Column column, StringBuilder sqlBuilder) {
        if ("N".equalsIgnoreCase(column.getIsNull()) && !"blob".equals(column.getColumnType()) && !"clob".equals(column.getColumnType())) {
            throw new BaseException(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getCode(), String.format(StateEnum.ERROR_SQL_FIELD_NOT_DEFAULT.getText()));
        }
    }

    protected void setNumberDefaultValue(StringBuilder sqlBuilder, final String defaultValue) {
        // Parsed only to validate: non-numeric text throws NumberFormatException before it reaches
        // the unquoted DEFAULT clause.
        new BigDecimal(defaultValue.trim());
        sqlBuilder.append(" DEFAULT ");
        sqlBuilder.append(defaultValue);
    }

    protected void setDateDefaultValue(StringBuilder sqlBuilder, final String defaultValue, final String format, boolean addTag) {
        sqlBuilder.append(" DEFAULT ");
        // With addTag false the value is appended raw, without quotes or quoteLiteral, so it must
        // already be valid SQL.
        if (addTag)
            sqlBuilder.append("'");
        sqlBuilder.append(addTag ? DbUtil.quoteLiteral(defaultValue) : defaultValue);
        if (addTag)
            sqlBuilder.append("'");
    }

    protected void setOtherDefaultValue(StringBuilder sqlBuilder, final String defaultValue) {
        sqlBuilder.append(" DEFAULT ");
        sqlBuilder.append("'");
        sqlBuilder.append(DbUtil.quoteLiteral(defaultValue));
        sqlBuilder.append("' ");
    }

    protected void createIndex(Column column) throws SQLException {
    	Index idx = createIndexObject(column);

        indexOperator.createIndex(idx);
    }

    protected Index createIndexObject(Column column) {
    	Index idx = new DefaultIndex();
    	idx.setTableName(column.getTableName());
    	idx.setIndexComment(column.getComment()+"-索引");
    	idx.setIndexName(createIndexName(column));

    	List<String> colList = new ArrayList<String>();
    	colList.add(column.getName());

		idx.setColumnList(colList);

        return idx;
    }

    protected String createIndexName(Column column) {
        // Column "name" on table "t_user" gives "idx_t_user_name"; dropIndex rebuilds this same
        // name, so both must stay in step.
        return "idx_" + column.getTableName() + "_" + column.getName();
    }

	protected void dropIndex(Column column) throws SQLException {
		indexOperator.dropIndex(column.getTableName(), createIndexName(column));
	}

    /**
     * 查询单个对象
     *
     * @param sql
     * @param requiredType
     * @param <T>
     * @return
     */
    protected <T> T queryForObject(String sql, Class<T> requiredType) {
        // The query is rewritten for the current tenant's schema before it runs.
        sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
        return jdbcTemplate.queryForObject(sql, requiredType);
    }

    /**
     * 查询
     *
     * @param sql
     * @return
     */
    protected SqlRowSet queryForRowSet(String sql){
        sql = TenantUtil.TenantSchemaDmlUtil.getSchemaDmlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
        return jdbcTemplate.queryForRowSet(sql);
    }

    /**
     * 执行
     *
     * @param sqls
     */
    protected void batchUpdate(List<String> sqls) {
    	this.batchUpdate(sqls.toArray(new String[sqls.size()]));
    }

	protected void batchUpdate(String[] sqls) {
		// 解决语句中带有;（字符串常量中的;不拆分）
		String[] sqlsAll = new String[0];
		for(String sql:sqls){
			// Splits on a semicolon only when an even number of single quotes follows it, i.e.
			// outside string literals: "UPDATE t SET c='a;b'; DELETE FROM t" yields two
			// statements. Trailing empty pieces are dropped by split.
			sqlsAll = ArrayUtils.addAll(sqlsAll,sql.split(";(?=(?:[^']*'[^']*')*[^']*$)"));
		}
		sqls = sqlsAll;

		// Number of statements per batch, configurable; defaults to 1000.
		int batchSize = AppUtil.getProperty("business.table.batch.update.size", Integer.class, 1000);
		//如果脚本数量大于 batchSize，则分批执行
		if(sqls.length > batchSize){
			// Each page runs as its own batchUpdate, so if a later page fails the earlier ones
			// have already been sent.
			List<String[]> allSqlPageDatas = PageUtils.getAllPageDatas(batchSize, sqls);
			for (String[] sqlPageData : allSqlPageDatas) {
				// Rewrites the page in place for the current tenant's schema before it is
				// executed.
				transferSchemaDdlSql(sqlPageData);
				// A blank alias means the default data source; otherwise the tenant's own
				// JdbcTemplate runs the batch.
				String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
				if(StringUtil.isBlank(dsAlias)){
		        	this.jdbcTemplate.batchUpdate(sqlPageData);
		        }else{
		        	JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
					JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
					jdbcTemplate.batchUpdate(sqlPageData);
				}
			}
		}else {
			transferSchemaDdlSql(sqls);
			String dsAlias = TenantUtil.TenantSchemaUtil.getRealDsAlias(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId());
			if(StringUtil.isBlank(dsAlias)){
	        	this.jdbcTemplate.batchUpdate(sqls);
	        }else{
	        	JdbcTemplateProvider jdbcTemplateProvider = AppUtil.getBean(JdbcTemplateProvider.class);
				JdbcTemplate jdbcTemplate = jdbcTemplateProvider.getJdbcTemplate(dsAlias);
				jdbcTemplate.batchUpdate(sqls);
			}
		}
    }

    /**
     * 转换为支持多租户的ddl sql
     * @param sqls
     */
    private void transferSchemaDdlSql(String[] sqls) {
        // Replaces each element of the caller's array instead of returning a copy.
        int len = sqls.length;
        for (int i = 0; i < len; i++) {
            String sql = sqls[i];
            sql = TenantUtil.TenantSchemaDdlUtil.getSchemaDdlSqlByTenantId(TenantContext.getCurrentTenantId(), TenantUtil.getProviderId(), sql);
            sqls[i] = sql;
        }
    }

}
