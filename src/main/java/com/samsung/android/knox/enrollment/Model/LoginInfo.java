package com.samsung.android.knox.enrollment.Model;

/**
 * Immutable once built; any URL or token not passed to setValues stays null.
 */
public class LoginInfo {

	public final String id;
	public final String refreshToken;
	public final String accessToken;
	public final String kagServerUrl;
	public final String kmeServerUrl;
	public final String kcServerUrl;
	public final String kgServerUrl;

	private LoginInfo(LoginInfoBuilder builder) {
		this.id = builder.id;
		this.refreshToken = builder.refreshToken;
		this.accessToken = builder.accessToken;
		this.kagServerUrl = builder.kagServerUrl;
		this.kmeServerUrl = builder.kmeServerUrl;
		this.kcServerUrl = builder.kcServerUrl;
		this.kgServerUrl = builder.kgServerUrl;
	}

	/**
	 * id is fixed at construction; setValues replaces all six other fields together, so a second
	 * call overwrites every earlier value.
	 */
	public static class LoginInfoBuilder {

		private String id;
		private String refreshToken = null;
		private String accessToken = null;
		private String kagServerUrl = null;
		private String kmeServerUrl;
		private String kcServerUrl;
		private String kgServerUrl;

		public LoginInfoBuilder(String id) {
			this.id = id;
		}

		public LoginInfoBuilder setValues(String refreshToken, String accessToken, String kagServerUrl, String kmeServerUrl, String kcServerUrl, String kgServerUrl) {
			this.refreshToken = refreshToken;
			this.accessToken = accessToken;
			this.kagServerUrl = kagServerUrl;
			this.kmeServerUrl = kmeServerUrl;
			this.kcServerUrl = kcServerUrl;
			this.kgServerUrl = kgServerUrl;
			return this;
		}

		public LoginInfo build() {
			return new LoginInfo(this);
		}
	}
}
