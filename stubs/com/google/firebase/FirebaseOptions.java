/*
 * Plain stand-in for Firebase's com.google.firebase.FirebaseOptions: the project settings the app
 * builds from its push configuration (the stand-in SDK, having no network, only holds them).
 */
package com.google.firebase;

public class FirebaseOptions {

	private String apiKey;
	private String applicationId;
	private String databaseUrl;
	private String gcmSenderId;
	private String projectId;
	private String storageBucket;

	public static class Builder {

		private final FirebaseOptions options = new FirebaseOptions();

		public Builder setApiKey(String apiKey) {
			options.apiKey = apiKey;
			return this;
		}

		public Builder setApplicationId(String applicationId) {
			options.applicationId = applicationId;
			return this;
		}

		public Builder setDatabaseUrl(String databaseUrl) {
			options.databaseUrl = databaseUrl;
			return this;
		}

		public Builder setGcmSenderId(String gcmSenderId) {
			options.gcmSenderId = gcmSenderId;
			return this;
		}

		public Builder setProjectId(String projectId) {
			options.projectId = projectId;
			return this;
		}

		public Builder setStorageBucket(String storageBucket) {
			options.storageBucket = storageBucket;
			return this;
		}

		public FirebaseOptions build() {
			return options;
		}
	}
}
