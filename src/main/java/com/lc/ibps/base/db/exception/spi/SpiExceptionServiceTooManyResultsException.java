/*
 * Turns a TooManyResultsException into a localized message, or into a pair of state code and
 * message. Each method casts its argument and checks whether the message starts with the fixed
 * selectOne text. When it does, the whole message is replaced by the localized not-unique text,
 * and the result count after the prefix is dropped. Otherwise the raw message is kept. The
 * Exception and Throwable overloads repeat the same logic.
 */
package com.lc.ibps.base.db.exception.spi;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.I18nUtil;

import org.apache.ibatis.exceptions.TooManyResultsException;
import org.springframework.data.util.Pair;

public class SpiExceptionServiceTooManyResultsException extends AbstractSpiExceptionService {

	@Override
	public String getClassName() {
		return TooManyResultsException.class.getName();
	}

	@Override
	public String doAnalysis(Exception exception) {
		StringBuilder message = new StringBuilder();
		// Precondition: the argument is a TooManyResultsException with a non-null message, or the
		// cast or startsWith throws.
		TooManyResultsException ex = (TooManyResultsException)exception;
		String exceptionMessage = ex.getMessage();
		String startDesc = "Expected one result (or null) to be returned by selectOne(), but found";
		// This uses startsWith rather than contains, so the fixed text must open the message
		// exactly; any other message goes to the raw branch.
		if(exceptionMessage.startsWith(startDesc)){
			message.append(I18nUtil.getMessage("state."+StateEnum.EXCEPTION_SPI_DATA_QUERY_RESULTS_NOT_UNIQUE_ONLY_ONE_RESULTS.getCode()));
		}else{
			message.append(exception.getMessage());
		}
		return message.toString();
	}
	
	@Override
	public String doAnalysis(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		TooManyResultsException ex = (TooManyResultsException)throwable;
		String exceptionMessage = ex.getMessage();
		String startDesc = "Expected one result (or null) to be returned by selectOne(), but found";
		if(exceptionMessage.startsWith(startDesc)){
			message.append(I18nUtil.getMessage("state."+StateEnum.EXCEPTION_SPI_DATA_QUERY_RESULTS_NOT_UNIQUE_ONLY_ONE_RESULTS.getCode()));
		}else{
			message.append(throwable.getMessage());
		}
		return message.toString();
	}

	@Override
	public Pair<Integer, String> doAnalysisWithState(Exception exception) {
		StringBuilder message = new StringBuilder();
		TooManyResultsException ex = (TooManyResultsException)exception;
		int code = 500;
		String exceptionMessage = ex.getMessage();
		String startDesc = "Expected one result (or null) to be returned by selectOne(), but found";
		if(exceptionMessage.startsWith(startDesc)){
			// The same code is both the returned state and the suffix of the message key
			// state.<code>.
			code = StateEnum.EXCEPTION_SPI_DATA_QUERY_RESULTS_NOT_UNIQUE_ONLY_ONE_RESULTS.getCode();
			message.append(I18nUtil.getMessage("state."+code));
		}else{
			message.append(exception.getMessage());
			// Messages without the prefix get the generic too-many-results state but keep their
			// raw text.
			code = StateEnum.EXCEPTION_SPI_TOOMANYRESULTSEXCEPTION.getCode();
		}
		return Pair.of(code, message.toString());
	}
	
	@Override
	public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		TooManyResultsException ex = (TooManyResultsException)throwable;
		int code = 500;
		String exceptionMessage = ex.getMessage();
		String startDesc = "Expected one result (or null) to be returned by selectOne(), but found";
		if(exceptionMessage.startsWith(startDesc)){
			code = StateEnum.EXCEPTION_SPI_DATA_QUERY_RESULTS_NOT_UNIQUE_ONLY_ONE_RESULTS.getCode();
			message.append(I18nUtil.getMessage("state."+code));
		}else{
			message.append(throwable.getMessage());
			code = StateEnum.EXCEPTION_SPI_TOOMANYRESULTSEXCEPTION.getCode();
		}
		return Pair.of(code, message.toString());
	}

}
