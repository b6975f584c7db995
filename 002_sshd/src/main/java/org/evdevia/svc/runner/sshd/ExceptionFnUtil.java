package org.evdevia.svc.runner.sshd;

import java.util.function.Function;

/**
 * Lets functions that throw checked exceptions pass through streams; the exception is rethrown
 * unchanged to the caller of the stream.
 */
public final class ExceptionFnUtil {

	@FunctionalInterface
	public interface ThrowingFunction<T, R> {
		R apply(T t) throws Exception;
	}

	private ExceptionFnUtil() {
	}

	public static <T, R> Function<T, R> sneakyFn(ThrowingFunction<T, R> fn) {
		return t -> {
			try {
				return fn.apply(t);
			} catch (Exception e) {
				throw ExceptionFnUtil.<RuntimeException>sneakyThrow(e);
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E sneakyThrow(Exception e) throws E {
		throw (E) e;
	}
}
