package com.samsung.android.knox.enrollment.Model;

/**
 * Immutable once built; any value not passed to setValues stays null.
 */
public class LoginInfo {

	public final String profileId;
	public final String modelNumber;
	public final String countryCode;
	public final String wifiConfig;
	public final String email;
	public final String serviceType;
	public final String deviceProductType;

	private LoginInfo(LoginInfoBuilder builder) {
		this.profileId = builder.profileId;
		this.modelNumber = builder.modelNumber;
		this.countryCode = builder.countryCode;
		this.wifiConfig = builder.wifiConfig;
		this.email = builder.email;
		this.serviceType = builder.serviceType;
		this.deviceProductType = builder.deviceProductType;
	}

	/**
	 * profileId is fixed at construction; setValues replaces all six other fields together, so a
	 * second call overwrites every earlier value.
	 */
	public static class LoginInfoBuilder {

		private String profileId;
		private String modelNumber = null;
		private String countryCode = null;
		private String wifiConfig = null;
		private String email;
		private String serviceType;
		private String deviceProductType;

		public LoginInfoBuilder(String profileId) {
			this.profileId = profileId;
		}

		public LoginInfoBuilder setValues(String modelNumber, String countryCode, String wifiConfig, String email, String serviceType, String deviceProductType) {
			this.modelNumber = modelNumber;
			this.countryCode = countryCode;
			this.wifiConfig = wifiConfig;
			this.email = email;
			this.serviceType = serviceType;
			this.deviceProductType = deviceProductType;
			return this;
		}

		public LoginInfo build() {
			return new LoginInfo(this);
		}
	}
}
