package com.torvetec.ad.dm.common.config;

public final class ApiUrls {
	private ApiUrls() {
	}

	/** 广告列表, 与 init 同一主机 */
	public static String getAdUrl() {
		return "http://api.adserver.example/ads";
	}
}
