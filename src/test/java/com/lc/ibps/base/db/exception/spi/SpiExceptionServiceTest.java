/*
 * Turns MyBatis exceptions into a state code and message through the exception analysers loaded by
 * SPI. Each test provokes a real exception from the application's own MyBatis setup and picks the
 * analyser registered for that exception's exact class name. It then checks that the typed and
 * Throwable overloads of doAnalysisWithState and doAnalysis agree. A hand-built exception of the
 * same class, with another cause or message, shows the fallback code.
 */
package com.lc.ibps.base.db.exception.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.SpiServiceUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.exceptions.TooManyResultsException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.MyBatisSystemException;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.util.Pair;

/**
 * spi 异常解析，异常取自程序自己的 MyBatis 会话。
 */
@SpringBootTest
class SpiExceptionServiceTest {

	@Autowired
	private SqlSessionTemplate sqlSessionTemplate;
	@Autowired
	private SqlSessionFactory sqlSessionFactory;

	/** 按异常类名找到的解析服务 */
	private static AbstractSpiExceptionService service(Throwable e) {
		Map<String, AbstractSpiExceptionService> services = new HashMap<>();
		// Keyed by getClassName(); two services reporting the same name would leave only the later
		// one in the map.
		SpiServiceUtil.loadAll(AbstractSpiExceptionService.class).forEach(s -> services.put(s.getClassName(), s));
		// Exactly two distinct names must be registered, so registering another analyser makes
		// both tests fail here.
		assertEquals(2, services.size());
		// Lookup is by the exact runtime class name, so a subclass of a handled exception gets
		// null.
		return services.get(e.getClass().getName());
	}

	@Test
	void missingStatement() {
		MyBatisSystemException e = assertThrows(MyBatisSystemException.class, () -> sqlSessionTemplate.selectOne("spi.exception.missing"));
		AbstractSpiExceptionService service = service(e);
		Pair<Integer, String> state = service.doAnalysisWithState(e);
		assertEquals(StateEnum.EXCEPTION_SPI_EXCEPTION_LACK_STATEMENT.getCode(), state.getFirst());
		assertEquals("未找到映射语句'spi.exception.missing'", state.getSecond());
		// The Throwable cast selects the other overload, which must return the same pair.
		assertEquals(state, service.doAnalysisWithState((Throwable) e));
		assertEquals(state.getSecond(), service.doAnalysis(e));
		assertEquals(state.getSecond(), service.doAnalysis((Throwable) e));

		// A cause other than a missing statement falls back to the generic MyBatis code with the
		// exception's own message.
		MyBatisSystemException other = new MyBatisSystemException(new IllegalStateException("other cause"));
		assertEquals(Pair.of(StateEnum.EXCEPTION_SPI_MYBATIS.getCode(), other.getMessage()), service.doAnalysisWithState(other));
		assertEquals(other.getMessage(), service.doAnalysis(other));
	}

	@Test
	void tooManyResults() {
		TooManyResultsException e;
		// A plain session from the factory rather than the template, so the
		// TooManyResultsException is caught as MyBatis throws it; try-with-resources closes the
		// session.
		try (SqlSession session = sqlSessionFactory.openSession()) {
			e = assertThrows(TooManyResultsException.class, () -> session.selectOne("spi.exception.twoRows"));
		}
		AbstractSpiExceptionService service = service(e);
		Pair<Integer, String> state = service.doAnalysisWithState(e);
		assertEquals(Pair.of(StateEnum.EXCEPTION_SPI_DATA_QUERY_RESULTS_NOT_UNIQUE_ONLY_ONE_RESULTS.getCode(), "查询结果不唯一，只能有一条结果"), state);
		assertEquals(state, service.doAnalysisWithState((Throwable) e));
		assertEquals(state.getSecond(), service.doAnalysis(e));
		assertEquals(state.getSecond(), service.doAnalysis((Throwable) e));

		TooManyResultsException other = new TooManyResultsException("other cause");
		assertEquals(Pair.of(StateEnum.EXCEPTION_SPI_TOOMANYRESULTSEXCEPTION.getCode(), "other cause"), service.doAnalysisWithState(other));
		assertEquals("other cause", service.doAnalysis((Throwable) other));
	}
}
