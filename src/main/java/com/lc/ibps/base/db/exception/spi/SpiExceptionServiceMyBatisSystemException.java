/*
 * Turns a MyBatisSystemException into a readable message, or into a pair of state code and
 * message. Each analysis method casts its argument and looks for the fixed text that reports a
 * missing mapped statement. If the text is found, the part after its last occurrence is taken as
 * the statement name and built into a localized message through I18nUtil. Otherwise the
 * exception's own message is passed through. The Exception and Throwable overloads run the same
 * steps, and only the withState pair also chooses a state code.
 */
package com.lc.ibps.base.db.exception.spi;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.I18nUtil;

import org.mybatis.spring.MyBatisSystemException;
import org.springframework.data.util.Pair;

/**
 * 
 * <pre>
 * 构建组：ibps-base-db
 * 描述：spi对外服务接口，该类主要是解析mybatis org.mybatis.spring.MyBatisSystemException异常信息。
 * </pre>
 */
public class SpiExceptionServiceMyBatisSystemException extends AbstractSpiExceptionService {


	/**
	 *异常类名称
	 */
	@Override
	public String getClassName() {
		// Returns the fully qualified name of MyBatisSystemException, the only type the casts
		// below accept.
		return MyBatisSystemException.class.getName();
	}

	/**
	 * 解析异常信息入口
	 */
	@Override
	public String doAnalysis(Exception exception) {
		StringBuilder message = new StringBuilder();
		// Precondition: the argument is a MyBatisSystemException with a non-null message, or the
		// cast or the contains check throws.
		MyBatisSystemException ex = (MyBatisSystemException)exception;
		String exceptionMessage = ex.getMessage();
		String desc = "Mapped Statements collection does not contain value for";
		if(exceptionMessage.contains(desc)){
			int index = exceptionMessage.lastIndexOf(desc);
			// Skips the phrase plus one more character, the space before the name, so a message
			// ending in 'value for user.get' yields 'user.get'. At least one character must follow
			// the phrase, or substring throws.
			String statementName = exceptionMessage.substring(index + desc.length()+1);
			// The statement name is appended after the localized text and closed with a single
			// quote.
			message.append(I18nUtil.getMessage("state."+StateEnum.EXCEPTION_SPI_EXCEPTION_LACK.getCode())).append(statementName).append("'");
		}else{
			message.append(exception.getMessage());
		}
		return message.toString();
	}
	
	/**
	 * 解析异常信息入口
	 */
	@Override
	public String doAnalysis(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		MyBatisSystemException ex = (MyBatisSystemException)throwable;
		String exceptionMessage = ex.getMessage();
		String desc = "Mapped Statements collection does not contain value for";
		if(exceptionMessage.contains(desc)){
			int index = exceptionMessage.lastIndexOf(desc);
			String statementName = exceptionMessage.substring(index + desc.length()+1);
			message.append(I18nUtil.getMessage("state."+StateEnum.EXCEPTION_SPI_EXCEPTION_LACK.getCode())).append(statementName).append("'");
		}else{
			message.append(throwable.getMessage());
		}
		return message.toString();
	}

	/**
	 * 返回 异常code 和 异常信息 如500 , 信息
	 */
	@Override
	public Pair<Integer, String> doAnalysisWithState(Exception exception) {
		StringBuilder message = new StringBuilder();
		MyBatisSystemException ex = (MyBatisSystemException)exception;
		String exceptionMessage = ex.getMessage();
		int state = 500;
		String desc = "Mapped Statements collection does not contain value for";
		if(exceptionMessage.contains(desc)){
			int index = exceptionMessage.lastIndexOf(desc);
			String statementName = exceptionMessage.substring(index + desc.length()+1);
			// Unlike doAnalysis, the name is passed as a lookup argument, so the localized text
			// decides where it appears.
			state = StateEnum.EXCEPTION_SPI_EXCEPTION_LACK_STATEMENT.getCode();
			message.append(I18nUtil.getMessage("state."+state,statementName));
		}else{
			message.append(exception.getMessage());
			state = StateEnum.EXCEPTION_SPI_MYBATIS.getCode();
		}
		return Pair.of(state, message.toString());
	}
	
	/**
	 * 返回 异常code 和 异常信息 如500 , 信息
	 */
	@Override
	public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		MyBatisSystemException ex = (MyBatisSystemException)throwable;
		String exceptionMessage = ex.getMessage();
		int state = 500;
		String desc = "Mapped Statements collection does not contain value for";
		if(exceptionMessage.contains(desc)){
			int index = exceptionMessage.lastIndexOf(desc);
			String statementName = exceptionMessage.substring(index + desc.length()+1);
			state = StateEnum.EXCEPTION_SPI_EXCEPTION_LACK_STATEMENT.getCode();
			message.append(I18nUtil.getMessage("state."+state,statementName));
		}else{
			message.append(throwable.getMessage());
			state = StateEnum.EXCEPTION_SPI_MYBATIS.getCode();
		}
		return Pair.of(state, message.toString());
	}

}
