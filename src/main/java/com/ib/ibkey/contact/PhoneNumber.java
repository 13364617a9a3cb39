/*
 * Holds a phone number, its locale and its type, set once in the constructor with no setters. The
 * nested enum pairs each local type with an AlvoVik.PhoneType and caches its localized name from
 * the platform accessor.
 */
package com.ib.ibkey.contact;

import com.ib.platform.PlatformRegistry;

public class PhoneNumber {
	private String number;

	private String locale;

	private PhoneType phoneType;

	public String getNumber() {
		return number;
	}

	public String getLocale() {
		return locale;
	}

	public PhoneType getPhoneType() {
		return phoneType;
	}

	public PhoneNumber(String number, String locale, PhoneType phoneType) {
		this.number = number;
		this.locale = locale;
		this.phoneType = phoneType;
	}

	@Override
	public String toString() {
		return "PhoneNumber{" +
				"number='" + number + '\'' +
				", locale='" + locale + '\'' +
				", phoneType=" + phoneType +
				'}';
	}

	public enum PhoneType {
		MOBILE(AlvoVik.PhoneType.MOBILE),
		WORK(AlvoVik.PhoneType.MOBILE_WORK),
		OTHER(AlvoVik.PhoneType.MOBILE_OTHER);

		private final String localizedName;
		private final AlvoVik.PhoneType apiType;

		public AlvoVik.PhoneType getApiType() {
			return apiType;
		}

		PhoneType(AlvoVik.PhoneType apiPhoneType) {
			// Runs when the enum class initializes, so PlatformRegistry must already supply an
			// accessor before PhoneType is first touched.
			localizedName = PlatformRegistry.getAccessor().getLocalizedName(apiPhoneType);
			apiType = apiPhoneType;
		}

		/**
		 * PhoneNumber.toString therefore shows the localized name, not the constant name.
		 */
		@Override
		public String toString() {
			return localizedName;
		}

		/**
		 * Linear search over the three constants, e.g. MOBILE_WORK gives WORK; any other value,
		 * null included, throws RuntimeException.
		 */
		public static PhoneType fromApiType(AlvoVik.PhoneType apiType) {
			for (PhoneType instance : values()) {
				if (instance.getApiType() == apiType) {
					return instance;
				}
			}

			throw new RuntimeException("Unsupported PhoneType: " + apiType);
		}
	}
}
