/*
 * Attaches one exception to another as suppressed: when the cached Android SDK level is 19 or
 * higher it calls Throwable.addSuppressed directly, otherwise it takes the reflective path of the
 * base class. The level is read once, when the nested holder class first loads.
 */
package app.compat;

import app.util.SuppressionBase;

import java.lang.reflect.Field;

public abstract class SuppressionCompat extends SuppressionBase {
	private final boolean isSdkAtLeast(int sdk) {
		Integer sdkVersion = SdkVersionCache.sdkVersion;
		// A null level counts as new enough, so code running where Build.VERSION cannot be read
		// takes the direct call.
		return sdkVersion == null || sdkVersion >= sdk;
	}
	
	@Override
	public void addSuppressed(Throwable cause, Throwable exception) {
		if (isSdkAtLeast(19)) {
			cause.addSuppressed(exception);
		} else {
			super.addSuppressed(cause, exception);
		}
	}

	private static final class SdkVersionCache {

        public static final Integer sdkVersion;

		public static final SdkVersionCache INSTANCE = new SdkVersionCache();
		
		// Reads Build.VERSION.SDK_INT reflectively; null when it is missing or not positive
		static {
			Integer version = null;
			try {
                Class<?> versionClass = Class.forName("android.os.Build$VERSION");
                Field declaredField = versionClass.getField("SDK_INT");
                Object fieldValue = declaredField.get(null);
				version = (fieldValue instanceof Integer) ? (Integer) fieldValue : null;
            } catch (Throwable ignored) {
				version = null;
            }
			// Example: an SDK_INT of 0 gives ver 0, so sdkVersion becomes null, the same as a
			// missing field.
			int ver = version == null ? 0 : version;
			sdkVersion = (ver > 0) ? version : null;
		}

		private SdkVersionCache() {
		}
	}
}
