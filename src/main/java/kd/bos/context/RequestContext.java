package kd.bos.context;

public class RequestContext {
	/**
	 * Each thread starts with an empty context, so get never returns null, but the ids are null
	 * until set.
	 */
	private static final ThreadLocal<RequestContext> current = ThreadLocal.withInitial(RequestContext::new);
	private String tenantId;
	private String accountId;

	public static RequestContext get() {
		return current.get();
	}

	/** Set by the program that calls the reader, for the calling thread. */
	public void set(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}
}
