/*
 * Wraps a game platform's HTTP endpoints for accounts, product catalogues and Google Play orders.
 * Each request method validates its arguments, builds a form-style body, posts it through
 * NetUtils.request, and turns the JSON reply into an int status plus entries in a caller-supplied
 * map. Account calls and checkQualification use host/port, while product and payment calls use
 * productHost/productPort. setServers and setAppCredentials should run before any request, because
 * the fields start as empty strings and port 0. Results use 100103 for rejected input, 100100 for
 * a null or empty reply, 100101 when parsing throws, 500200 when the server code is nonzero, and 0
 * on success.
 */
package com.ralnelia.lohsy.ljsomsh.api;

import com.ralnelia.lohsy.ljsomsh.GooglePlayOrder;
import com.ralnelia.lohsy.ljsomsh.NetUtils;
import com.ralnelia.lohsy.ljsomsh.PTConstants;
import com.ralnelia.lohsy.ljsomsh.PTGoods;
import com.ralnelia.lohsy.ljsomsh.PTLog;
import com.ralnelia.lohsy.ljsomsh.PTUser;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep the endpoint and credential fields that every request reads at call time, so a
 * later setServers or setAppCredentials call changes where and how subsequent requests are sent.
 */
public class GameServerClient implements PTConstants {
	/**
	 * Passport and config endpoints are reached through host and port; product, order and callback
	 * endpoints use productHost and productPort.
	 */
	private String host = "";
	private String productHost = "";
	private int port;
	private int productPort;
	/**
	 * appId is sent with every request, under the names appid, appId, app or app_name depending on
	 * the endpoint.
	 */
	private String appId = "";
	private String appKey = "";
	
	public GameServerClient() {
	}
	
	public void setAppCredentials(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}
	
	public void setServers(String host, int port, String productHost, int productPort) {
		this.host = host;
		this.port = port;
		this.productHost = productHost;
		this.productPort = productPort;
	}
	
	public String getAppId() {
		return appId;
	}
	public String getAppKey() {
		return appKey;
	}

	/**
	 * Registers a new account; on success the map receives user.id, user.name and user.token taken
	 * from the reply's data object.
	 */
	public int register(Map<String, Object> map, String accountNum, String password, String email, String device){
		// 格式检查
		if (null == map || !NetUtils.isAccountValid(accountNum)
				|| !NetUtils.isPasswordValid(password)
				|| !NetUtils.isEmailValid(email)) {
			// Returned before any network call when the map is null or NetUtils rejects the
			// account, password or email format.
			return 100103;
		}

		String path = "/platform/passport/register";
		// appKey travels as the sign parameter here, while bindAccount sends it as app_key with an
		// empty sign.
		String content = NetUtils.request("POST", false, this.host, this.port,
				path, "", "account=" + accountNum + "&password=" + password + "&email=" + email + "&appid="+ this.appId +"&device=" + device + "&sign=" + this.appKey);

		if (null == content || content.isEmpty())
			return 100100; // netError

		try {
			JSONObject jo = new JSONObject(content);
			// org.json getInt and getString throw when a key is absent, so a reply without ret or
			// error ends in 100101 even when ret would have been 0.
			final int ret = jo.getInt("ret");
			final String msg = jo.getString("error");

			// The server's own code and message go into the map, and 500200 tells the caller to
			// read them instead of treating the result as a local error.
			if (ret != 0) {
				map.put("code", ret);
				map.put("message", msg);
				return 500200;
			}

			JSONObject accountInfo = jo.getJSONObject("data");
			String uid = accountInfo.getString("uid");
			String account = accountInfo.getString("account");
			String token = accountInfo.getString("token");
			
			map.put("user.id", uid);
			map.put("user.name", account);
			map.put("user.token", token);

			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}
	}

	/**
	 * Links credentials to an existing uid; the uid format is checked too, so the call fails with
	 * 100103 before any request is sent.
	 */
	public int bindAccount(Map<String, Object> map, String userid, String accountNum, String password, String email, String device){
		// 格式检查
		if (null == map || !NetUtils.isUidValid(userid) || !NetUtils.isAccountValid(accountNum)
				|| !NetUtils.isPasswordValid(password)
				|| !NetUtils.isEmailValid(email)) {
			return 100103;
		}

		String path = "/platform/passport/bind";
		String content = NetUtils.request("POST", false, this.host, this.port, path, "", "app_name=" + this.appId + "&app_key=" + this.appKey + "&uid=" + userid + "&user=" + accountNum + "&password=" + password + "&email=" + email + "&device=" + device + "&sign="  );

		if (null == content || content.isEmpty())
			return 100100; // netError

		try {
			JSONObject jo = new JSONObject(content);
			final int ret = jo.getInt("ret");
			final String msg = jo.getString("error");

			if (ret != 0) {
				map.put("code", ret);
				map.put("message", msg);
				return 500200;
			}

			// This reply names the account field name rather than account, and all five fields
			// must be present or the method returns 100101 after nothing has been put in the map.
			JSONObject accountInfo = jo.getJSONObject("data");
			String uid = accountInfo.getString("uid");
			String account = accountInfo.getString("name");
			String token = accountInfo.getString("token");
			String facebook = accountInfo.getString("facebook");
			String google = accountInfo.getString("google");
			
			map.put("user.id", uid);
			map.put("user.name", account);
			map.put("user.token", token);
			map.put("user.facebook", facebook);
			map.put("user.google", google);

			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}
	}
	
	/**
	 * Unlike register, login sends no email, so only the account and password formats are checked.
	 */
	public int login(Map<String, Object> map, String accountNum, String password, String device){
		if (null == map || !NetUtils.isAccountValid(accountNum) || !NetUtils.isPasswordValid(password))
			return 100103;

		String path = "/platform/passport/login";
		String content = NetUtils.request("POST", false, this.host, this.port,
				path, "", "account=" + accountNum + "&password=" + password + "&appid="+ this.appId +"&device=" + device );

		if (null == content || content.isEmpty())
			return 100100; // netError

		try {
			JSONObject jo = new JSONObject(content);
			final int ret = jo.getInt("ret");
			final String msg = jo.getString("error");

			if (ret != 0) {
				map.put("code", ret);
				map.put("message", msg);
				return 500200;
			}

			JSONObject accountInfo = jo.getJSONObject("data");
			String uid = accountInfo.getString("uid");
			String account = accountInfo.getString("account");
			String token = accountInfo.getString("token");

			// ret is always 0 at this point, so the log records the message together with the new
			// uid and account.
			PTLog.info("login success - %d|%s|%s,%s", ret, msg, uid, account);
			
			map.put("user.id", uid);
			map.put("user.name", account);
			map.put("user.token", token);
			
			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}
	}
	
	/**
	 * Visitor login needs only a non-empty device serial; the os parameter is fixed to android.
	 */
	public int visitorLogin(Map<String, Object> map, String device) {
		if (null == map || null == device || device.isEmpty()) {
			return 100103;
		}
		
		String path = "/platform/passport/visitor";
		String content = NetUtils.request("POST", false, this.host, this.port, path, "", "devicesn=" + device + "&appid="+ this.appId + "&os=android");
		if (null == content || content.isEmpty())
			return 100100; // netError

		try {
			JSONObject jo = new JSONObject(content);
			final int ret = jo.getInt("ret");
			final String msg = jo.getString("error");

			if (ret != 0) {
				map.put("code", ret);
				map.put("message", msg);
				return 500200;
			}

			// The bound account is read from the top-level reply, not from data, and the key must
			// exist. A reply with "account":"" passes and simply adds no arg.user.bindaccount
			// entry.
			String bindAccount = jo.getString("account");
			JSONObject accountInfo = jo.getJSONObject("data");
			String uid = accountInfo.getString("uid");
			String account = accountInfo.getString("account");
			String token = accountInfo.getString("token");
			
			map.put("user.id", uid);
			map.put("user.name", account);
			map.put("user.token", token);
			if (bindAccount != null && bindAccount.length() > 0) {
				map.put("arg.user.bindaccount", bindAccount);
			}
			
			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}
	}

	/**
	 * The email is sent as thirdlibid and the token as accesstoken; device must be non-empty for
	 * the call to proceed.
	 */
	public int facebookLogin(Map<String, Object> map, String device, String email, String token) {
		if (null == map || null == device || device.isEmpty() || null == email || email.isEmpty() || null == token || token.isEmpty()) {
			return 100103;
		}
		
		String path = "/platform/passport/thirdlogin";
		String content = NetUtils.request("POST", false, this.host, this.port, path, "", "&appid="+ this.appId +"&type=facebook&thirdlibid=" + email + "&accesstoken=" + token);
		if (null == content || content.isEmpty())
			return 100100; // netError

		try {
			JSONObject jo = new JSONObject(content);
			final int ret = jo.getInt("ret");
			final String msg = jo.getString("error");

			if (ret != 0) {
				map.put("code", ret);
				map.put("message", msg);
				return 500200;
			}

			JSONObject accountInfo = jo.getJSONObject("data");
			String uid = accountInfo.getString("uid");
			String account = accountInfo.getString("account");
			// tk keeps the returned token apart from the token parameter that was sent.
			String tk = accountInfo.getString("token");

			map.put("user.id", uid);
			map.put("user.name", account);
			map.put("user.token", tk);

			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}	
	}
	
	/**
	 * Uses the same thirdlogin endpoint as facebookLogin with type google, and sends only the
	 * email as thirdlibid, with no access token.
	 */
	public int googleLogin(Map<String, Object> map, String email){
		if(null == map || null == email || email.isEmpty()){
			return 100103;
		}
		
		String path = "/platform/passport/thirdlogin";
		String content = NetUtils.request("POST", false, this.host, this.port, path, "", "&appid="+ this.appId +"&type=google&thirdlibid=" + email);
		if(null == content || content.isEmpty())
			return 100100;
		
		try{
			JSONObject jo = new JSONObject(content);
			final int ret = jo.getInt("ret");
			final String msg = jo.getString("error");

			if (ret != 0) {
				map.put("code", ret);
				map.put("message", msg);
				return 500200;
			}

			JSONObject accountInfo = jo.getJSONObject("data");
			String uid = accountInfo.getString("uid");
			String account = accountInfo.getString("account");
			String tk = accountInfo.getString("token");

			map.put("user.id", uid);
			map.put("user.name", account);
			map.put("user.token", tk);

			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}	
	}

	/**
	 * Renews a session with a stored token; the account string is rebuilt from the user's type, so
	 * it must match the form under which the server created that account.
	 */
	public int loginByToken(Map<String, Object> map, PTUser user) {
		if (null == map || null == user)
			return 100103;

		String path = "/platform/passport/login";
		StringBuilder builder = new StringBuilder();
		builder.append("account=");

		// Guest is tested first, so a user that is both guest and quick takes this branch. For
		// example, device abc gives account=abc@yk; a quick Facebook user gives abc@<facebookId>,
		// and a quick user without Facebook gives <googleId>@google.
		if (user.isGuestAccount()) {
			builder.append(user.getDevice());
			builder.append("@yk");
		} else if (user.isQuickAccount()) {
			if (user.isFacebookBound()) {
				builder.append(user.getDevice());
				builder.append('@');
				builder.append(user.getFacebookID());
			} else {
				builder.append(user.getGoogleID());
				builder.append("@google");
			}
		} else {
			builder.append(user.getName());
		}

		builder.append("&token=");
		builder.append(user.getToken());
		builder.append("&appid=");
		builder.append(this.appId);

		String content = NetUtils.request("POST", false, this.host, this.port,
				path, "", builder.toString());

		if (null == content || content.isEmpty())
			return 100100; // netError

		try {
			JSONObject jo = new JSONObject(content);
			final int ret = jo.getInt("ret");
			final String msg = jo.getString("error");

			if (ret != 0) {
				map.put("code", ret);
				map.put("message", msg);
				return 500200;
			}

			JSONObject accountInfo = jo.getJSONObject("data");
			String uid = accountInfo.getString("uid");
			String account = accountInfo.getString("account");
			String token = accountInfo.getString("token");
			
			map.put("user.id", uid);
			map.put("user.name", account);
			map.put("user.token", token);
			
			// Only guest-form accounts look up a bound account. The user.* entries are already in
			// the map, so if the top-level account key is missing the method returns 100101 with
			// those entries left in place.
			if (account.endsWith("@yk")) {
				String bindAccount = jo.getString("account");
				if (bindAccount != null && bindAccount.length() > 0) {
					map.put("arg.user.bindaccount", bindAccount);
				}			
			}
			
			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}
	}

	/**
	 * Fetches the product list for one pay gateway and locale from the product server; payGateway
	 * may be empty but not null.
	 */
	public int fetchProducts(Map<String, Object> map, String payGateway,
			String locale) {
		if (null == map || null == payGateway || null == locale
				|| locale.isEmpty())
			return 100103;

		String content = "app=" + this.appId + "&locale=" + locale + "&name="
				+ payGateway;

		PTLog.info("RP>%s", content);
		String path = "/mproduct/plist";
		String body = NetUtils.request("POST", false, this.productHost,
				this.productPort, path, "", content);

		if (null == body || body.isEmpty())
			return 100100; // netError

		try {
			JSONObject jo = new JSONObject(body);
			// This endpoint uses the short keys r and d for the status code and message instead of
			// ret and error.
			int rs = jo.getInt("r");
			String msg = jo.getString("d");

			if (0 != rs) {
				map.put("code", rs);
				map.put("message", msg);
				PTLog.info("RP failed - %d|%s", rs, msg);
				return 500200;
			}

			// org.json getJSONArray throws rather than returning null, so a missing products array
			// leads to 100101 and not to a success without products.
			JSONArray products = jo.getJSONArray("products");

			if (null != products) {
				int total = products.length();
				PTGoods[] goods = new PTGoods[total];
				for (int i = 0; i < total; ++i) {
					JSONObject p = products.getJSONObject(i);
					String pid = p.getString("id");
					String name = p.getString("name");
					String channel = p.getString("channel");
					String lang = p.getString("locale");
					String title = p.getString("title");
					String desc = p.getString("desc");
					String price = p.getString("price");
					String curCode = p.getString("curCode");
					String curSym = p.getString("curSym");
					// priceAM is read as a long and passed as the priceMillion argument of
					// PTGoods; a non-numeric value throws and gives 100101.
					long priceMillion = p.getLong("priceAM");
					goods[i] = new PTGoods(name, channel, lang, title, desc,
							price, curCode, curSym, priceMillion, pid);
				}

				// products holds a PTGoods array in reply order; an empty JSON array yields a
				// zero-length array.
				map.put("products", goods);
			}

			PTLog.info("RP success - %d|%s|%s", rs, msg,
					(null == products ? "" : products.toString()));
			return 0;
		} catch (JSONException e) {
			return 100101; // data无法解析
		}
	}

	/**
	 * Fetches product configuration for several channels. plugin.getUser() must return non-null or
	 * the call stops with 100103; products may be null, which sends an empty names value.
	 */
	public int fetchProductConfig(Plugin plugin, Map<String, Object> map,
			String[] channels, String locale, String[] products, String utype) {
		if (null == map || null == channels || null == locale
				|| locale.isEmpty())
			return 100103;

		PTUser user = plugin.getUser();
		StringBuilder sb = new StringBuilder();

		if (null == user) {
			return 100103;
		}

		String path = "/platform/config/getproduct";
		sb.append("appId=");
		sb.append(this.appId);
		sb.append("&locale=");
		sb.append(locale);
		sb.append("&channel=");

		// Channels are joined with commas, so {"google","fb"} becomes channel=google,fb. An empty
		// array sends channel= with nothing after it.
		for (int i = 0, ilen = channels.length; i < ilen; ++i) {
			if (i > 0)
				sb.append(',');
			sb.append(channels[i]);
		}

		sb.append("&names=");

		if (null != products) {
			for (int i = 0, ilen = products.length; i < ilen; ++i) {
				if (i > 0)
					sb.append(',');
				sb.append(products[i]);
			}
		}

		String body = NetUtils.request("POST", false, this.productHost, this.productPort,
				path, "", sb.toString());

		if (null == body || body.isEmpty())
			return 100100;

		try {
			JSONObject jo = new JSONObject(body);
			int ret = jo.getInt("ret");
			String msg = jo.getString("error");

			if (0 != ret) {
				map.put("code", ret);
				map.put("message", msg);
				PTLog.info("RP failed - %d|%s", ret, msg);
				return 500200;
			}

			// modified is read before the products and is stored only alongside them, so both map
			// entries appear together or not at all.
			String modified = jo.getString("modified");
			JSONObject data = jo.getJSONObject("data");
			JSONArray productArray = data.getJSONArray("products");

			if (null != productArray) {
				int total = productArray.length();
				PTGoods[] pgoods = new PTGoods[total];
				for (int i = 0; i < total; ++i) {
					JSONObject product = productArray.getJSONObject(i);
					String productId = product.getString("productId");
					String name = product.getString("productName");
					String channel = product.getString("productChannelName");
					String lang = product.getString("localeCode");
					String title = product.getString("title");
					String desc = product.getString("description");
					String curCode = product.getString("currencyCode");
					String price = product.getString("price");
					String curSym = product.getString("currencySymbol");
					long priceMillion = product.getLong("priceMillion");

					pgoods[i] = new PTGoods(name, channel, lang, title, desc,
							price, curCode, curSym, priceMillion, productId);
				}

				map.put("modified", modified);
				map.put("products", pgoods);
			}

			PTLog.info("RP success - %d|%s|%s|%s", ret, msg, modified,
					(productArray == null ? "" : productArray.toString()));
			return 0;
		} catch (JSONException e) {
			return 100101;
		}
	}
	
	/**
	 * Asks the passport host whether a user qualifies. The userid comes from args, and a missing
	 * entry is appended by StringBuffer as the text null.
	 */
	public int checkQualification(Map<String, Object> map, Map<String, String> args) {
		if (null == map || null == args)
			return 100103;

		String userId = args.get("userid");
		
		String path = "/platform/config/checkUserQualification";
		StringBuffer sb = new StringBuffer();
		sb.append("appid=").append(this.appId);
		sb.append("&userid=");
		sb.append(userId);
		String body = NetUtils.request("POST", false, this.host, this.port, path, "", sb.toString());

		if (null == body || body.isEmpty())
			return 100100;

		try {
			JSONObject jo = new JSONObject(body);
			int ret = jo.getInt("ret");
			String msg = jo.getString("error");

			if (0 != ret) {
				map.put("code", ret);
				map.put("message", msg);
				PTLog.info("CO failed - %d|%s", ret, msg);
				return 500200;
			}

			// The server's isHaveQualification integer is stored under hasRecord, and code is set
			// to 0 so the caller can read success from the map as well.
			int hasQualification = jo.getInt("isHaveQualification");

			map.put("hasRecord", hasQualification);
			map.put("code", ret);
			PTLog.info("CO success - %d|%s", ret, msg);
			return 0;
		} catch (JSONException e) {
			return 100101;
		}
	}
	
	/**
	 * Creates a Google Play order using detail's own request body. On success, detail is updated
	 * in place with the order id and, when flagged, the test mode.
	 */
	public int createGooglePlayOrder(Map<String, Object> map, GooglePlayOrder detail) {
		if (null == map || null == detail)
			return 100103;

		String path = "/platform/pay/googlePlayCreateOrder";
		String body = NetUtils.request("POST", false, productHost, productPort, path, "", detail.toRequestBody());
		if (null == body || body.isEmpty())
			return 100100;
		
		try {
			JSONObject jo = new JSONObject(body);
			PTLog.error("JSONObject = " + jo.toString());
			int ret = jo.getInt("ret");
			// The message is not used, but getString still requires the error key, so its absence
			// gives 100101.
			jo.getString("error");
			
			if (0 != ret) {
				map.put("code", ret);
				// optString gives an empty string when orderId is missing, so this failure log
				// cannot throw; only code is put in the map here, not message.
				PTLog.info("CO failed - %d|%s", ret, jo.optString("orderId"));
				return 500200;
			}
			
			String orderId = jo.getString("orderId");
			int isTest = jo.getInt("isTest");
			
			detail.setOrderId(orderId);
			
			// Only the value 1 sets the test flag; any other value leaves detail's existing flag
			// unchanged.
			if (1 == isTest) {
				detail.setTest(true);
			}
			
			PTLog.info("CO success - %d|%s", ret, orderId);
			return 0;
		} catch (JSONException e) {
			PTLog.error("MyaError.MOERROR_DATA_ERROR");
			return 100101;
		}
	}
	
	/**
	 * Reports a completed Google Play payment. The same args map is both input and output, and
	 * both arg.channel and arg.order must be String values, otherwise the call returns 100103.
	 */
	public int notifyGooglePlayCallback(Map<String, Object> args) {
		if (null == args)
			return 100103;
		
		Object arg = args.get("arg.channel");
		if (null == arg || !(arg instanceof String))
			return 100103;
		
		String channel = (String) arg;
		arg = args.get("arg.order");
		if (null == arg || !(arg instanceof String))
			return 100103;
		
		String payOrder = (String) arg;
		
		StringBuilder sb = new StringBuilder();
		sb.append("appId=");
		sb.append(this.appId);
		sb.append("&channel=");
		sb.append(channel);
		sb.append("&orderId=");
		sb.append(payOrder);
		
		// Every other String entry is forwarded as name=value with the value passed through
		// NetUtils.encode, and non-String values are skipped. Parameter order follows the map's
		// iteration order, and channel and order, sent first, are not encoded.
		for (Map.Entry<String, Object> en : args.entrySet()) {
			String name = en.getKey();
			if ("arg.channel".equals(name) || "arg.order".equals(name))
				continue;
			
			Object val = en.getValue();
			if (val != null && val instanceof String) {
				String strVal = (String) val;
				sb.append('&');
				sb.append(name);
				sb.append('=');
				sb.append(NetUtils.encode(strVal));
			}
		}
		
		String path = "/platform/pay/googlePlayCallback";
		String body = NetUtils.request("POST", false, this.productHost, this.productPort, path, "", sb.toString());

		if (null == body || body.isEmpty())
			return 100100;
		
		try {
			JSONObject jo = new JSONObject(body);
			int ret = jo.getInt("ret");
			String msg = jo.getString("error");

			if (0 != ret) {
				// On failure code and message are written back into args, so a caller that reuses
				// this map for another callback will forward message, a String, as an extra
				// parameter.
				args.put("code", ret);
				args.put("message", msg);
				PTLog.info("CHO failed - %d|%s", ret, msg);
				return 500200;
			}

			// A missing orderId in an otherwise successful reply throws and turns the result into
			// 100101.
			String orderId = jo.getString("orderId");

			PTLog.info("CHO success - %d|%s|%s", ret, msg, orderId);
			return 0;
		} catch (JSONException e) {
			return 100101;
		}
	}
}
