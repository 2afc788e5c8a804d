/*
 * Attaches one exception to another as suppressed through reflection, so it runs where
 * Throwable.addSuppressed may be absent. The Method is looked up once, when the nested cache class
 * loads; if no addSuppressed(Throwable) is found, the call does nothing.
 */
package app.util;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class SuppressionBase {
	public void addSuppressed(Throwable cause, Throwable exception) {
		try {
			Method addSuppressedMethod = MethodCache.addSuppressedMethod;
			if (addSuppressedMethod != null) {
				addSuppressedMethod.invoke(cause, exception);
			}
		} catch (Throwable thrown) {
			// Method.invoke declares checked exceptions; they are passed on unchanged
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * The generic cast lets a checked exception leave a method that declares none; the return type
	 * lets callers write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private static final class MethodCache {

        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

		public static final MethodCache INSTANCE = new MethodCache();
		
		static {
            Method[] throwableMethods = Throwable.class.getMethods();
            Method add = null;
			int length = throwableMethods.length;
			int index = 0;
			// Linear scan: the first public addSuppressed whose only parameter is Throwable wins,
			// otherwise add stays null.
			while (true) {
				if (index >= length) {
                    add = null;
					break;
				}

                Method method = throwableMethods[index];

                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();

                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        add = method;
                        break;
                    }
                }

				index++;
			}
			addSuppressedMethod = add;

            Method get = null;
			// Matched by name alone, with no parameter check.
			for (Method method : throwableMethods) {
				if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
					get = method;
					break;
				}
			}
			getSuppressedMethod = get;
		}
		
		private MethodCache() {
		}
	}
}
