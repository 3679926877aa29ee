/*
 * Joins the strings in data in array order with no separator and returns HMAC_SHA1.genHMAC of that
 * text, keyed by appSecret.
 */
package cn.solletor.homemob.homecontrol.http;

public class SHA1SignCalculator {
	public static String calculate(String[] data, String appSecret) {
		StringBuilder tempParams = new StringBuilder();
		for(String item : data){
			tempParams.append(item);
		}

		return HMAC_SHA1.genHMAC(tempParams.toString(), appSecret);
	}
}
