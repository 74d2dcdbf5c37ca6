/*
 * Tests of GameServerClient's sign-in, product, order and qualification calls against one
 * GameServer, which runs for the whole class on a free port. Each test gets a fresh client with
 * app credentials game1/key1 and an empty result map. A call returns 0 on success and puts its
 * results in the map under keys such as user.id, user.name and products. Since accounts and orders
 * persist across tests, each test uses its own account names and device ids so that tests do not
 * collide.
 */
package com.ralnelia.lohsy.ljsomsh.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnelia.lohsy.ljsomsh.GooglePlayOrder;
import com.ralnelia.lohsy.ljsomsh.NetUtils;
import com.ralnelia.lohsy.ljsomsh.PTGoods;
import com.ralnelia.lohsy.ljsomsh.PTUser;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameServerClientTest {
	/**
	 * Static and shared by every test, so whatever one test creates stays visible to the next.
	 */
	private static HttpServer server;
	private GameServerClient client;
	private Map<String, Object> map;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		client = clientOn(server.getAddress().getPort());
		map = new HashMap<>();
	}

	private static GameServerClient clientOn(int port) {
		GameServerClient c = new GameServerClient();
		c.setAppCredentials("game1", "key1");
		// Both host and port pairs point at the same GameServer.
		c.setServers("127.0.0.1", port, "127.0.0.1", port);
		return c;
	}

	/**
	 * Builds the user for loginByToken from the id, name and token that the last sign-in put into
	 * the map, plus the device and third-party ids passed in.
	 */
	private static PTUser user(Map<String, Object> map, String device, String facebook, String google) {
		return new PTUser((String) map.get("user.id"), (String) map.get("user.name"), (String) map.get("user.token"),
				device, facebook, google);
	}

	@Test
	public void register() {
		assertEquals(0, client.register(map, "reg_user", "secret1", "reg@game.com", "dev-r"));
		assertEquals("reg_user", map.get("user.name"));
	}

	@Test
	public void loginWithPassword() {
		// Registers into a throwaway map, so that map ends up holding only the login's result.
		client.register(new HashMap<>(), "login_user", "secret1", "login@game.com", "dev-l");
		assertEquals(0, client.login(map, "login_user", "secret1", "dev-l"));
		assertEquals("login_user", map.get("user.name"));
	}

	@Test
	public void visitorLogin() {
		assertEquals(0, client.visitorLogin(map, "dev-v"));
		// A guest's name is its device id followed by "@yk".
		assertEquals("dev-v@yk", map.get("user.name"));
	}

	@Test
	public void bindGuest() {
		client.visitorLogin(map, "dev-b");
		String uid = (String) map.get("user.id");
		Map<String, Object> bound = new HashMap<>();
		// The bound account is expected to keep the guest's uid rather than get a new one.
		assertEquals(0, client.bindAccount(bound, uid, "bound_user", "secret1", "bound@game.com", "dev-b"));
		assertEquals(uid, bound.get("user.id"));
		Map<String, Object> guest = new HashMap<>();
		client.visitorLogin(guest, "dev-b");
		// Signing in again as the same device's guest is expected to report the bound account name
		// under arg.user.bindaccount.
		assertEquals("bound_user", guest.get("arg.user.bindaccount"));
	}

	@Test
	public void facebookLogin() {
		assertEquals(0, client.facebookLogin(map, "dev-f", "fb1001", "fbtoken"));
		assertEquals("fb1001@facebook", map.get("user.name"));
	}

	@Test
	public void googleLogin() {
		assertEquals(0, client.googleLogin(map, "g2002"));
		assertEquals("g2002@google", map.get("user.name"));
	}

	@Test
	public void loginByToken() {
		client.visitorLogin(map, "dev-t");
		Map<String, Object> result = new HashMap<>();
		// The same map is reused four times, so each user() call reads whatever the latest sign-in
		// put there: guest, registered, facebook and google in turn.
		assertEquals(0, client.loginByToken(result, user(map, "dev-t", null, null)));
		assertEquals(map.get("user.id"), result.get("user.id"));

		// Registering overwrites the map's user entries, so the next check uses the new account,
		// "token_user".
		client.register(map, "token_user", "secret1", "token@game.com", "dev-t");
		assertEquals(0, client.loginByToken(result, user(map, "dev-t", null, null)));
		assertEquals("token_user", result.get("user.name"));

		client.facebookLogin(map, "dev-t", "fb3003", "fbtoken");
		assertEquals(0, client.loginByToken(result, user(map, "dev-t", "fb3003", null)));
		assertEquals("fb3003@facebook", result.get("user.name"));

		client.googleLogin(map, "g4004");
		assertEquals(0, client.loginByToken(result, user(map, "dev-t", null, "g4004")));
		assertEquals("g4004@google", result.get("user.name"));
	}

	@Test
	public void fetchProducts() {
		assertEquals(0, client.fetchProducts(map, "googleplay", "en_US"));
		PTGoods[] goods = (PTGoods[]) map.get("products");
		// The test data holds exactly two en_US googleplay rows; the mycard row is zh_TW and drops
		// out.
		assertEquals(2, goods.length);
		assertEquals("com.game.gem60", goods[0].getProductId());
		// The 0.99 USD listing comes back with priceMillion 990000.
		assertEquals(990000L, goods[0].getPriceMillion());
	}

	@Test
	public void fetchProductConfig() {
		client.googleLogin(map, "g5005");
		final PTUser user = user(map, "dev-p", null, "g5005");
		Plugin plugin = new Plugin() {
			@Override
			public PTUser getUser() {
				return user;
			}
		};
		// gem300 is asked for across two channels in en_US. Only the googleplay row matches,
		// because the mycard listing is zh_TW. The modified timestamp must come back too.
		assertEquals(0, client.fetchProductConfig(plugin, map, new String[] {"googleplay", "mycard"}, "en_US",
				new String[] {"gem300"}, "google"));
		PTGoods[] goods = (PTGoods[]) map.get("products");
		assertEquals(1, goods.length);
		assertEquals("com.game.gem300", goods[0].getProductId());
		assertNotNull(map.get("modified"));
	}

	@Test
	public void googlePlayOrderIsAcceptedOnceItIsPaid() {
		client.register(map, "buyer_user", "secret1", "buyer@game.com", "dev-o");
		Map<String, String> who = new HashMap<>();
		who.put("userid", (String) map.get("user.id"));
		// Before any accepted order the user has no record, so hasRecord is 0.
		assertEquals(0, client.checkQualification(map, who));
		assertEquals(0, map.get("hasRecord"));

		// A product id starting with "android.test." makes the server flag the order as a test, so
		// isTest turns true.
		GooglePlayOrder order = new GooglePlayOrder("game1", who.get("userid"), "android.test.purchased");
		assertEquals(0, client.createGooglePlayOrder(map, order));
		assertTrue(order.isTest());
		Map<String, Object> callback = new HashMap<>();
		callback.put("arg.channel", "googleplay");
		callback.put("arg.order", order.getOrderId());
		// The token holds +, / and =, which a form body keeps only if they are encoded.
		callback.put("purchaseToken", "a+b/c=");
		// A copy is passed so that callback stays as built for the retry below. The order is not
		// paid yet, so the server refuses it and the client returns 500200.
		assertEquals(500200, client.notifyGooglePlayCallback(new HashMap<>(callback)));

		// Once the order is marked paid, the same callback is accepted. The qualification check
		// then finds an accepted order for this uid and reports hasRecord 1.
		GameServer.markPaid(order.getOrderId());
		assertEquals(0, client.notifyGooglePlayCallback(callback));
		assertEquals(0, client.checkQualification(map, who));
		assertEquals(1, map.get("hasRecord"));
	}

	@Test
	public void badInputIsRefusedBeforeAnyCall() {
		// Each call below carries one bad input and is expected to give 100103. Here the input is
		// the two-character account "ab".
		assertEquals(100103, client.register(map, "ab", "secret1", "a@game.com", "d"));
		// "abcd" is a valid account, so only the uid "12x" fails, on its letter.
		assertEquals(100103, client.bindAccount(map, "12x", "abcd", "secret1", "a@game.com", "d"));
		assertEquals(100103, client.visitorLogin(map, ""));
		assertEquals(100103, client.facebookLogin(map, "d", "fb1", ""));
		assertEquals(100103, client.googleLogin(map, null));
		assertEquals(100103, client.loginByToken(map, null));
		assertEquals(100103, client.fetchProducts(map, "googleplay", ""));
		Plugin nobody = new Plugin() {
			@Override
			public PTUser getUser() {
				return null;
			}
		};
		assertEquals(100103, client.fetchProductConfig(nobody, map, new String[] {"googleplay"}, "en_US", null, ""));
		Map<String, Object> noChannel = new HashMap<>();
		noChannel.put("arg.order", "GP1");
		assertEquals(100103, client.notifyGooglePlayCallback(noChannel));
	}

	@Test
	public void serverRefusalPutsCodeAndMessage() {
		client.register(new HashMap<>(), "taken_user", "secret1", "taken@game.com", "d");
		// A second register of the same name is refused. The call returns 500200 and puts the
		// server's ret 1001 under code and its text under message.
		assertEquals(500200, client.register(map, "taken_user", "secret1", "taken@game.com", "d"));
		assertEquals(1001, map.get("code"));
		assertNotNull(map.get("message"));

		GameServerClient noApp = clientOn(server.getAddress().getPort());
		// Empty credentials make the product list refuse with ret 1003 and the message "app is
		// required".
		noApp.setAppCredentials("", "");
		Map<String, Object> products = new HashMap<>();
		assertEquals(500200, noApp.fetchProducts(products, "googleplay", "en_US"));
		assertEquals(1003, products.get("code"));
		assertEquals("app is required", products.get("message"));
	}

	@Test
	public void noServerOrBadAnswer() throws Exception {
		int closed;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// When no reply arrives at all, each call gives 100100.
		assertEquals(100100, clientOn(closed).login(map, "login_user", "secret1", "d"));
		assertEquals(100100, clientOn(closed).fetchProducts(map, "googleplay", "en_US"));

		HttpServer html = HttpServer.create(new InetSocketAddress(0), 0);
		// This server answers every path with 200 and an HTML page, so a reply arrives but is not
		// JSON.
		html.createContext("/", exchange -> {
			byte[] page = "<html>maintenance</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		html.start();
		try {
			GameServerClient broken = clientOn(html.getAddress().getPort());
			// An unreadable reply gives 100101, for sign-in and order creation alike.
			assertEquals(100101, broken.login(map, "login_user", "secret1", "d"));
			assertEquals(100101, broken.createGooglePlayOrder(map, new GooglePlayOrder("game1", "1", "p")));
		} finally {
			html.stop(0);
		}
	}

	@Test
	public void netUtilsRules() {
		// These are the length bounds of the account rule: 4 and 20 characters pass, while 3 and
		// 21 fail, as does a hyphen.
		assertTrue(NetUtils.isAccountValid("ab_9") && NetUtils.isAccountValid("a2345678901234567890"));
		assertFalse(NetUtils.isAccountValid("abc") || NetUtils.isAccountValid("a23456789012345678901")
				|| NetUtils.isAccountValid("ab-c") || NetUtils.isAccountValid(null));
		// Any non-space character counts, so "p@ss!1" passes; "12345" has only five characters.
		assertTrue(NetUtils.isPasswordValid("p@ss!1"));
		assertFalse(NetUtils.isPasswordValid("pass 12") || NetUtils.isPasswordValid("12345") || NetUtils.isPasswordValid(null));
		assertTrue(NetUtils.isEmailValid("first.last@mail.game.com"));
		// The address needs a dotted domain and a non-empty part before the @.
		assertFalse(NetUtils.isEmailValid("name@domain") || NetUtils.isEmailValid("@game.com") || NetUtils.isEmailValid(null));
		assertTrue(NetUtils.isUidValid("10001"));
		assertFalse(NetUtils.isUidValid("10a01") || NetUtils.isUidValid("") || NetUtils.isUidValid(null));
		// + becomes %2B, the space becomes +, / and = are escaped, and 你 becomes its three UTF-8
		// bytes E4 BD A0.
		assertEquals("a%2Bb+%2F%3D%E4%BD%A0", NetUtils.encode("a+b /=你"));
	}
}
