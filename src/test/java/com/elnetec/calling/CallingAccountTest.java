/*
 * Drives the calling app's account screens under Robolectric against in-process servers. Before
 * each test, TestState, AccountServer, UserData and NetTools are reset so no account or sign-in
 * survives from an earlier test. Each test then registers a random mobile number through the real
 * RegisterActivity: it requests an SMS code, reads that code back from AccountServer and submits
 * it. An Intent started by one screen is passed to Robolectric.buildActivity to bring up the next,
 * so a test follows the same path a user would. Asynchronous replies are awaited with
 * TestServers.waitFor, and the registration screen is destroyed after each test.
 */
package com.elnetec.calling;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.activity.EarnActivity;
import com.elnetec.activity.ElnetecApplication;
import com.elnetec.activity.InviteActivity;
import com.elnetec.activity.LoginActivity;
import com.elnetec.activity.LotteryActivity;
import com.elnetec.activity.LuckbetActivity;
import com.elnetec.activity.MainTabActivity;
import com.elnetec.activity.MessageActivity;
import com.elnetec.activity.RechargeActivity;
import com.elnetec.activity.RechargeWayActivity;
import com.elnetec.activity.RegisterActivity;
import com.elnetec.activity.ShareActivity;
import com.elnetec.activity.ShopActivity;
import com.elnetec.activity.SigninActivity;
import com.elnetec.activity.SplashActivity;
import com.elnetec.activity.WallActivity;
import com.elnetec.service.ElnetecService;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AccountServer;
import com.wjt.lib.NetTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

/** Issue 11: the calling app's registration, login, main tabs, balance, recharge and earn tabs. */
@RunWith(RobolectricTestRunner.class)
public class CallingAccountTest {
	private static final String PWD = "abc123";
	/**
	 * The number is "139" plus nextInt zero-padded to eight digits, always eleven digits; for
	 * example 42 gives 13900000042.
	 */
	private final String phone = "139" + String.format("%08d", new Random().nextInt(100000000));

	/**
	 * Kept so that tearDown and a second submitRegistration in the same test can destroy the
	 * previous registration screen.
	 */
	private ActivityController<RegisterActivity> regScreen;

	@Before
	public void setUp() throws Exception {
		// Clears shared server and client state, so the first account registered afterwards is the
		// one the tests expect to get id 80000001.
		TestState.reset();
		AccountServer.reset();
		UserData.getInstance().clear();
		NetTools.getInstance().setAccount(null, null);
	}

	@After
	public void tearDown() {
		if (regScreen != null) {
			regScreen.pause().stop().destroy(); // stops its code-resend countdown
		}
	}

	/** Fills the real registration screen with the phone, a code (null: the one it asked for) and sends it. */
	private RegisterActivity submitRegistration(String code) {
		// A second submission in one test needs a fresh screen, so the old one is destroyed first
		// to stop its countdown.
		if (regScreen != null) {
			regScreen.pause().stop().destroy();
		}
		regScreen = Robolectric.buildActivity(RegisterActivity.class, new Intent().putExtra("canLogin", true)).setup();
		RegisterActivity reg = regScreen.get();
		((EditText) reg.findViewById(R.id.user_register_phone)).setText(phone);
		// The code held before the click is kept, so the wait succeeds only on a newly sent code.
		// This matters when the same phone already received one earlier in the test.
		String before = AccountServer.smsCode(phone);
		reg.findViewById(R.id.btnVerifyCode).performClick();
		assertTrue("no SMS code sent", TestServers.waitFor(
				() -> AccountServer.smsCode(phone) != null && !AccountServer.smsCode(phone).equals(before)));
		((EditText) reg.findViewById(R.id.etVerify)).setText(code != null ? code : AccountServer.smsCode(phone));
		((EditText) reg.findViewById(R.id.etPassword)).setText(PWD);
		// The reply is asynchronous; callers decide what to wait for, either a started screen or a
		// dialog.
		reg.findViewById(R.id.user_register).performClick();
		return reg;
	}

	/** Registers through the real screen; returns the screen it opened next. */
	private Intent register() {
		RegisterActivity reg = submitRegistration(null);
		// peekNextStartedActivity leaves the Intent queued, so getNextStartedActivity below can
		// still take it.
		assertTrue("registration opened nothing", TestServers.waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null));
		return shadowOf(reg).getNextStartedActivity();
	}

	/** The message of the app's dialog now showing (waits for it), or null. */
	private static String dialogMessage() {
		// The wait's result is ignored: if no dialog shows up, null is returned and the caller's
		// assertEquals fails with the expected message in its report.
		TestServers.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BaseDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a BaseDialog that is still showing counts; any other dialog, or a dismissed one,
		// yields null.
		return d instanceof BaseDialog && d.isShowing()
				? ((TextView) d.findViewById(R.id.dialog_base_message)).getText().toString().trim() : null;
	}

	private static void assertOpens(Class<?> expected, Intent next) {
		assertNotNull("nothing opened", next);
		// The started Intent names its target by class name, so the two names are compared.
		assertEquals(expected.getName(), next.getComponent().getClassName());
	}

	@Test
	public void registrationWithSmsCodeCreatesAccountAndOpensMainTabs() {
		Intent next = register();
		assertOpens(MainTabActivity.class, next);
		// The first account after the reset is expected to get this id.
		assertEquals("80000001", UserData.getInstance().kcid);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		ShadowTabHost tabs = Shadow.extract(main.getTabHost());
		// Main tabs open on the recharge tab. The loop then checks that each tab, tagged with its
		// simple class name, launches an Intent for that class.
		assertEquals("RechargeActivity", main.getTabHost().getCurrentTabTag());
		for (Class<?> tab : new Class<?>[] { RechargeActivity.class, EarnActivity.class }) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tab.getSimpleName()));
			assertEquals(tab.getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void registrationRefusesWrongCodeAndRegisteredPhone() {
		// A five-digit code that was never sent must bring up the wrong-code dialog and open
		// nothing.
		RegisterActivity reg = submitRegistration("12345");
		assertEquals("验证码错误，请重新获取", dialogMessage());
		assertEquals(null, shadowOf(reg).getNextStartedActivity());
		// After a successful registration, sending the real code again for the same phone must be
		// refused as already registered.
		register();
		reg = submitRegistration(null);
		assertEquals("您已是注册用户，请用账号登陆", dialogMessage());
		assertEquals(null, shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void restartedSplashLogsInWithStoredAccount() {
		// A first splash run before any account exists, so the one below is a restart.
		Robolectric.buildActivity(SplashActivity.class).setup();
		register();
		// Clears only the in-memory user and the network account, so signing in again depends on
		// what registration stored.
		UserData.getInstance().clear();
		NetTools.getInstance().setAccount(null, null);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper two seconds so the splash's delayed step runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertOpens(MainTabActivity.class, shadowOf(splash).getNextStartedActivity());
		assertEquals("80000001", UserData.getInstance().kcid);
		// The balance is filled only once the server has accepted the stored account.
		assertTrue("stored account not accepted", TestServers.waitFor(() -> UserData.getInstance().balance != null));
	}

	@Test
	public void loginRefusesWrongPasswordAndAcceptsRightOne() {
		register();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText name = login.findViewById(R.id.user_login_name);
		assertEquals(phone, name.getText().toString());
		EditText pwd = login.findViewById(R.id.user_login_pwd);
		// With the password left empty, the click is expected to show the loginpro2 toast rather
		// than a server dialog.
		login.findViewById(R.id.user_login).performClick();
		assertEquals(login.getString(R.string.loginpro2), ShadowToast.getTextOfLatestToast());
		pwd.setText("wrong1");
		login.findViewById(R.id.user_login).performClick();
		assertEquals("帐号或密码错误", dialogMessage());
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		pwd.setText(PWD);
		login.findViewById(R.id.user_login).performClick();
		assertTrue(TestServers.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
		assertOpens(MainTabActivity.class, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void balanceRefreshShowsServerBalanceAndAddsMonthlyPackages() {
		register();
		// Amounts are in cents: 1250 shows as "12.50".
		AccountServer.addBalance("80000001", 1250);
		AccountServer.addPackage("80000001", "包月", 100);
		AccountServer.addPackage("80000001", "包月", 50);
		ElnetecApplication app = (ElnetecApplication) RuntimeEnvironment.getApplication();
		// a refresh asked while the sign-in's one still runs returns at once: ask until one runs
		assertTrue(TestServers.waitFor(() -> {
			app.updateBalance();
			// The packages add 100 + 50, and the account's own call time of 10 brings the total to
			// 160.
			return UserData.getInstance().totalCallTime == 160;
		}));
		assertEquals("12.50", UserData.getInstance().balance);
		assertEquals("10", UserData.getInstance().callTime);
		// The refresh also announces itself by broadcast.
		assertTrue(TestServers.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().anyMatch(i -> "cn.tallk.balance.update".equals(i.getAction()))));
	}

	@Test
	public void rechargeTabListsGoodsAndOpensPayWay() {
		register();
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		LinearLayout list = recharge.findViewById(R.id.ll_charge_list);
		// The goods list fills asynchronously; three rows are expected, and the second one is the
		// 30-yuan item.
		assertTrue("no goods", TestServers.waitFor(() -> list.getChildCount() == 3));
		assertEquals("30元充值", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
		list.getChildAt(1).performClick();
		Intent next = shadowOf(recharge).getNextStartedActivity();
		assertOpens(RechargeWayActivity.class, next);
		RechargeWayActivity way = Robolectric.buildActivity(RechargeWayActivity.class, next).setup().get();
		assertEquals("30元", ((TextView) way.findViewById(R.id.tv_money)).getText().toString());
		((RadioButton) way.findViewById(R.id.rb_way_alipay)).performClick();
		assertEquals(android.view.View.GONE, way.findViewById(R.id.llyt_card).getVisibility());
	}

	@Test
	public void earnTabOpensEachEntry() {
		register();
		// Started services are drained in order until the one with the login action appears; if
		// none has it, login ends up null.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (login != null && !"cn.tallk.login".equals(login.getAction())) {
			login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertNotNull("login sent the service nothing", login);
		// Robolectric only records started services, so the service is built and given the login
		// Intent by hand.
		Robolectric.buildService(ElnetecService.class, login).create().startCommand(0, 1);
		EarnActivity earn = Robolectric.buildActivity(EarnActivity.class).setup().get();
		// ids and screens are parallel arrays: index i pairs an entry view with the screen it
		// should open.
		int[] ids = { R.id.tv_lotteryt, R.id.tv_recommend, R.id.tv_checkin, R.id.tv_share, R.id.tv_luckbet,
				R.id.tv_super, R.id.v_shop };
		Class<?>[] screens = { LotteryActivity.class, InviteActivity.class, SigninActivity.class, ShareActivity.class,
				LuckbetActivity.class, WallActivity.class, ShopActivity.class };
		for (int i = 0; i < ids.length; i++) {
			earn.findViewById(ids[i]).performClick();
			Intent next = shadowOf(earn).getNextStartedActivity();
			assertOpens(screens[i], next);
			// Each target is built from its Intent to check that it does not finish at once.
			Activity opened = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
			assertTrue(screens[i].getSimpleName(), !opened.isFinishing());
		}
		LinearLayout news = earn.findViewById(R.id.llyt_news);
		// The message centre is expected to show the welcome message once the service has handled
		// the login.
		assertTrue("the welcome message is not in the message centre", news.getChildCount() > 0);
		news.getChildAt(0).performClick();
		Intent next = shadowOf(earn).getNextStartedActivity();
		assertOpens(MessageActivity.class, next);
		Robolectric.buildActivity(MessageActivity.class, next).setup();
	}

	@Test
	public void rechargeScreenTabsFollowThePage() {
		// No registration is needed; the recharge screen's page titles work while signed out.
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		android.view.View rechargeTab = recharge.findViewById(R.id.v_page_title_recharge);
		android.view.View shopTab = recharge.findViewById(R.id.v_page_title_shop);
		shopTab.performClick();
		// Clicking the shop title moves the pager to page 1 and must move the highlight too.
		assertEquals(1, ((androidx.viewpager.widget.ViewPager) recharge.findViewById(R.id.vp_pages)).getCurrentItem());
		assertTrue("the shop tab is not highlighted", shopTab.isSelected() && !rechargeTab.isSelected());
		rechargeTab.performClick();
		assertTrue("the recharge tab is not highlighted", rechargeTab.isSelected() && !shopTab.isSelected());
	}
}
