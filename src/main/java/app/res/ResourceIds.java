package app.res;

public final class ResourceIds {
	/** Android resource id. */
	public static final int resourceId;

	static {
		// Assigned in a static block, so it is not a compile-time constant.
		resourceId = 2131165303;
	}
}
