/*
 * Drives the app's reward screens end to end under Robolectric. Each test registers a new user
 * through the real registration screen, seeds server state through AccountServer or NetTools
 * actions, then builds activities, clicks their views and waits on texts, dialogs and list rows.
 * TestServers.waitFor polls plain conditions, while pump also advances the paused main looper so
 * that posted UI work and animations make progress. A screen opened by a click is checked through
 * the intent it started and is then built from that intent. setUp clears server and app state
 * before every test, so no account, balance or login carries over from one test to the next.
 */
package com.elnetec.calling;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.activity.ElnetecApplication;
import com.elnetec.activity.GiveRecordAct;
import com.elnetec.activity.InviteActivity;
import com.elnetec.activity.InviteRankActivity;
import com.elnetec.activity.LotteryActivity;
import com.elnetec.activity.LotteryNumActivity;
import com.elnetec.activity.LotteryRecordAct;
import com.elnetec.activity.LotteryRuleAct;
import com.elnetec.activity.LuckbetActivity;
import com.elnetec.activity.LuckbetFuhaobangAct;
import com.elnetec.activity.LuckbetGameAct;
import com.elnetec.activity.RegisterActivity;
import com.elnetec.activity.ReturnRecordActivity;
import com.elnetec.activity.ShareActivity;
import com.elnetec.activity.ShopActivity;
import com.elnetec.activity.ShopBuyRecoderActivity;
import com.elnetec.activity.SigninActivity;
import com.elnetec.activity.VipActivity;
import com.elnetec.view.BaseDialog;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AccountServer;
import com.wjt.lib.NetTools;
import com.wjt.lib.utils.ContactUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Issue 13: lottery, luck bet, check-in, invite, share, shop and the record screens. */
@RunWith(RobolectricTestRunner.class)
public class CallingRewardsTest {
	/**
	 * One password serves both the user made by register and every extra account made by signUp.
	 */
	private static final String PWD = "abc123";
	private final Random random = new Random();
	private final ElnetecApplication app = (ElnetecApplication) RuntimeEnvironment.getApplication();
	/**
	 * The kcid of the user made by register; only tests that call register first can use it.
	 */
	private String uid;

	@Before
	public void setUp() throws Exception {
		// Resets the server side first, then clears the app's cached user and signs the shared
		// NetTools out, so each test starts signed out.
		TestState.reset();
		AccountServer.reset();
		UserData.getInstance().clear();
		NetTools.getInstance().setAccount(null, null);
	}

	private String mobile() {
		// Always 11 digits: "139" plus eight zero-padded digits, so nextInt returning 4321 gives
		// 13900004321.
		return "139" + String.format("%08d", random.nextInt(100000000));
	}

	/** A new user registers through the real screen, which signs in. */
	private void register() {
		String phone = mobile();
		// The canLogin extra is set because the test relies on the screen signing the new user in
		// once registration succeeds.
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("canLogin", true)).setup().get();
		((TextView) reg.findViewById(R.id.user_register_phone)).setText(phone);
		reg.findViewById(R.id.btnVerifyCode).performClick();
		// The verification code only exists on the test server, so the test waits until
		// AccountServer has one for this phone and types it in.
		assertTrue("no SMS code sent", TestServers.waitFor(() -> AccountServer.smsCode(phone) != null));
		((TextView) reg.findViewById(R.id.etVerify)).setText(AccountServer.smsCode(phone));
		((TextView) reg.findViewById(R.id.etPassword)).setText(PWD);
		reg.findViewById(R.id.user_register).performClick();
		// A call time of exactly 10 is taken as the sign that sign-in has finished; later tests
		// build their expected minutes on that starting value.
		assertTrue("not signed in", TestServers.waitFor(() -> UserData.getInstance().totalCallTime == 10));
		// kcid is read only after sign-in has filled UserData.
		uid = UserData.getInstance().kcid;
	}

	/** Gives the account balance (fen) and waits until the app knows it. */
	private void giveBalance(long fen, String expected) {
		// Amounts are in fen and the app shows yuan with two decimals, so 500 fen must appear as
		// "5.00".
		AccountServer.addBalance(uid, fen);
		assertTrue(TestServers.waitFor(() -> {
			// updateBalance runs on every poll because the server change reaches the app only when
			// the app asks for it.
			app.updateBalance();
			return expected.equals(UserData.getInstance().balance);
		}));
	}

	/** Another account made through the server's actions, as the app sends them; signed in on its own NetTools. */
	private static NetTools signUp(String phone) {
		// A separate NetTools instance, so this account never replaces the app's signed-in account
		// on the shared instance.
		NetTools nt = new NetTools();
		ContentValues cv = new ContentValues();
		cv.put("phone", phone);
		// smsVerify makes the server issue a code, which is then read back from AccountServer; cv
		// keeps the phone for the next request.
		nt.requestAction("smsVerify", cv);
		cv.put("pwd", PWD);
		cv.put("vcode", AccountServer.smsCode(phone));
		// The uid from the smsreg reply, together with PWD, becomes the account of this NetTools
		// only.
		nt.setAccount(nt.requestAction("smsreg", cv).optString("uid"), PWD);
		return nt;
	}

	/** Runs the main looper clock twice as fast as real time (animation threads sleep in real time). */
	private static boolean pump(int seconds, BooleanSupplier cond) {
		// The deadline uses the wall clock, so the timeout is in real seconds whatever the
		// looper's clock does.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			// 100 ms of looper time for every 50 ms real sleep is what makes the looper clock run
			// at twice real speed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt counts as a timeout.
				return false;
			}
		}
		return true;
	}

	/** The app's dialog now showing whose message contains the text (waits for it). */
	private static BaseDialog dialog(int seconds, String text) {
		// The result of pump is ignored; the assertion below reports the failure and includes the
		// latest dialog's message.
		pump(seconds, () -> ShadowDialog.getLatestDialog() instanceof BaseDialog
				&& ShadowDialog.getLatestDialog().isShowing() && message(ShadowDialog.getLatestDialog()).contains(text));
		assertTrue("no dialog with " + text + ", latest: " + (ShadowDialog.getLatestDialog() instanceof BaseDialog
				? message(ShadowDialog.getLatestDialog()) : null), ShadowDialog.getLatestDialog() instanceof BaseDialog
				&& message(ShadowDialog.getLatestDialog()).contains(text));
		return (BaseDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(android.app.Dialog d) {
		return ((TextView) d.findViewById(R.id.dialog_base_message)).getText().toString();
	}

	private static void press(BaseDialog d, String label) {
		// Buttons are found by their label among the children of dialog_base_buttons, and every
		// child is cast to Button.
		ViewGroup buttons = d.findViewById(R.id.dialog_base_buttons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (label.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
				buttons.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	private static Intent opened(Activity from, Class<?> expected) {
		// getNextStartedActivity consumes the intent, so each started screen can be checked only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing opened", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static <T extends Activity> T open(Activity from, Class<T> expected) {
		// Building the activity from the captured intent passes its extras to the new screen.
		return Robolectric.buildActivity(expected, opened(from, expected)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Row count of a list, without its footer. */
	private static int rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// A list with a footer such as "show more" is wrapped in a HeaderViewListAdapter, whose
		// count would include the footer, so only the wrapped adapter's rows are counted.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	private static String rowText(ListView lv, int row, int id) {
		// The row view is made fresh through the adapter, so this works without layout or
		// scrolling.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void exchangingBalanceForTwoDrawsRaisesDrawsAndLowersBalance() {
		register();
		giveBalance(500, "5.00");
		LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class).setup().get();
		// The exchange label is shown while no draws are left, so this also waits for the screen
		// to finish loading.
		assertTrue(pump(5, () -> "兑换".equals(text(lottery, R.id.btn_lotteryNum))));
		lottery.findViewById(R.id.btn_lotteryNum).performClick();
		LotteryNumActivity num = open(lottery, LotteryNumActivity.class);
		// At 0.50 per draw, two draws cost 1.00, which is why the balance must drop from 5.00 to
		// 4.00 below.
		assertTrue(pump(5, () -> "0.50元/次".equals(text(num, R.id.tv_duihuanbili))));
		assertEquals("5.00", text(num, R.id.tv_zhangHuYuE));
		((TextView) num.findViewById(R.id.et_inputnum)).setText("2");
		num.findViewById(R.id.btn_duihuan).performClick();
		dialog(5, "您获得了2次抽奖机会");
		assertTrue(pump(5, () -> "2".equals(text(num, R.id.tv_lotterynum)) && "4.00".equals(text(num, R.id.tv_zhangHuYuE))));

		num.findViewById(R.id.iv_title_back).performClick();
		// Robolectric does not hand results between activities, so num's result intent is
		// delivered to lottery by hand before the count is checked.
		shadowOf(lottery).receiveResult(new Intent(lottery, LotteryNumActivity.class), Activity.RESULT_CANCELED,
				shadowOf(num).getResultIntent());
		assertEquals("剩余次数：2", text(lottery, R.id.btn_lotteryNum));
	}

	@Test
	public void drawLandsOnOneCellAndItsPrizeShowsInTheRecordAndRules() {
		register();
		// 50 fen pays for exactly one draw at 0.50, and it is exchanged straight through the
		// server action, which the test expects to answer with result 0.
		giveBalance(50, "0.50");
		ContentValues one = new ContentValues();
		one.put("count", 1);
		assertEquals(0, NetTools.getInstance().requestAction("ex4LuckDraw", one).optInt("result"));
		LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class).setup().get();
		assertTrue(pump(5, () -> "剩余次数：1".equals(text(lottery, R.id.btn_lotteryNum))));
		lottery.findViewById(R.id.btn_startlottery).performClick();
		// The wait is ten seconds because the dialog only comes after the draw animation.
		String result = message(dialog(10, "抽中"));
		int[] cells = { R.id.iv_lottery1, R.id.iv_lottery2, R.id.iv_lottery3, R.id.iv_lottery4, R.id.iv_lottery5,
				R.id.iv_lottery6, R.id.iv_lottery7, R.id.iv_lottery8, R.id.iv_lottery9 };
		// Exactly one of the nine cells must have a background, the cell the draw stopped on.
		assertEquals("lit cells", 1, Arrays.stream(cells).filter(c -> lottery.findViewById(c).getBackground() != null).count());
		// The only draw has been used, so the button shows the exchange label again.
		assertEquals("兑换", text(lottery, R.id.btn_lotteryNum));

		lottery.findViewById(R.id.btn_lotteryrecord).performClick();
		LotteryRecordAct record = open(lottery, LotteryRecordAct.class);
		ListView lv = record.findViewById(R.id.lvcharts);
		assertTrue(pump(5, () -> rows(lv) == 1));
		String prize = rowText(lv, 0, R.id.tvPrize);
		// Either the record's prize appears in the dialog, or the record is the no-prize row and
		// the dialog also said nothing was won.
		assertTrue(result + " / " + prize, result.contains(prize) || prize.equals("谢谢参与") && result.contains("没有抽中"));

		lottery.findViewById(R.id.btn_lotteryruei).performClick();
		LotteryRuleAct rule = open(lottery, LotteryRuleAct.class);
		assertTrue(pump(5, () -> text(rule, R.id.tvRuleContent).contains("0.50元/次")));
	}

	@Test
	public void checkInAddsADayAndTheAwardAndASecondOneTheSameDayIsRefused() {
		register();
		SigninActivity first = Robolectric.buildActivity(SigninActivity.class).setup().get();
		// stale is built before the first check-in, so it still offers the button, and its click
		// below reaches the server, which refuses.
		SigninActivity stale = Robolectric.buildActivity(SigninActivity.class).setup().get();
		first.findViewById(R.id.btn_signin).performClick();
		dialog(5, "恭喜，签到成功, 获得2分钟通话！");
		assertEquals("1天", text(first, R.id.tvsigntotalday));
		assertEquals("2分钟", text(first, R.id.tvsigntotaltime));
		assertEquals("已签到", text(first, R.id.btn_signin));
		assertTrue(TestServers.waitFor(() -> {
			app.updateBalance();
			// 10 starting minutes plus the 2-minute award gives 12.
			return UserData.getInstance().totalCallTime == 12;
		}));

		stale.findViewById(R.id.btn_signin).performClick();
		dialog(5, "您今天已经签到过了");
		// A screen built afterwards loads the check-in state from the server: one day counted and
		// the button disabled.
		SigninActivity again = Robolectric.buildActivity(SigninActivity.class).setup().get();
		assertTrue(pump(5, () -> "1天".equals(text(again, R.id.tvsigntotalday))));
		assertTrue(!again.findViewById(R.id.btn_signin).isEnabled());

		again.findViewById(R.id.sing_vip).performClick();
		open(again, VipActivity.class);
	}

	@Test
	public void luckBetQuickGameFillsTheTableAndTheBallStopsOnTheWinnersSeat() {
		register();
		// Four other accounts sit down at table 4 of room 1 through server actions; the test
		// expects gameStatus 1 after each one joins.
		String[] others = new String[4];
		for (int i = 0; i < 4; i++) {
			NetTools other = signUp(mobile());
			ContentValues cv = new ContentValues();
			// The sid key is sent empty with enterRoom, then replaced by the sid that enterRoom
			// returns.
			cv.put("sid", "");
			cv.put("sid", other.requestAction("enterRoom", cv).optString("sid"));
			cv.put("roomId", 1);
			cv.put("tableId", "4");
			JSONObject seated = other.requestAction("roundTable", cv);
			assertEquals(1, seated.optInt("gameStatus"));
			others[i] = seated.optString("uid");
		}
		LuckbetActivity room = Robolectric.buildActivity(LuckbetActivity.class).setup().get();
		assertTrue(pump(5, () -> text(room, R.id.tv_curPersonNum).contains("4")));
		room.findViewById(R.id.btn_quickGame).performClick();
		LuckbetGameAct game = open(room, LuckbetGameAct.class);
		// The quick game seats this user as the fifth player at the table.
		assertTrue(pump(5, () -> "5".equals(text(game, R.id.tv_curPerson))));
		assertEquals(uid, text(game, R.id.tv_myId));
		// Players fill the seats in the order they joined, so the fourth account sits in seat 4.
		assertEquals(others[3], text(game, R.id.tv_playerId4));

		// Up to thirty seconds, because the dialog only appears after the round has been played
		// out.
		String won = message(dialog(30, "获得10分钟话费奖励"));
		// The digits between 玩家 and 获得 are taken as the winner's id.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("玩家(\\d+)获得").matcher(won);
		assertTrue(won, m.find());
		String winner = m.group(1);
		int[] balls = { R.id.iv_hongqiu1, R.id.iv_hongqiu2, R.id.iv_hongqiu3, R.id.iv_hongqiu4, R.id.iv_hongqiu5 };
		int[] ids = { R.id.tv_playerId1, R.id.tv_playerId2, R.id.tv_playerId3, R.id.tv_playerId4, R.id.tv_playerId5 };
		// The seat is the first ball with a background; getAsInt throws if no ball is lit.
		int seat = java.util.stream.IntStream.range(0, 5).filter(i -> game.findViewById(balls[i]).getBackground() != null).findFirst().getAsInt();
		assertEquals("the ball stopped on another seat", winner, text(game, ids[seat]));
		// The expected values fit a 2-minute stake and a 10-minute prize: a winner has 10 - 2 + 10
		// = 18 minutes, anyone else 10 - 2 = 8.
		assertEquals((winner.equals(uid) ? 18 : 8) + "分钟", text(game, R.id.tv_myLeftMinute));

		room.findViewById(R.id.iv_fuHaoBang).performClick();
		LuckbetFuhaobangAct rank = open(room, LuckbetFuhaobangAct.class);
		ListView lv = rank.findViewById(R.id.lv_fuhaobang);
		assertTrue(pump(5, () -> rows(lv) == 1));
		// Only one round has been played, so the rank list has one row, the winner.
		assertEquals(winner, rowText(lv, 0, R.id.tv_id));

		// a key press in the room keeps the prize notice
		LuckbetActivity again = Robolectric.buildActivity(LuckbetActivity.class).setup().get();
		assertTrue(pump(5, () -> text(again, R.id.tv_guangGaoPai).contains(winner)));
		// The key event goes straight to onKeyDown, not through the view tree.
		again.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(text(again, R.id.tv_guangGaoPai).contains(winner));
	}

	@Test
	public void inviteListShowsDeviceMobilesAndPickModeReturnsTheChosenNumber() {
		// Contacts come from a single table with these columns; the phone inserts below land in it
		// because TableProvider ignores the URI.
		TableProvider.serve(ContactsContract.AUTHORITY, "contact_id, display_name, data1, data2");
		// 张三 has a mobile and a landline and 李四 a mobile written with spaces; the list is expected
		// to hold two entries with no spaces, so the landline is not listed.
		String[][] book = { { "1", "张三", "13800138000", "2" }, { "1", "张三", "020-8765 4321", "3" },
				{ "2", "李四", "139 1234 5678", "2" } };
		for (String[] c : book) {
			ContentValues v = new ContentValues();
			v.put("contact_id", c[0]);
			v.put("display_name", c[1]);
			v.put("data1", c[2]);
			v.put("data2", c[3]);
			app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
		}
		register();
		// The contacts are loaded after sign-in, so the test waits for the two entries.
		assertTrue(TestServers.waitFor(() -> ContactUtil.getInstance().getList().size() == 2));

		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		ListView lv = invite.findViewById(R.id.all_contact_list);
		assertEquals(2, rows(lv));
		// 李四 comes first in the list.
		assertEquals("李四", rowText(lv, 0, R.id.tv_name));
		assertEquals("13912345678", rowText(lv, 0, R.id.tv_phone));
		assertEquals("13800138000", rowText(lv, 1, R.id.tv_phone));
		// Clicking row 1 chooses 13800138000 before the invite is sent.
		lv.getAdapter().getView(1, null, lv).performClick();
		invite.findViewById(R.id.tv_invitecount).performClick();
		// The latest dialog is used at once, with no wait, since the click opens it directly.
		press((BaseDialog) ShadowDialog.getLatestDialog(), "马上邀请");
		dialog(5, "邀请短信发送成功");

		// With isinvite false the screen is a picker: tv_invitecount finishes it and returns the
		// chosen number in the phone extra.
		InviteActivity pick = Robolectric.buildActivity(InviteActivity.class,
				new Intent().putExtra("isinvite", false)).setup().get();
		ListView pl = pick.findViewById(R.id.all_contact_list);
		pl.getAdapter().getView(0, null, pl).performClick();
		pick.findViewById(R.id.tv_invitecount).performClick();
		assertTrue(pick.isFinishing());
		assertEquals("13912345678", shadowOf(pick).getResultIntent().getStringExtra("phone"));

		// the row preselected from the phone extra is the picked one
		InviteActivity preset = Robolectric.buildActivity(InviteActivity.class,
				new Intent().putExtra("isinvite", false).putExtra("phone", "13800138000")).setup().get();
		preset.findViewById(R.id.tv_invitecount).performClick();
		assertTrue(preset.isFinishing());
		assertEquals("13800138000", shadowOf(preset).getResultIntent().getStringExtra("phone"));
	}

	@Test
	public void shareCompletesAndReportsToTheServer() {
		register();
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent().putExtra(ShareActivity.KEY_SHARE_TYPE, ShareActivity.SHARE_TYPE_DRAW)).setup().get();
		// The draw share type fills in the draw text, so the test waits for it before sharing.
		assertTrue(pump(5, () -> text(share, R.id.et_content).startsWith("我正在多聊玩抽奖")));
		share.findViewById(R.id.v_qq).performClick();
		dialog(5, "分享成功，获得1次抽奖机会！");
		share.findViewById(R.id.v_sina).performClick();
		// The second share on the same day is refused, even through another channel.
		dialog(5, "今天的分享奖励已经领取过了");
	}

	@Test
	public void shopListsGoodsSellsOneAndShowsItInThePurchaseRecords() {
		register();
		giveBalance(400, "4.00");
		ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
		// These views have no ids, so they are reached by position: the content root's first child
		// holds the record button at 0 and the goods list at 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
		ListView goods = (ListView) root.getChildAt(1);
		assertTrue(pump(5, () -> rows(goods) == 3));
		// Position 2 is the third good, which the test expects to cost no more than the 4.00
		// given.
		goods.performItemClick(null, 2, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the sale the third good's text is expected to show 99 left.
		assertTrue(pump(5, () -> rows(goods) == 3 && String.valueOf(goods.getAdapter().getItem(2)).contains("剩余99")));

		root.getChildAt(0).performClick();
		ShopBuyRecoderActivity records = open(shop, ShopBuyRecoderActivity.class);
		ListView rl = (ListView) ((ViewGroup) records.findViewById(android.R.id.content)).getChildAt(0);
		// The records list is the first child of the content view, and the one sale must be its
		// only row.
		assertTrue(pump(5, () -> rows(rl) == 1 && String.valueOf(rl.getAdapter().getItem(0)).contains("10次抽奖机会")));
	}

	/** The list shows a first page of 10 with "show more"; the footer loads the 11th row and hides itself. */
	private static void assertPages(Activity screen) {
		ListView lv = screen.findViewById(R.id.lvcharts);
		assertTrue(pump(5, () -> rows(lv) == 10));
		// Position 10 lies past the ten rows, so the adapter returns the footer view.
		View more = lv.getAdapter().getView(10, null, lv);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linshowmore).getVisibility());
		lv.performItemClick(more, 10, 10);
		assertTrue(pump(5, () -> rows(lv) == 11));
		assertEquals(View.GONE, screen.findViewById(R.id.linshowmore).getVisibility());
	}

	@Test
	public void giftAndReturnRecordsPageAndInvitedSignUpsRank() {
		register();
		// Ten gifts are added here; the page check also expects an eleventh row once more rows are
		// loaded.
		for (int i = 0; i < 10; i++) AccountServer.addGift(uid, "签到赠送", 2);
		assertPages(Robolectric.buildActivity(GiveRecordAct.class).setup().get());

		String[] invited = new String[11];
		for (int i = 0; i < invited.length; i++) invited[i] = mobile();
		ContentValues cv = new ContentValues();
		cv.put("invitee", String.join(",", invited));
		// Invite_Notice records the eleven phones as invited by this user before any of them sign
		// up, so each sign-up below adds one return record.
		assertEquals(0, NetTools.getInstance().requestAction("Invite_Notice", cv).optInt("result"));
		for (String phone : invited) signUp(phone);
		assertPages(Robolectric.buildActivity(ReturnRecordActivity.class).setup().get());

		InviteRankActivity rank = Robolectric.buildActivity(InviteRankActivity.class).setup().get();
		// Eleven invited users signed up, and with no other inviters this user is expected to rank
		// first.
		assertTrue(pump(5, () -> "11".equals(text(rank, R.id.tv_mycount))));
		assertEquals("1↑", text(rank, R.id.tv_myrank));
	}
}
