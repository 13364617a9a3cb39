/*
 * Enumerates client features, each with a lowercase wire name and an enabled flag that starts true
 * and can be changed at runtime. Because enum constants are singletons, setEnabled affects every
 * caller, and toFeatureString joins the enabled names in declaration order.
 */
package com.ib.banking.lifecycle;

public enum Feature {
	Target(true) {
		@Override
		public String getName() {
			return "target";
		}
	},
	PrivateData(true) {
		@Override
		public String getName() {
			return "privatedata";
		}
	},
	Logger(true) {
		@Override
		public String getName() {
			return "logger";
		}
	},
	HardwarewInfo(true) {
		@Override
		public String getName() {
			return "hwinfo";
		}
	};
	
	private boolean enabled;
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	Feature(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	public abstract String getName();
	
	public static String toFeatureString() {
		StringBuffer sb = new StringBuffer();
		for (Feature feature : Feature.values()) {
			if (feature.isEnabled()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(feature.getName());
			}
		}
		// Example: with only Target and Logger enabled the result is "feat=target,logger"; with
		// none enabled it is an empty string with no prefix.
		return sb.length() > 0 ? "feat=" + sb.toString() : "";
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
